/*
 * Exercises the local preview GalleryActivity_local, opened through AlbumTestSupport on files in
 * the camera photo folder, and the VideoActivity it starts. Sharing depends on the current Wi-Fi
 * SSID, which is set through the WifiManager shadow. Deleting goes through a confirmation dialog
 * and updates the file on disk, the static sAlbumFiles and sCheckedCount state, and the album tab
 * grid of the MainActivity underneath. The notched-screen test sets a display cutout and checks
 * VideoActivity's bottom margin against the system navigation bar height.
 */
package com.melrozo.xjzshou.album.app.gallery;

import static com.melrozo.xjzshou.AlbumTestSupport.click;
import static com.melrozo.xjzshou.AlbumTestSupport.openAlbumTab;
import static com.melrozo.xjzshou.AlbumTestSupport.openPreview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Insets;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.TestSupport;
import com.melrozo.xjzshou.activity.VideoActivity;
import com.melrozo.xjzshou.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;

/** The local album's preview, opened from the album tab: share, delete, video. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivity_localTest {
    /**
     * Every file-existence and path assertion below resolves against this folder.
     */
    final File dir = new File(Environment.getExternalStorageDirectory(), "com.valterix.camera/photo");

    /**
     * Sets the connection info the app reads for its current SSID; the SSID is stored exactly as
     * given, without added quotes.
     */
    static void joinWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Reads the preview's "position / count" title.
     */
    static String title(GalleryActivity_local preview) {
        return ((TextView) preview.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void shareIsRefusedOnTheCameraWifiAndOtherwiseGivesTheChooserAContentUri() throws Exception {
        GalleryActivity_local preview = openPreview(openAlbumTab("a.jpg", "c.mp4"), 0);
        // An SSID starting with "aTLi-" must block sharing with the AP_not_share dialog and start
        // nothing.
        joinWifi("aTLi-1234");
        preview.findViewById(R.id.btn_share).performClick();
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(preview.getString(R.string.AP_not_share)));
        assertNull(shadowOf(preview).getNextStartedActivity());

        joinWifi("HomeWifi");
        preview.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file is offered as a content URI built from the package authority and its
        // path under external storage, never as a file path, and the same URI is also set as the
        // intent's data.
        assertEquals("content://com.melrozo.xjzshou/external/com.valterix.camera/photo/a.jpg", uri.toString());
        assertEquals(uri, send.getData());
    }

    @Test
    public void deleteRemovesTheFileAndClosesAfterTheLast() throws Exception {
        MainActivity main = openAlbumTab("a.jpg", "b.jpg", "c.mp4");
        GalleryActivity_local preview = openPreview(main, 0);
        // The preview was opened with nothing selected, so the static checked state is set by
        // hand; the delete must bring sCheckedCount back to 0.
        GalleryActivity_local.sAlbumFiles.get(0).setChecked(true);// as handed over by an opener with it checked
        GalleryActivity_local.sCheckedCount = 1;
        preview.findViewById(R.id.btn_delete).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        assertFalse(new File(dir, "a.jpg").exists());
        assertEquals(0, GalleryActivity_local.sCheckedCount);
        // After a.jpg is removed, b.jpg and c.mp4 remain, so the title becomes "1 / 2".
        assertEquals("1 / 2", title(preview));
        // The album tab refreshes asynchronously, so its grid is polled until it holds two rows.
        TestSupport.waitFor(() -> ((ViewGroup) main.findViewById(R.id.album_tab_grid)).getChildCount() == 2);

        // Two more deletions remove b.jpg and then c.mp4; emptying the list finishes the preview
        // and leaves the tab showing its empty view.
        for (int i = 0; i < 2; i++) {
            preview.findViewById(R.id.btn_delete).performClick();
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        }
        assertFalse(new File(dir, "c.mp4").exists());
        assertTrue(preview.isFinishing());
        TestSupport.waitFor(() -> main.findViewById(R.id.album_tab_empty_view).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aVideoPlaysInVideoActivity() throws Exception {
        GalleryActivity_local preview = openPreview(openAlbumTab("a.jpg", "c.mp4"), 1);
        // Tapping the video page starts VideoActivity with the file's full path in the "path"
        // extra.
        preview.clickItem(1);
        Intent play = shadowOf(preview).getNextStartedActivity();
        assertEquals(new File(dir, "c.mp4").getPath(), play.getStringExtra("path"));
        TestSupport.setNativeLibraryDir();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        assertEquals(new File(dir, "c.mp4").getPath(), shadowOf((android.widget.VideoView) video.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void onANotchedScreenTheVideoClearsTheNavigationBar() {
        // The cutout is an 80 px band at the top of the screen.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null));
        TestSupport.setNativeLibraryDir();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, new Intent().putExtra("path", "c.mp4")).setup().get();
        Resources res = video.getResources();
        // Reads the framework's navigation_bar_height, which at xxhdpi is 144 px; the video
        // container's bottom margin must equal it exactly.
        int bar = (int) res.getDimension(res.getIdentifier("navigation_bar_height", "dimen", "android"));
        assertTrue(bar > 100);// 48 dp at density 3
        assertEquals(bar, ((FrameLayout.LayoutParams) video.findViewById(R.id.videoAllPage).getLayoutParams()).bottomMargin);
    }
}
