/*
 * Drives the camera album screen against a CameraStandIn that serves files from a temporary
 * folder: two photos on different days, a ten-second video and a 25-frame time-lapse folder. Each
 * test builds PhotoDeviceActivity with open(), waits for the asynchronous listing to fill the
 * grid, then reads rows with rows() or acts on single cells through cell(). Select-mode checks go
 * through the child fragment that album() finds, because the limit of 30 lives in tryCheckItem.
 * Other tests follow the grid into the gallery, the folder screen and the timeslice composition,
 * handing results back by hand because Robolectric does not deliver them itself.
 */
package com.melrozo.xjzshou.fragment;

import static com.melrozo.xjzshou.AlbumTestSupport.click;
import static com.melrozo.xjzshou.AlbumTestSupport.jpeg;
import static com.melrozo.xjzshou.AlbumTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.TestSupport;
import com.melrozo.xjzshou.activity.PhotoDeviceActivity;
import com.melrozo.xjzshou.activity.Timeslice;
import com.melrozo.xjzshou.activity.TimesliceSetting;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.album.app.album.AlbumFragment_DateSort;
import com.melrozo.xjzshou.album.app.gallery.Folder;
import com.melrozo.xjzshou.album.app.gallery.FolderSetting;
import com.melrozo.xjzshou.album.app.gallery.GalleryActivity;
import com.valterix.bean.DeviceBean;
import com.valterix.net.DeviceHTTPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.CameraStandIn;

