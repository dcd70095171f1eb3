/*
 * Drives the main screen under Robolectric with the RealTabHost shadows active. setUp stores a
 * discovery target and then builds a fully set-up MainActivity that the tab test and the back-key
 * test share. The tab test walks all four tabs, checking that each opens the fragment TabDb lists
 * for it and is the only highlighted indicator. The heartbeat test closes a screen of its own and
 * checks that its keepalive runnable is no longer queued.
 */
package com.melrozo.xjzshou.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.RealTabHost;
import com.melrozo.xjzshou.TestSupport;
import com.valterix.tools.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class MainActivityTest {

    private MainActivity main;

    @Before
    public void setUp() {
        // Written before the activity is built, so the value is already stored when the activity's
        // start-up code runs.
        SPUtil.putString(RuntimeEnvironment.getApplication(), "discoveryTarget", "127.0.0.1:9", "atli");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void eachTabOpensItsScreenAndIsHighlighted() {
        FragmentTabHost tabHost = main.findViewById(android.R.id.tabhost);
        int selected = ContextCompat.getColor(main, R.color.t_mian_color);
        for (int tab = 0; tab < 4; tab++) {
            tabHost.setCurrentTab(tab);
            // Runs queued main-thread work, such as the fragment transaction the tab switch
            // commits, so the fragment is attached before it is looked up.
            shadowOf(main.getMainLooper()).idle();
            // Fragments are found by their tab's label string used as tag; a null result fails on
            // the next line with a NullPointerException rather than an assertion message.
            Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(main.getString(TabDb.getTabsTxt()[tab]));
            assertEquals(TabDb.getFragments()[tab], fragment.getClass());
            assertNotNull(fragment.getView());
            for (int i = 0; i < 4; i++) {
                View indicator = tabHost.getTabWidget().getChildAt(i);
                int color = ((TextView) indicator.findViewById(R.id.tvTab)).getCurrentTextColor();
                int icon = shadowOf(((ImageView) indicator.findViewById(R.id.ivImg)).getDrawable()).getCreatedFromResId();
                // Both directions are checked: the chosen tab must carry the highlight colour and
                // every other tab must not, so with tab 2 chosen, indicators 0, 1 and 3 fail if
                // they still have it.
                assertEquals(i == tab, color == selected);
                assertEquals(i == tab ? TabDb.getTabsImgLight()[i] : TabDb.getTabsImg()[i], icon);
            }
        }
    }

    @Test
    public void theHeartbeatEndsWithTheScreen() {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Private fields are read by name, so renaming mHandler or keepaliveRunnable in
        // MainActivity breaks this test at run time, not at compile time.
        Handler handler = ReflectionHelpers.getField(screen.get(), "mHandler");
        Runnable beat = ReflectionHelpers.getField(screen.get(), "keepaliveRunnable");
        TestSupport.close(screen);
        assertFalse(handler.hasCallbacks(beat));
    }

    @Test
    public void secondBackWithinThreeSecondsLeaves() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(main.getString(R.string.press_again_to_exit_the_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Nothing advances the clock between presses, so this press counts as the second one
        // inside the exit window and finishes the activity.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }
}
