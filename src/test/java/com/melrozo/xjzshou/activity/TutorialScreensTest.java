/*
 * Drives four small screens through Robolectric and checks what each shows or starts. HelpActivity
 * loads an unpacked tutorial article into its WebView with a language query, and PrivacyActivity
 * loads a bundled asset page. UserSetting's toggle writes a preference that a fresh instance reads
 * back. ScrollingActivity shows a horizontal snapping carousel. The help helper unpacks the raw
 * course archive into the external html folder before every launch, so each HelpActivity test
 * starts with the articles on disk.
 */
package com.melrozo.xjzshou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melrozo.xjzshou.R;
import com.valterix.tools.SPUtil;
import com.valterix.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** HelpActivity, PrivacyActivity, UserSetting and ScrollingActivity. */
@RunWith(RobolectricTestRunner.class)
public class TutorialScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folder that the archive is unpacked into, built from the external storage directory and the
     * package name; HelpActivity's loaded URL is compared against this prefix.
     */
    private final String html = Environment.getExternalStorageDirectory() + "/" + app.getPackageName() + "/html";

    /**
     * Unzips on every call, then passes url as a path relative to html; setup() runs the whole
     * create/start/resume sequence, so by return the activity has either loaded the page or
     * already begun finishing.
     */
    private HelpActivity help(String url) throws Exception {
        FileUtils.unZipRaw(app, R.raw.course_cn_v2, html);
        return Robolectric.buildActivity(HelpActivity.class, new Intent(app, HelpActivity.class).putExtra("url", url)).setup().get();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void helpShowsTheArticleWithItsTitleAlsoForAnEntryNotListed() throws Exception {
        HelpActivity activity = help("CannotfindQR/index.html");// a "nodisplay" entry
        assertEquals("找不到二维码", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        assertEquals("file://" + html + "/CannotfindQR/index.html?language=zh",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void helpClosesOnAPathOutsideTheHtmlFolder() throws Exception {
        // Both paths climb out of html with "..", the first at once and the second after entering
        // connect, and each launch must end in finishing rather than loading.
        assertTrue(help("../list.json").isFinishing());
        assertTrue(help("connect/../../html2/index.html").isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void privacyLoadsTheBundledPageInThePhonesLanguage() {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // Same language suffix as the help page, again from the zh-rCN qualifier, but on an asset
        // URL.
        assertEquals("file:////android_asset/privacy.html?language=zh",
                shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void userSettingSwitchSetsTheTestUpdateChannelAndIsRemembered() {
        ToggleButton toggle = Robolectric.buildActivity(UserSetting.class).setup().get().findViewById(R.id.testVersionCheck);
        // With no stored value the toggle starts unchecked.
        assertFalse(toggle.isChecked());
        toggle.performClick();
        // The click stores true under "TestVersionCheck" in the "atli" preferences.
        assertTrue(SPUtil.getBoolean(app, "TestVersionCheck", false, "atli"));
        // A second, freshly built UserSetting must read the stored value back and show the toggle
        // checked.
        toggle = Robolectric.buildActivity(UserSetting.class).setup().get().findViewById(R.id.testVersionCheck);
        assertTrue(toggle.isChecked());
    }

    @Test
    public void scrollingShowsTenItemsInAHorizontalSnappingCarouselScalingTheCentredOne() {
        View screen = Robolectric.buildActivity(ScrollingActivity.class).setup().visible().get().getWindow().getDecorView();
        RecyclerView rv = screen.findViewById(R.id.rv);
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals(LinearLayoutManager.HORIZONTAL, ((LinearLayoutManager) rv.getLayoutManager()).getOrientation());
        assertTrue(rv.getOnFlingListener() instanceof LinearSnapHelper);
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));// a frame: Robolectric draws none itself
        shadowOf(Looper.getMainLooper()).idle();

        // A one-pixel scroll moves every child 1 px left, which is why the expected centre below
        // is half the width minus one; for example, a 480 px list expects a child centre of 239.
        rv.scrollBy(1, 0);
        View first = rv.getChildAt(0);
        assertEquals("name -1", ((TextView) ((ViewGroup) first).getChildAt(0)).getText().toString());
        assertEquals(rv.getWidth() / 2 - 1, (first.getLeft() + first.getRight()) / 2);// centred by its gap, then 1 px on
        // The centred child keeps a scale above 0.79 while its neighbour stays below 0.6, so the
        // two are told apart by scale alone.
        assertTrue(first.getScaleX() > 0.79f);
        assertTrue(rv.getChildAt(1).getScaleX() < 0.6f);
    }
}