/** The camera album (PhotoDeviceActivity, as the camera page's "CameraAlbum" opens it) against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoDeviceFragment_DateSortTest {
    /**
     * Each test gets a fresh folder, so files added or deleted by one test never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    CameraStandIn camera;
    File folder;
    ActivityController<PhotoDeviceActivity> controller;
    PhotoDeviceActivity activity;
    /**
     * The asset grid holds one child view per row, and the first child of a row is its cell.
     */
    ViewGroup grid;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder();
        // The two photos fall on different days, so the album shows two date headers, and IMG_0002
        // is the newest file.
        jpeg(new File(folder, "IMG_0001.JPG"), Color.RED, "2024-05-01 10:00");
        jpeg(new File(folder, "IMG_0002.JPG"), Color.BLUE, "2024-05-02 11:00");
        File video = new File(folder, "VID_0001.MP4");// a movie header: time scale 1000, duration 10000
        Files.write(video.toPath(), new byte[]{'m', 'v', 'h', 'd', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, (byte) 232, 0, 0, 39, 16});
        // Setting the video one hour (3,600,000 ms) older than IMG_0002 puts it right after that
        // photo under the same day header.
        video.setLastModified(new File(folder, "IMG_0002.JPG").lastModified() - 3600000);
        File tls = new File(folder, "TLS_0001");
        tls.mkdir();
        // Frame i has red value i*10, so frame 1 is 10 and frame 25 is 250; assertStrips reads
        // these values back to tell which frame each strip came from.
        for (int i = 1; i <= 25; i++) {
            jpeg(new File(tls, String.format("TLS_%09d.jpg", i)), new Color(i * 10, 0, 0), "2024-05-02 09:00");
        }
        // One more hour older, so the newer day lists IMG_0002, then the video, then the folder.
        tls.setLastModified(video.lastModified() - 3600000);
        // The SSID and key must match the ones open() puts in the DeviceBean.
        camera = new CameraStandIn("aTLi-1234", "key1", folder, 0);
        // The token map is static and shared across tests, so a token saved while an earlier
        // test's camera was running would otherwise carry over.
        DeviceHTTPUtil.tokenBeanHashMap.clear();
        // Storage permissions are granted up front, so the album never stops to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Stops the camera's server so it does not outlive the test.
        camera.stop();
    }

    /**
     * The bean's presentation URL points the activity at this test's camera; "devicBean" is the
     * extra key the activity reads.
     */
    void open() {
        DeviceBean bean = new DeviceBean();
        bean.setWifiSsid("aTLi-1234");
        bean.setWifiKey("key1");
        bean.setPresentationURL(camera.getBaseUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDeviceActivity.class).putExtra("devicBean", bean);
        controller = Robolectric.buildActivity(PhotoDeviceActivity.class, intent).setup().visible();
        activity = controller.get();
        grid = activity.findViewById(R.id.asset_grid);
        // The listing arrives asynchronously from the camera, so the grid stays empty until it is
        // parsed.
        TestSupport.waitFor(() -> grid.getChildCount() > 0);
    }

    /**
     * Rows are ViewGroups whose first child is the cell; indexes count header and filler rows too,
     * so on the newer day cell(3) is IMG_0002, cell(4) the video and cell(5) the folder.
     */
    View cell(int row) {
        return ((ViewGroup) grid.getChildAt(row)).getChildAt(0);
    }

    /**
     * The album fragment is a child of the fragment tagged "fTag", placed in its tab container.
     */
    PhotoDeviceFragment_DateSort album() {
        return (PhotoDeviceFragment_DateSort) activity.getSupportFragmentManager().findFragmentByTag("fTag")
                .getChildFragmentManager().findFragmentById(R.id.album_tab_content);
    }

    @Test
    public void listsTheCameraFilesNewestFirstUnderDateHeaders() {
        open();
        // Newest first: the newer day's header, IMG_0002 with no label, the video labelled 10000 /
        // 1000 = 10 s as "00:10", the folder labelled with its 25 frames, then the older day's
        // header and IMG_0001.
        assertEquals(Arrays.asList("2024-05-02", "", "00:10", "25", "2024-05-01", ""), rows(grid));
    }

    @Test
    public void selectModeChecksAndUnchecksAtMost30() throws Exception {
        // Adds TLS_0010 to TLS_0039 with one frame each; with TLS_0001 that makes 31 folders, one
        // more than the selection limit.
        for (int i = 10; i < 40; i++) {
            File tls = new File(folder, "TLS_00" + i);
            tls.mkdir();
            tls.setLastModified(jpeg(new File(tls, "TLS_000000001.jpg"), Color.GREEN, "2024-04-01 10:00").lastModified());
        }
        open();
        RadioButton timeLapse = activity.findViewById(R.id.button_tls);
        timeLapse.setPressed(true);
        timeLapse.performClick();// the 31 time-lapse folders only
        // The filter is applied asynchronously; the 25-frame folder showing first means only
        // folders are listed.
        TestSupport.waitFor(() -> rows(grid).get(1).equals("25"));
        // A long click both enters select mode and checks the pressed cell.
        cell(3).performLongClick();// the newest folder, row 3 after the header and its fillers
        View select = activity.findViewById(R.id.button_select);
        assertEquals("Cancel", ((TextView) select).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_view).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();// the grid is laid out again, with check boxes
        CheckBox first = cell(3).findViewById(R.id.cb_sticky_check);
        assertTrue(first.isChecked());
        // In select mode a plain click toggles the check instead of opening the item, so nothing
        // is checked after this.
        cell(3).performClick();
        assertFalse(first.isChecked());

        // Trace: boxes 0 to 29 bring the count to 30, and box 30 is refused and unchecked again.
        // Unchecking item 0 drops the count to 29, so item 30 is then accepted.
        PhotoDeviceFragment_DateSort album = album();
        CheckBox[] boxes = new CheckBox[31];
        for (int i = 0; i < 31; i++) {
            boxes[i] = new CheckBox(activity);
            boxes[i].setChecked(true);
            album.tryCheckItem(boxes[i], i);
        }
        assertTrue(boxes[29].isChecked());
        assertFalse(boxes[30].isChecked());// the 31st is undone
        boxes[0].setChecked(false);
        album.tryCheckItem(boxes[0], 0);
        boxes[30].setChecked(true);
        album.tryCheckItem(boxes[30], 30);
        assertTrue(boxes[30].isChecked());

        // The select button reads "Cancel" while select mode is on, so clicking it leaves the
        // mode.
        select.performClick();// leaves select mode
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, select.getVisibility());
        assertEquals(View.GONE, first.getVisibility());
    }

    @Test
    public void aPhotoOpensTheGalleryAtItsPlaceAndItsCompletionReachesTheResultAction() {
        open();
        List<ArrayList<AlbumFile>> results = new ArrayList<>();
        // sResult is static, so the gallery's completion reaches this list without any reference
        // to the album.
        AlbumFragment_DateSort.sResult = results::add;
        cell(3).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        controller.pause().stop();// the gallery covers the album
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        // The gallery gets all four files (two photos, the video and the folder) and opens at the
        // clicked IMG_0002, which is first.
        assertEquals("1 / 4", ((TextView) gallery.findViewById(R.id.title_text)).getText().toString());
        // complete() hands its files to sResult asynchronously, hence the wait.
        gallery.complete();
        TestSupport.waitFor(() -> results.size() == 1);
    }

    @Test
    public void leavingSelectModeByCancelOrByAPauseUnchecksEveryFile() throws Exception {
        // Thirty extra photos give enough files to check 30 of them.
        for (int i = 10; i < 40; i++) {
            jpeg(new File(folder, "IMG_00" + i + ".JPG"), Color.GREEN, "2024-04-01 10:00");
        }
        open();
        cell(3).performLongClick();
        // The long-clicked file plus items 1 to 29 fill the limit of 30 exactly.
        for (int i = 1; i < 30; i++) {
            CheckBox box = new CheckBox(activity);
            box.setChecked(true);
            album().tryCheckItem(box, i);
        }
        View select = activity.findViewById(R.id.button_select);
        select.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        cell(3).performClick();// the gallery gets the grid's files
        // Cancel must clear the checked flag on every file, not only hide the boxes, or the
        // gallery would receive them still checked.
        assertTrue(GalleryActivity.sAlbumFiles.stream().noneMatch(AlbumFile::isChecked));

        cell(3).performLongClick();
        controller.pause().resume();// back from another screen: select mode is left as Cancel leaves it
        assertEquals(View.GONE, select.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_view).getVisibility());
    }

    @Test
    public void argumentsSetBeforeTheViewAndADeletedFileReachTheFragment() {
        PhotoDeviceFragment_DateSort album = new PhotoDeviceFragment_DateSort();
        album.setArguments(new Bundle());// as a host sets them, before the view exists
        assertTrue(album.getArguments() != null);
        List<String> deleted = new ArrayList<>();
        AlbumFragment_DateSort.mInterface = deleted::add;
        // onDeleteItem hands the file name to the static mInterface listener.
        new AlbumFragment_DateSort().onDeleteItem("IMG_0001.JPG");
        AlbumFragment_DateSort.mInterface = null;
        new AlbumFragment_DateSort().onDeleteItem("IMG_0002.JPG");// nobody listens
        // With mInterface null, the second delete reaches no one and throws nothing, so only the
        // first name is recorded.
        assertEquals(List.of("IMG_0001.JPG"), deleted);
    }

    @Test
    public void deleteRemovesTheCheckedFileOnTheCameraAndFromTheGrid() {
        open();
        // The long click checks IMG_0002, the one file the delete button acts on.
        cell(3).performLongClick();
        activity.findViewById(R.id.btn_delete).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
        // The list shrinks from six rows to five once the camera confirms and the grid reloads.
        TestSupport.waitFor(() -> rows(grid).size() == 5);
        assertFalse(new File(folder, "IMG_0002.JPG").exists());
        assertEquals(Arrays.asList("2024-05-02", "00:10", "25", "2024-05-01", ""), rows(grid));
    }

    @Test
    public void theFolderOpensFolderWithItsStepAndSettingChangesIt() {
        open();
        // cell(5) is the 25-frame time-lapse folder.
        cell(5).performClick();
        Folder folderScreen = Robolectric.buildActivity(Folder.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        TextView count = folderScreen.findViewById(R.id.num_text);
        // At step 2 frames 1, 3, ..., 25 are shown, which is (25 + 1) / 2 = 13.
        assertEquals("Total 25 photos, showing 13 of them", count.getText().toString());// step 2

        folderScreen.findViewById(R.id.btn_sample).performClick();
        Intent setting = shadowOf(folderScreen).getNextStartedActivity();
        FolderSetting settingScreen = Robolectric.buildActivity(FolderSetting.class, setting).setup().visible().get();
        ViewGroup list = settingScreen.findViewById(R.id.id_recyclerview_horizontal);
        list.getChildAt(2).performClick();// step 5
        // Robolectric does not return the setting's result on its own, so it is passed back by
        // hand.
        shadowOf(folderScreen).receiveResult(setting, shadowOf(settingScreen).getResultCode(), null);
        // At step 5 the frames shown are 25 / 5 = 5.
        assertEquals("Total 25 photos, showing 5 of them", count.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void timesliceComposesOneStripPerFrameAndFollowsTheOrder() {
        open();
        cell(5).performClick();
        Folder folderScreen = Robolectric.buildActivity(Folder.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        folderScreen.findViewById(R.id.btn_timeslice).performClick();
        Timeslice timeslice = Robolectric.buildActivity(Timeslice.class, shadowOf(folderScreen).getNextStartedActivity()).setup().get();
        ImageView picture = timeslice.findViewById(R.id.iv_timeslice);
        TestSupport.waitFor(() -> picture.getDrawable() != null);
        // In the first order, the strip at the left comes from frame 1 (red 10) and the strip at
        // the right from frame 25 (red 250).
        assertStrips(picture, 10, 250);// strip 1 from frame 1, strip 25 from frame 25

        timeslice.findViewById(R.id.btn_timeslice_setting).performClick();
        Intent order = shadowOf(timeslice).getNextStartedActivity();
        // Order 0 is the one the first composition used.
        assertEquals(0, order.getIntExtra("seq", -1));
        TimesliceSetting setting = Robolectric.buildActivity(TimesliceSetting.class, order).setup().get();
        setting.findViewById(R.id.btnOrder1).performClick();
        TestSupport.waitFor(setting::isFinishing);
        shadowOf(timeslice).receiveResult(order, shadowOf(setting).getResultCode(), null);
        // The chosen order reverses the strips, so the left strip now comes from frame 25.
        assertStrips(picture, 250, 10);

        timeslice.findViewById(R.id.btn_timeslice_setting).performClick();
        order = shadowOf(timeslice).getNextStartedActivity();
        setting = Robolectric.buildActivity(TimesliceSetting.class, order).setup().get();
        setting.onBackPressed();// the system back key keeps the order
        shadowOf(timeslice).receiveResult(order, shadowOf(setting).getResultCode(), null);
        assertStrips(picture, 250, 10);
    }

    /**
     * In a 100-pixel-wide picture of 25 strips, each strip is 4 pixels wide: x=2 falls in strip 1
     * (pixels 0 to 3) and x=98 in strip 25 (pixels 96 to 99).
     */
    static void assertStrips(ImageView view, int firstRed, int lastRed) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(100, bitmap.getWidth());
        // Shifting by 16 and masking with 0xff takes the red byte of the ARGB pixel; the delta of
        // 6 allows for scaling and compression.
        assertEquals(firstRed, (bitmap.getPixel(2, 20) >> 16) & 0xff, 6);
        assertEquals(lastRed, (bitmap.getPixel(98, 20) >> 16) & 0xff, 6);
    }
}
