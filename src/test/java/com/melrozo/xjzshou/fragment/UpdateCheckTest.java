/*
 * Checks for app, tutorial and firmware updates at start (IndexActivity) and on the About tab of
 * MainActivity, against an UpdateServerStandIn that serves files from a temporary folder. The
 * versions offered come from the file names put() writes, such as app_1.4.0_15.apk,
 * firmware_1.0.8.bin and course_cn_v3.zip, plus optional note files. The versions already held
 * live in SPUtil's "atli" preferences and in the saved camera list. Tests start the activity, wait
 * for dialogs by their text and click their buttons by label, then assert on local files,
 * preferences and started intents. busy() blocks the server's single thread so tests can hold an
 * answer back.
 */
package com.melrozo.xjzshou.fragment;

import static com.melrozo.xjzshou.TestSupport.texts;
import static com.melrozo.xjzshou.TestSupport.waitFor;
import static com.melrozo.xjzshou.TestSupport.waitForStarted;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.activity.IndexActivity;
import com.melrozo.xjzshou.main.MainActivity;
import com.valterix.bean.DeviceBean;
import com.valterix.tools.SPUtil;
import com.valterix.utils.ListDataSave;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.UpdateServerStandIn;

/** The update check at start (IndexFragment) and on the About tab, against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * The folder the server serves from; put() writes into it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File folder;
    private UpdateServerStandIn server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        folder = tmp.newFolder();
        server = new UpdateServerStandIn(folder, 0);
        // Points the app's update requests at this test's server.
        SPUtil.putString(app, "updateServer", server.getBaseUrl(), "atli");
        // FileProvider keeps its roots in a static cache: forget the earlier test's external storage folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private File put(String name, int size) throws IOException {
        // Writes a zero-filled file of the given size, which the server reports as the package's
        // size.
        return Files.write(new File(folder, name).toPath(), new byte[size]).toFile();
    }

    /** Tutorial and firmware at the versions this phone already has. */
    private void nothingElseNewer() throws IOException {
        // These match the stored tutorial and firmware versions, so only the app package can
        // differ.
        put("course_cn_v3.zip", 10);
        put("firmware_1.0.8.bin", 10);
        SPUtil.putString(app, "HTMLVersion", "v3", "atli");
        SPUtil.putString(app, "firmware", "1.0.8", "atli");
    }

    private void saveCamera(String version) {
        DeviceBean camera = new DeviceBean();
        camera.setVersion(version);
        // Stores a one-camera list, which the firmware check compares against the server's
        // firmware version.
        new ListDataSave(app, "cameraList").setDataList("javaBean", Collections.singletonList(camera));
    }

    private File local(String name) {
        // Where the app keeps downloads: a folder named after the package in external storage.
        return new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/" + name);
    }

    private IndexActivity start() {
        // Each call builds a new IndexActivity, which runs the update check again.
        return Robolectric.buildActivity(IndexActivity.class).setup().get();
    }

    private static void assertStartedMain(Activity activity) {
        // waitForStarted waits for the activity to launch something; here it must be MainActivity,
        // whatever the check found.
        assertEquals(MainActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
    }

    /** Waits for a shown dialog with that text. */
    private static Dialog dialog(String text) {
        // The latest dialog has to be showing, not just created, and hold the text somewhere in
        // its views.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Searches depth first and clicks the first TextView whose text is exactly the label,
     * returning whether that click was handled.
     */
    private static boolean click(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    private static void click(String dialogText, String label) {
        // Fails the test if no view in the dialog carries the label.
        assertTrue(click(dialog(dialogText).getWindow().getDecorView(), label));
    }

    /** The stand-in answers on one thread: while it sends a big file nobody reads, the app's requests wait. */
    private Socket busy() throws IOException {
        try (RandomAccessFile big = new RandomAccessFile(new File(folder, "big.bin"), "rw")) {
            // 64 << 20 is 64 MiB, big enough that the server cannot finish writing it while the
            // test holds the socket unread.
            big.setLength(64 << 20);
        }
        Socket socket = new Socket("127.0.0.1", server.getPort());
        socket.getOutputStream().write("GET /files/big.bin HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        // Reading one byte proves the server has started sending and is blocked; closing the
        // socket frees it.
        socket.getInputStream().read();
        return socket;
    }

    @Test
    public void newerAppIsDownloadedSizeCheckedAndInstalled() throws IOException {
        // 1,572,864 bytes is 1.5 × 1,048,576, which the offer shows as "Size: 1.5 MB".
        put("app_1.4.0_15.apk", 1572864);
        // The EN note file supplies the release note shown in the offer.
        Files.write(new File(folder, "app_1.4.0_15.apk.EN.txt").toPath(), "Faster downloads".getBytes(StandardCharsets.UTF_8));
        nothingElseNewer();
        IndexActivity index = start();
        Dialog offer = dialog("Download");
        assertEquals(asList("New app update available", "Version: 1.4.0", "Size: 1.5 MB", "Faster downloads", "Ignore", "Download"),
                texts(offer.getWindow().getDecorView()));
        click("Download", "Download");
        Intent install = waitForStarted(index);
        // The progress dialog is the second one shown, after the offer.
        assertEquals(asList("Downloading the app installation package", "100%", "Cancel"),
                texts(ShadowDialog.getShownDialogs().get(1).getWindow().getDecorView()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over through the FileProvider URI for the external package folder,
        // with a read grant, because the installer cannot open the file path itself.
        assertEquals("content://com.melrozo.xjzshou/external/com.melrozo.xjzshou/app_1.4.0_15.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The whole package was kept, at the size the server announced.
        assertEquals(1572864, local("app_1.4.0_15.apk").length());
        assertTrue(index.isFinishing());
    }

    @Test
    public void ignoredAppVersionIsNotOfferedAgainUntilTheServerChangesIt() throws IOException {
        File apk = put("app_1.4.0_15.apk", 100);
        nothingElseNewer();
        IndexActivity index = start();
        click("Download", "Ignore");
        assertStartedMain(index);
        // Ignore stores the version, so later checks stay quiet about it.
        assertEquals("1.4.0", SPUtil.getString(app, "ignoreVersion", "", "atli"));

        assertStartedMain(start());
        // The same version is not offered again, but the app-update flag is still set for the
        // icon.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(SPUtil.getBoolean(app, "showAppUpdateIcon", false, "atli"));

        // A new version on the server is offered despite the ignored one.
        apk.renameTo(new File(folder, "app_1.5.0_16.apk"));
        start();
        dialog("Version: 1.5.0");
    }

    @Test
    public void sizeMismatchOrFailedDownloadShowsTheErrorDialogWhoseRetryRestarts() throws IOException {
        File apk = put("app_1.4.0_15.apk", 100);
        nothingElseNewer();
        IndexActivity index = start();
        dialog("Download");
        // The offer said 100 bytes, but the download now delivers 101.
        Files.write(apk.toPath(), new byte[1], StandardOpenOption.APPEND);// the size the server gave is now wrong
        click("Download", "Download");
        click("Download failed", "Retry");
        // A package whose size does not match is deleted.
        assertFalse(local("app_1.4.0_15.apk").exists());// the wrong-sized package is not kept
        Intent retry = shadowOf(index).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), retry.getComponent().getClassName());
        // Retry restarts IndexActivity with only FLAG_ACTIVITY_CLEAR_TOP set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, retry.getFlags());

        start();
        dialog("Download");
        apk.delete();// the download fails (404)
        click("Download", "Download");
        dialog("Download failed");
    }

    @Test
    public void newerTutorialIsUnpackedOverTheOldOne() throws IOException {
        // App and firmware are not newer; with no stored tutorial version, v3 is newer.
        put("app_1.0.0_1.apk", 10);
        put("firmware_1.0.8.bin", 10);
        SPUtil.putString(app, "firmware", "1.0.8", "atli");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "course_cn_v3.zip")))) {
            zip.putNextEntry(new ZipEntry("v17/list.json"));
            zip.write("[]".getBytes(StandardCharsets.UTF_8));
        }
        assertStartedMain(start());
        // The archive's entries are unpacked under the local html folder.
        assertTrue(new File(local("html"), "v17/list.json").isFile());
        // After unpacking, no v16 folder is left under html.
        assertFalse(new File(local("html"), "v16").exists());
        // The tutorial version is stored only after it has been unpacked.
        assertEquals("v3", SPUtil.getString(app, "HTMLVersion", "", "atli"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void cancellingTheTutorialDownloadOpensMainWithoutAnError() throws Exception {
        put("app_1.0.0_1.apk", 10);
        put("course_cn_v3.zip", 10);
        put("firmware_1.0.8.bin", 10);
        SPUtil.putString(app, "firmware", "1.0.8", "atli");
        IndexActivity index = start();// first start in China: the check waits for the privacy dialog
        // Holding the server before agreeing means the version check request will queue behind the
        // big download.
        Socket busy = busy();
        ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();// the version check is sent and waits
        busy.close();
        // Polls for up to 5 s (500 × 10 ms) until the server has logged the version check.
        for (int i = 0; i < 500 && !server.requests.contains("/versionCheck"); i++) {
            Thread.sleep(10);
        }
        busy = busy();// the answer is not read on the main thread yet: the tutorial download will wait
        click("Updating tutorial content", "Cancel");
        // Waits for the "valterix" log entry written when the tutorial download fails after
        // Cancel.
        waitFor(() -> ShadowLog.getLogsForTag("valterix").stream().anyMatch(l -> l.msg.startsWith("下载html压缩包 下载失败")));
        busy.close();
        assertStartedMain(index);
        // Cancelling is not reported as an error: no dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void newerFirmwareIsDownloadedAndKeptForTheCamera() throws IOException {
        put("app_1.0.0_1.apk", 10);
        put("course_cn_v3.zip", 10);
        SPUtil.putString(app, "HTMLVersion", "v3", "atli");
        put("firmware_1.0.8.bin", 3000);
        IndexActivity index = start();// no camera saved yet: the first-time dialog
        // With no camera saved, the offer uses the first-time wording.
        dialog("Download it now; the app updates your camera when you connect to it.");
        click("Download", "Download");
        click("Download succeeded. Connect to your camera to update its firmware.", "OK");
        assertStartedMain(index);
        // downPath tells the camera connection where the firmware file is.
        assertEquals(local("firmware_1.0.8.bin").getPath(), SPUtil.getString(app, "downPath", "", "atli"));
        assertEquals(3000, local("firmware_1.0.8.bin").length());
        assertEquals("1.0.8", SPUtil.getString(app, "firmware", "", "atli"));

        // With a camera at 1.0.8, renaming the file on the server offers 1.0.9.
        saveCamera("1.0.8");
        new File(folder, "firmware_1.0.8.bin").renameTo(new File(folder, "firmware_1.0.9.bin"));
        start();
        // 3000 bytes is about 0.003 MB, which shows as "0.0 MB" with one decimal.
        assertEquals(asList("New camera firmware available", "Version: 1.0.9", "Size: 0.0 MB", "Ignore", "Download"),
                texts(dialog("Download").getWindow().getDecorView()));
        click("Download", "Download");
        dialog("Download succeeded. Connect to your camera to update its firmware.");
        assertEquals(local("firmware_1.0.9.bin").getPath(), SPUtil.getString(app, "downPath", "", "atli"));
        // Downloading the newer firmware removes the older file.
        assertFalse(local("firmware_1.0.8.bin").exists());
    }

    @Test
    public void nothingNewerClearsBothFlagsAndOpensMain() throws IOException {
        put("app_1.0.0_1.apk", 10);
        nothingElseNewer();
        saveCamera("1.0.8");
        // Both flags are set beforehand so the test can see the check clear them.
        SPUtil.putBoolean(app, "showAppUpdateIcon", true, "atli");
        SPUtil.putBoolean(app, "showDevUpdateIcon", true, "atli");
        assertStartedMain(start());
        assertFalse(SPUtil.getBoolean(app, "showAppUpdateIcon", true, "atli"));
        assertFalse(SPUtil.getBoolean(app, "showDevUpdateIcon", true, "atli"));
    }

    @Test
    public void testChannelAsksVersionCheck2() throws IOException {
        put("app_1.0.0_1.apk", 10);
        nothingElseNewer();
        new File(folder, "versionCheck2").mkdir();
        put("versionCheck2/app_1.5.0_20.apk", 10);
        put("versionCheck2/course_cn_v3.zip", 10);
        put("versionCheck2/firmware_1.0.8.bin", 10);
        // With this flag set, the check asks the versionCheck2 path, which serves the files in
        // that subfolder.
        SPUtil.putBoolean(app, "TestVersionCheck", true, "atli");
        start();
        dialog("Version: 1.5.0");
        // The requests list holds exactly one path, so the default path was never asked.
        assertEquals(asList("/versionCheck2"), server.requests);
    }

    @Test
    public void answerMissingAnEntryShowsFailedToParseDataAndOpensMain() throws IOException {
        // No app package is on the server, so the answer has no app entry.
        nothingElseNewer();
        IndexActivity index = start();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to parse data", ShadowToast.getTextOfLatestToast());
        assertStartedMain(index);
    }

    private ActivityController<MainActivity> about() {
        // Tab 3 opens About, which sends its own check.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 3)).setup();
        // Advancing the looper by 1 ms runs the posted work that sends the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));// the check is sent
        return main;
    }

    @Test
    public void aboutTakesAnAnswerSlowerThanOneSecond() throws IOException {
        put("app_1.4.0_15.apk", 100);
        nothingElseNewer();
        Socket busy = busy();
        MainActivity main = about().get();
        // The main looper is moved a full second ahead while the server is still held, so an
        // answer arriving later must still be used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        busy.close();
        waitFor(() -> main.findViewById(R.id.appVersionRedDot).getVisibility() == View.VISIBLE);
    }

    @Test
    public void leavingAboutBeforeTheAnswerCrashesNothing() throws Exception {
        put("app_1.4.0_15.apk", 100);
        nothingElseNewer();
        Socket busy = busy();
        MainActivity main = about().get();
        // Removing the About fragment while its request is pending means the answer arrives for a
        // fragment that is no longer attached.
        main.getSupportFragmentManager().beginTransaction().remove(main.getSupportFragmentManager().findFragmentByTag("About")).commitNow();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on any thread are caught here, because a crash on the response thread would
        // otherwise not fail the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        busy.close();
        waitFor(() -> ShadowLog.getLogsForTag("valterix").stream().anyMatch(l -> l.msg.startsWith("onResponse")));
        // Gives the response thread time to finish after the log, before the main looper runs
        // whatever it posted.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // Restores the original handler before asserting, so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler(old);
        assertNull(crash[0]);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aboutShowsRedDotsWhoseRowsOpenTheUpdates() throws IOException {
        put("app_1.4.0_15.apk", 100);
        Files.write(new File(folder, "app_1.4.0_15.apk.CN.txt").toPath(), "下载更快".getBytes(StandardCharsets.UTF_8));
        put("firmware_1.0.8.bin", 200);
        put("course_cn_v3.zip", 10);
        // The camera is at 1.0.7 and the server has 1.0.8, so the firmware dot appears next to the
        // app dot.
        saveCamera("1.0.7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 3)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        View appDot = main.findViewById(R.id.appVersionRedDot);
        View firmwareDot = main.findViewById(R.id.firmwareVersionRedDot);
        waitFor(() -> appDot.getVisibility() == View.VISIBLE && firmwareDot.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.firmwareVersionTitle).performClick();
        click("Version: 1.0.8", "Download");
        click("Download succeeded. Connect to your camera to update its firmware.", "OK");
        assertEquals(local("firmware_1.0.8.bin").getPath(), SPUtil.getString(app, "downPath", "", "atli"));
        // Once downloaded, the firmware dot is hidden.
        assertEquals(View.INVISIBLE, firmwareDot.getVisibility());

        main.findViewById(R.id.appVersionTitle).performClick();
        // Under zh-rCN, the offer shows the CN note file.
        click("下载更快", "Download");
        assertEquals("content://com.melrozo.xjzshou/external/com.melrozo.xjzshou/app_1.4.0_15.apk",
                waitForStarted(main).getData().toString());
    }
}
