/*
 * Exercises DownloadActivity and DownloadService against a local camera that serves seeded random
 * files from a temporary folder under /media/. setUp first fetches the camera's access token
 * through DeviceHTTPUtil so that later media requests carry it. It then creates the service and
 * registers its binder, so the activity's bindService reaches this one instance. download() builds
 * beans as the album does, opens the activity and replays the service start it asked for. Tests
 * poll the service's beans (status 3 after cancel, 4 completed, 5 failed) and check the rows, the
 * files in photoDir, the notifications and the Range headers the camera saw.
 */
package com.melrozo.xjzshou.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.TestSupport;
import com.melrozo.xjzshou.album.AlbumFile;
import com.melrozo.xjzshou.fragment.PhotoDeviceFragment_DateSort;
import com.valterix.bean.DeviceBean;
import com.valterix.download.DownloadBean;
import com.valterix.download.DownloadService;
import com.valterix.net.DeviceHTTPUtil;
import com.valterix.net.RequestBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private CameraStandIn camera;
    private DeviceBean device;
    private ServiceController<DownloadService> service;
    private File folder;
    private File photoDir;

    @Before
    public void setUp() throws IOException {
        folder = tmp.newFolder();
        camera = new CameraStandIn("aTLi-dl", "K", folder, 0);
        device = new DeviceBean();
        device.setWifiSsid("aTLi-dl");
        device.setWifiKey("K");
        device.setPresentationURL(camera.getBaseUrl());
        // The token, asked for as the album does before its first request.
        DeviceHTTPUtil.tokenBeanHashMap.clear();
        // The "ka" request is made only for the token DeviceHTTPUtil stores on the way; its
        // response is closed unread.
        new DeviceHTTPUtil().Call(app, new RequestBean(camera.getBaseUrl() + "ka", device, new Callback() {
            public void onFailure(Call call, IOException e) {
            }

            public void onResponse(Call call, Response response) {
                response.close();
            }
        }));
        // The token is stored under the camera's SSID, so the wait ends once that key appears.
        TestSupport.waitFor(() -> DeviceHTTPUtil.tokenBeanHashMap.containsKey("aTLi-dl"));
        service = Robolectric.buildService(DownloadService.class).create();
        // Any bindService for DownloadService now gets this instance's binder instead of a new
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.get().onBind(null));
        // The service writes here, so the downloaded and partial files are checked in this folder.
        photoDir = new File(Environment.getExternalStorageDirectory(), "com.valterix.camera/photo");
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    private byte[] cameraFile(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each file's content repeatable, and files of different sizes
        // differ.
        new Random(size).nextBytes(bytes);
        Files.write(new File(folder, name).toPath(), bytes);
        return bytes;
    }

    /** Opens DownloadActivity as the camera album's Download does, and runs the service it starts. */
    private DownloadActivity download(String... names) {
        Intent intent = new Intent(app, DownloadActivity.class).putParcelableArrayListExtra("download_list", beans(names));
        return open(intent);
    }

    private ArrayList<DownloadBean> beans(String... names) {
        ArrayList<DownloadBean> list = new ArrayList<>();
        for (String name : names) {
            AlbumFile file = new AlbumFile();
            file.setmID(name);
            file.setmUrl(camera.getBaseUrl() + "media/" + name);
            // Each bean is built from an AlbumFile whose ID is the file name and whose URL points
            // under the camera's /media/.
            list.add(PhotoDeviceFragment_DateSort.newDownloadBean(file, device));
        }
        return list;
    }

    private DownloadActivity open(Intent intent) {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        // Robolectric only records the service start, so the test runs startCommand itself with
        // the started intent and then idles the main looper for the callbacks.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The shown rows' texts, after the list has been laid out. */
    private List<List<String>> rows(DownloadActivity activity) {
        // Idling 50 ms lets the RecyclerView lay out and apply posted updates; only laid-out
        // children are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(TestSupport.texts(list.getChildAt(i)));
        }
        return rows;
    }

    private View button(DownloadActivity activity, int id) {
        rows(activity);
        // Rows are laid out first, so the first row exists before its button is looked up.
        return ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(id);
    }

    private DownloadBean bean(int i) {
        return service.get().getmData().get(i);
    }

    private String notificationTitle(int id) {
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(id);
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void threePickedFilesReachHundredPercentAndTheServiceStops() throws IOException {
        byte[][] bytes = {cameraFile("IMG_0001.JPG", 150000), cameraFile("VID_0002.MP4", 300000), cameraFile("IMG_0003.JPG", 1000)};
        DownloadActivity activity = download("IMG_0001.JPG", "VID_0002.MP4", "IMG_0003.JPG");
        List<DownloadBean> beans = new ArrayList<>(service.get().getmData());
        TestSupport.waitFor(() -> beans.stream().allMatch(b -> b.getStatus() == 4));

        List<List<String>> rows = rows(activity);
        assertEquals(3, rows.size());
        String[] names = {"IMG_0001.JPG", "VID_0002.MP4", "IMG_0003.JPG"};
        for (int i = 0; i < 3; i++) {
            // Each row reads name, percent, status text (with its leading space) and Cancel.
            assertEquals(List.of(names[i], "100%", " Download completed", "Cancel"), rows.get(i));
            assertArrayEquals(bytes[i], Files.readAllBytes(new File(photoDir, names[i]).toPath()));
        }
        // After the last file completes, the service stops itself.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(DownloadService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void pauseKeepsThePartAndResumeFromTheNotificationAsksOnlyForTheRest() throws IOException {
        byte[] bytes = cameraFile("IMG_0100.JPG", 200000);
        CountDownLatch hold = new CountDownLatch(1);
        // The camera holds the media response on this latch; with 200000 bytes it stops at half,
        // so progress reads 50.
        camera.mediaHold = hold;
        DownloadActivity activity = download("IMG_0100.JPG");
        TestSupport.waitFor(() -> bean(0).getProgress() == 50);
        button(activity, R.id.limit_download_pause).performClick();
        // The response is released only after Pause, so the task sees the pause and ends with the
        // part kept.
        hold.countDown();
        AsyncTask<?, ?, ?> task = service.get().getDownloadTasksList().get(0);
        TestSupport.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        File part = new File(photoDir, "IMG_0100.JPG");
        // Half the file, 100000 bytes, stays on disk.
        assertEquals(100000, part.length());
        assertEquals(List.of("IMG_0100.JPG", "50%", "Paused", "Resume", "Cancel"), rows(activity).get(0));

        // The notification opens the screen on the service's list.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(bean(0).getId());
        // The notification's content intent reopens DownloadActivity on the service's existing
        // list.
        DownloadActivity again = open(shadowOf(n.contentIntent).getSavedIntent());
        // The same button now reads Resume.
        button(again, R.id.limit_download_pause).performClick();
        DownloadBean bean = bean(0);
        TestSupport.waitFor(() -> bean.getStatus() == 4);
        // The first request asks from byte 0, the resumed one from byte 100000, so only the
        // remaining 100000 bytes are fetched.
        assertEquals(List.of("bytes=0-", "bytes=100000-"), camera.mediaRanges);
        assertArrayEquals(bytes, Files.readAllBytes(part.toPath()));
        assertEquals(List.of("IMG_0100.JPG", "100%", " Download completed", "Cancel"), rows(again).get(0));
    }

    @Test
    public void cancelRemovesTheRowAndThePartialFile() throws IOException {
        cameraFile("IMG_0200.JPG", 200000);
        CountDownLatch hold = new CountDownLatch(1);
        camera.mediaHold = hold;
        DownloadActivity activity = download("IMG_0200.JPG");
        DownloadBean bean = bean(0);
        TestSupport.waitFor(() -> bean.getProgress() == 50);
        assertTrue(new File(photoDir, "IMG_0200.JPG").exists());
        button(activity, R.id.limit_download_cancel).performClick();
        // The row disappears on the click, before the held transfer ends.
        assertTrue(rows(activity).isEmpty());
        hold.countDown();
        TestSupport.waitFor(() -> bean.getStatus() == 3);
        // Once the task ends with status 3, the partial file is deleted and the task list is
        // empty.
        assertFalse(new File(photoDir, "IMG_0200.JPG").exists());
        assertTrue(service.get().getDownloadTasksList().isEmpty());
    }

    @Test
    public void aFileTheCameraDoesNotHaveFailsWithStatus5() {
        // Neither file exists in the camera's folder, so both downloads fail.
        DownloadActivity activity = download("IMG_0404.JPG", "clip.mp4");
        DownloadBean first = bean(0);
        DownloadBean second = bean(1);
        TestSupport.waitFor(() -> first.getStatus() == 5 && second.getStatus() == 5);
        assertEquals(List.of("IMG_0404.JPG", "0%", " Download failed", "Cancel"), rows(activity).get(0));
        // The notification title keeps what follows the last underscore of the file name.
        assertEquals("0404.JPG Download failed", notificationTitle(first.getId()));
        // "clip.mp4" has no underscore, so its whole name stays in the title.
        assertEquals("clip.mp4 Download failed", notificationTitle(second.getId()));
    }

    @Test
    public void withNoScreenListeningADownloadStillSucceedsOrFails() throws IOException {
        cameraFile("IMG_0300.JPG", 1000);
        ArrayList<DownloadBean> beans = beans("IMG_0300.JPG", "IMG_0404.JPG");
        for (DownloadBean bean : beans) {
            ((DownloadService.DownloadBinder) service.get().onBind(null)).startDownload(bean);
        }
        TestSupport.waitFor(() -> beans.get(0).getStatus() == 4 && beans.get(1).getStatus() == 5);
    }
}
