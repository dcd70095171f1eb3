/*
 * Opens MainActivity on the tutorial tab, tab extra 2, with storage granted and the update server
 * unreachable. It checks that the bundled tutorials are unpacked to the external html folder,
 * listed over two ViewPager pages, and opened in HelpActivity. The "tab2" extra picks the starting
 * page and its underline. A hidden five-tap gesture on the userSetting view opens UserSetting only
 * when each tap follows the one before within less than 500 ms, with time read from
 * System.currentTimeMillis tied to the looper clock.
 */
package com.melrozo.xjzshou.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.TestSupport;
import com.melrozo.xjzshou.activity.HelpActivity;
import com.melrozo.xjzshou.activity.UserSetting;
import com.melrozo.xjzshou.adapter.CouresPagerAdapter;
import com.melrozo.xjzshou.main.MainActivity;
import com.valterix.tools.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CoursePagerFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SPUtil.putString(app, "updateServer", "http://127.0.0.1:9", "atli");// nothing answers there
    }

    private MainActivity tutorialTab(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent.putExtra("tab", 2)).setup().get();
    }

    private ListView page(MainActivity main, int index) {
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Reaches the page fragment through CouresPagerAdapter and takes the list from its view,
        // so the fragment must already have created its view.
        return ((CouresPagerAdapter) pager.getAdapter()).getItem(index).getView().findViewById(R.id.swipe_menu_listview);
    }

    @Test
    public void tabUnpacksTheBundledTutorialsListsBothPagesAndOpensAnArticle() {
        File html = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/html");
        // The folder is absent at the start, so its presence afterwards proves that opening the
        // tab unpacked it.
        assertFalse(html.exists());
        MainActivity main = tutorialTab(new Intent());

        assertTrue(new File(html, "list.json").isFile());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(Arrays.asList("Connect the camera", "Browse the camera album", "Download photos and videos"),
                TestSupport.texts(page(main, 0)));
        assertEquals(Arrays.asList("Time-lapse"), TestSupport.texts(page(main, 1)));// "Night sky" has display "no"

        ListView usage = page(main, 0);
        // Item 1 on the first page is "Browse the camera album", whose article is
        // album/index.html.
        usage.performItemClick(usage.getChildAt(1), 1, 1);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("album/index.html", help.getStringExtra("url"));
    }

    @Test
    public void tab2ExtraPicksTheShootCasePage() {
        MainActivity main = tutorialTab(new Intent().putExtra("tab2", 1));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        // Page 1 is marked by line2 shown and line1 gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.line2).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.line1).getVisibility());
    }

    @Test
    @Config(instrumentedPackages = "com.melrozo.xjzshou.fragment")// its System.currentTimeMillis() follows the looper's clock
    public void fiveTapsEachWithin500msOpenUserSettingAndALongerGapStartsAgain() {
        MainActivity main = tutorialTab(new Intent());
        View spot = main.findViewById(R.id.userSetting);
        // Taps fall at 0, 499, 998 and 1497 ms, then the clock reaches 1997 ms before the fifth
        // tap.
        for (int i = 0; i < 4; i++) {
            spot.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));// fifth tap comes 500 ms after the fourth
        spot.performClick();
        // Because the fifth tap came after a full 500 ms gap, nothing is started, and that tap
        // begins a new count.
        assertNull(shadowOf(main).getNextStartedActivity());
        // Four more taps at 499 ms steps (2496, 2995, 3494 and 3993 ms) complete five quick taps
        // counting the one at 1997 ms.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
            spot.performClick();
        }
        assertEquals(UserSetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
