/*
 * Drives the camera tab of MainActivity end to end against the camera object created in setUp,
 * named aTLi_cam1 with key k1. The + button leads through two guide pages into ScanActivity, which
 * is fed a synthesized QR preview frame, and its result is handed back to the tab. DeviceTools
 * then joins the camera Wi-Fi, which the test simulates by setting the connection info once
 * WifiConnector has added a network, and after its delayed steps the camera is found,
 * DeviceActivity starts and the list shows it online. Saved cameras live in ListDataSave under
 * "cameraList"/"javaBean", which both the tests and the screens read. Because several steps run on
 * background threads, tests poll with TestSupport.waitFor and move the main clock only after
 * DeviceTools has posted its delayed step.
 */
package com.melrozo.xjzshou.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.TestSupport;
import com.melrozo.xjzshou.activity.DeviceActivity;
import com.melrozo.xjzshou.activity.DeviceListActivity;
import com.melrozo.xjzshou.activity.PromptActivity1;
import com.melrozo.xjzshou.activity.PromptActivity1_2;
import com.melrozo.xjzshou.activity.WifiHintSetActivity;
import com.melrozo.xjzshou.activity.scan.ScanActivity;
import com.melrozo.xjzshou.main.MainActivity;
import com.valterix.bean.DeviceBean;
import com.valterix.tools.SPUtil;
import com.valterix.utils.DeviceTools;
import com.valterix.utils.ListDataSave;
import com.valterix.utils.WifiConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class DevicePagerFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private CameraStandIn camera;
    private MainActivity main;
    /**
     * The controller is kept so a test can destroy MainActivity through TestSupport.close.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        // A new camera is made for every test and stopped in tearDown, and its name and key match
        // the QR codes scanned below.
        camera = new CameraStandIn("aTLi_cam1", "k1", new File(System.getProperty("java.io.tmpdir")), 0);
        // The camera's discovery target is stored under "discoveryTarget" in the "atli"
        // preferences before any activity starts.
        SPUtil.putString(app, "discoveryTarget", camera.getDiscoveryTarget(), "atli");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    @Test
    public void addingACameraByItsQrCodeJoinsFindsAndOpensIt() throws Exception {
        startMain().getView().findViewById(R.id.device_list_add).performClick();
        // The QR text carries S for the SSID, P for the password and K for the key.
        scan("WIFI;S:aTLi_cam1;P:pw123456;K:k1;");
        join("aTLi_cam1", 1);
        advanceWhenPosted(3);// DeviceTools looks for the camera 3 s after joining
        // started polls past any other started intents until DeviceActivity appears; the bean it
        // carries must hold the camera's real URL and the key from the code.
        DeviceBean bean = started(main, DeviceActivity.class).getParcelableExtra("devicBean");
        assertEquals(camera.getBaseUrl(), bean.getPresentationURL());
        assertEquals("k1", bean.getWifiKey());
        assertEquals(Arrays.asList("aTLi_cam1", "Online"), TestSupport.texts(main.findViewById(R.id.device_list)));
        // Each 15 s of main-looper time must add exactly one "/ka" request; n copies the loop
        // counter because the lambda needs an effectively final value.
        for (int beats = 1; beats <= 2; beats++) {// MainActivity's heartbeat to online cameras
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            int n = beats;
            TestSupport.waitFor(() -> camera.requests.stream().filter("/ka"::equals).count() == n);
        }

        main.findViewById(R.id.device_list_add).performClick();
        // Scanning the same camera again only shows a toast, and the saved list keeps its single
        // entry.
        scan("WIFI;S:aTLi_cam1;P:pw123456;K:k1;");
        assertEquals(app.getString(R.string.CameraAlreadyOnList), ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved().size());
    }

    @Test
    public void codesThatAreNoCameraAreRefused() {
        DevicePagerFragment tab = startMain();
        // The codes are, in order: not a WIFI code, missing P, missing K, and an extra trailing T
        // field; each is passed as the assertion message so a failure names its code.
        for (String code : new String[]{"http://example/x", "WIFI;S:aTLi_x", "WIFI;S:aTLi_x;P:pw;", "WIFI;S:aTLi_x;P:pw;K:k;T"}) {
            scanned(tab, code);
            assertEquals(code, app.getString(R.string.Invalid_QR_Code), ShadowToast.getTextOfLatestToast());
        }
        // result_type 2 stands for a scan that could not be parsed and gives a different toast
        // from an invalid code.
        tab.onActivityResult(DeviceFragment_Base.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("result_type", 2));
        assertEquals(app.getString(R.string.Failed_to_parse_QR_code), ShadowToast.getTextOfLatestToast());
        assertTrue(saved().isEmpty());
    }

    @Test
    public void noAnswerEndsInTheErrorDialogWhoseLinkOpensManualConnection() {
        // No camera named aTLi_cam2 answers, so after the 3 s step and the 30 s timeout the error
        // dialog appears.
        scanned(startMain(), "WIFI;S:aTLi_cam2;P:pw2;K:k2;");// no camera of that name answers
        join("aTLi_cam2", 1);
        advanceWhenPosted(3);
        advanceWhenPosted(30);// DeviceTools' discovery timeout
        awaitErrorDialog();
        ShadowDialog.getLatestDialog().findViewById(R.id.manual_connection_button).performClick();

        Intent hint = started(main, WifiHintSetActivity.class);
        WifiHintSetActivity page = Robolectric.buildActivity(WifiHintSetActivity.class, hint).setup().get();
        // The manual-connection page shows the SSID and password taken from the scanned code.
        assertEquals("aTLi_cam2", ((TextView) page.findViewById(R.id.wifi_hint_ssid)).getText().toString());
        assertEquals("pw2", ((TextView) page.findViewById(R.id.wifi_hint_pwd)).getText().toString());
        page.findViewById(R.id.wifi_hint_open).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        page.findViewById(R.id.button_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void aConnectorThatCannotStartLeavesNoLoadingDialog() {
        DeviceTools tools = new DeviceTools(startMain().getActivity());
        // The "wac" connector is replaced with one whose connect throws, to reach connectDevice's
        // failure path.
        ReflectionHelpers.setField(tools, "wac", new WifiConnector(app, wifi) {
            @Override
            public void connect(String ssid, String pwd, WifiCipherType type) {
                throw new IllegalStateException("no Wi-Fi");
            }
        });
        tools.connectDevice(bean("aTLi_cam1", ""));
        // Idling runs the UI work posted after the failure, before the toast and dialog are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.Connection_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPhoneOffTheCameraWifiIsConnectedOnceMoreThenFails() {
        scanned(startMain(), "WIFI;S:aTLi_cam1;P:pw123456;K:k1;");
        // attempt doubles as the expected network count: each attempt waits for WifiConnector's
        // attempt-th network, joins it, then falls back to "home" before the 3 s check.
        for (int attempt = 1; attempt <= 2; attempt++) {
            join("aTLi_cam1", attempt);
            awaitPosted();
            onWifi("home");// the phone falls back to another network before DeviceTools checks
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        awaitErrorDialog();
        // Two configured networks mean the first failed check led to exactly one further connect.
        assertEquals(2, wifi.getConfiguredNetworks().size());// one retry only
    }

    @Test
    public void theListMarksFoundCamerasOnlineWithTheirNewUrl() {
        // Both saved URLs are stale; only aTLi_cam1 answers discovery, so its URL is replaced by
        // the camera's base URL and aTLi_gone stays offline.
        save(bean("aTLi_cam1", "http://127.0.0.1:1/"), bean("aTLi_gone", "http://127.0.0.1:2/"));
        DeviceListActivity page = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        TestSupport.waitFor(() -> saved().get(0).isOnline());
        assertEquals(camera.getBaseUrl(), saved().get(0).getPresentationURL());
        assertFalse(saved().get(1).isOnline());
        ListView list = page.findViewById(R.id.device_list);
        assertEquals(Arrays.asList("aTLi_cam1", "Online", "aTLi_gone", "Offline"), TestSupport.texts(list));

        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), open.getComponent().getClassName());
        // The list item opens DeviceActivity with the updated URL, not the stale one that was
        // saved.
        assertEquals(camera.getBaseUrl(), open.getStringExtra("url"));
        page.findViewById(R.id.device_list_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void networkChangesMarkCamerasOfflineThenFindThemAgain() throws Exception {
        save(bean("aTLi_cam1", camera.getBaseUrl()));
        DevicePagerFragment tab = startMain();
        // The fragment's discovery HandlerThread is read through reflection, before and after the
        // network changes, so both can be checked for ending.
        HandlerThread first = ReflectionHelpers.getField(tab, "thread");
        TestSupport.waitFor(() -> saved().get(0).isOnline());
        app.sendBroadcast(networkChange(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
        TestSupport.waitFor(() -> !saved().get(0).isOnline());
        for (int i = 0; i < 2; i++) {// the first one (sticky on a phone) only rebinds the process
            app.sendBroadcast(networkChange(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
        }
        TestSupport.waitFor(() -> saved().get(0).isOnline());
        HandlerThread last = ReflectionHelpers.getField(tab, "thread");
        // Destroying MainActivity here is followed by the check that both discovery threads end
        // within 10 s.
        TestSupport.close(screen);
        for (HandlerThread discovery : new HandlerThread[]{first, last}) {// each ends after its search
            discovery.join(10000);
            assertFalse(discovery.isAlive());
        }
    }

    /**
     * Keeps the controller in screen and finds the camera tab by the tag given by the camera
     * string.
     */
    private DevicePagerFragment startMain() {
        main = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
        return (DevicePagerFragment) main.getSupportFragmentManager().findFragmentByTag(app.getString(R.string.camera));
    }

    /** The scanner's answer for a code, handed to the camera tab. */
    private static void scanned(DevicePagerFragment tab, String code) {
        // result_type 1 marks a decoded code whose text is in result_string.
        tab.onActivityResult(DeviceFragment_Base.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("result_type", 1).putExtra("result_string", code));
    }

    /** After +: both guide pages confirmed, then the scanner sees a QR code of text in its preview. */
    private void scan(String text) throws Exception {
        // Robolectric does not pass results between activities, so each guide page's result is
        // relayed back by hand, innermost first, up to main.
        Intent guide = shadowOf(main).getNextStartedActivityForResult().intent;
        PromptActivity1_2 first = Robolectric.buildActivity(PromptActivity1_2.class, guide).setup().get();
        first.findViewById(R.id.button_confirm).performClick();
        Intent last = shadowOf(first).getNextStartedActivityForResult().intent;
        PromptActivity1 second = Robolectric.buildActivity(PromptActivity1.class, last).setup().get();
        second.findViewById(R.id.button_confirm).performClick();
        shadowOf(first).receiveResult(last, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
        shadowOf(main).receiveResult(guide, shadowOf(first).getResultCode(), shadowOf(first).getResultIntent());

        shadowOf(main).getNextStartedActivity();
        Intent scanIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
        // The scanner's open Camera is read through reflection so a frame of its exact preview
        // size can be injected.
        Camera preview = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = preview.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // An NV21 frame is a luma plane of width by height bytes followed by interleaved chroma of
        // half that size; for example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so only the luma plane carries the image.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark QR modules get luma 0 and light ones 255.
                nv21[y * size.width + x] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowOf(preview).invokePreviewCallback(nv21);
        assertTrue(scanner.isFinishing());
        // Decoding finishes the scanner, and its result intent is relayed to main as the tab's
        // scan result.
        shadowOf(main).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Once WifiConnector has added its network (the networks-th), the phone is on ssid. */
    private void join(String ssid, int networks) {
        // Waits until WifiConnector has configured at least that many networks, then puts the
        // phone on ssid.
        TestSupport.waitFor(() -> wifi.getConfiguredNetworks().size() >= networks);
        onWifi(ssid);
    }

    private void onWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is wrapped in double quotes, the form WifiInfo uses for UTF-8 SSIDs.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Waits until a thread of DeviceTools has posted a delayed step, then moves the clock on. */
    private void advanceWhenPosted(int seconds) {
        awaitPosted();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** DeviceTools prepares a Looper on WifiConnector's plain thread (discovery's HandlerThreads are busy 5 s). */
    private static void awaitPosted() {
        // The step being waited for is a non-main Looper whose thread is not a HandlerThread and
        // whose next task is scheduled after the current uptime.
        TestSupport.waitFor(() -> ShadowLooper.getAllLoopers().stream().anyMatch(l -> l != Looper.getMainLooper()
                && !(l.getThread() instanceof HandlerThread)
                && shadowOf(l).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis()));
    }

    private static void awaitErrorDialog() {
        // Waits for a dialog that contains the manual connection button, not merely any dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.manual_connection_button) != null);
    }

    static Intent started(Activity from, Class<?> cls) {
        // The one-element array carries the intent out of the lambda, and intents of other classes
        // are consumed and skipped.
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName()));
        return next[0];
    }

    private static Intent networkChange(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        // Type 1 is ConnectivityManager.TYPE_WIFI; the info is marked available and carries the
        // given states.
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(detailed, 1, 0, true, state));
    }

    static DeviceBean bean(String ssid, String url) {
        DeviceBean bean = new DeviceBean();
        bean.setWifiSsid(ssid);
        // Every bean made here gets key k1, whatever its SSID.
        bean.setWifiKey("k1");
        bean.setPresentationURL(url);
        return bean;
    }

    private void save(DeviceBean... beans) {
        new ListDataSave(app, "cameraList").setDataList("javaBean", Arrays.asList(beans));
    }

    private List<DeviceBean> saved() {
        // Reads the store again on each call, so polls see writes made by the app's threads.
        return new ListDataSave(app, "cameraList").getObjectList("javaBean", DeviceBean.class);
    }
}
