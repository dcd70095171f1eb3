/*
 * Drives DeviceActivity end to end under Robolectric against a local CameraStandIn server whose
 * files live in a temporary folder. setUp saves one matching DeviceBean in the "cameraList" store
 * and points discovery at the camera. open() then clicks that camera in MainActivity's list once
 * it shows "Online", builds DeviceActivity from the started intent, and takes the WebView and its
 * "valterixControl" bridge. Each test calls the bridge directly, as the page's script would, and
 * checks the results through several helpers: the saved list (saved), the camera's description
 * fetches (descriptions), the WebView's loaded URLs, and the intents started. setUp must run
 * before open, and tearDown stops the camera after every test.
 */
package com.melrozo.xjzshou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.TestSupport;
import com.melrozo.xjzshou.app.MyApplication;
import com.melrozo.xjzshou.main.MainActivity;
import com.melrozo.xjzshou.view.XwebView;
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
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.CameraStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private CameraStandIn camera;
    private ActivityController<MainActivity> main;
    private ActivityController<DeviceActivity> device;
    /**
     * Captured right after create, before start and resume can load anything else into the shared
     * WebView.
     */
    private String loaded;// the page the WebView was asked for
    private WebView webView;
    /**
     * The object the activity registers on the WebView under "valterixControl"; tests call its
     * methods in place of the page's JavaScript.
     */
    private XwebView.JsInteration bridge;

    @Before
    public void setUp() throws Exception {
        // The last argument is the camera's SSDP port: 0 here, while the rediscovery test passes
        // the previous camera's port so the new one answers at the same discovery port.
        camera = new CameraStandIn("aTLi_cam1", "k1", folder.getRoot(), 0);
        // Stores the camera's discovery target in the "atli" preferences that the app's discovery
        // reads.
        SPUtil.putString(app, "discoveryTarget", camera.getDiscoveryTarget(), "atli");
        DeviceBean bean = new DeviceBean();
        bean.setWifiSsid("aTLi_cam1");
        bean.setWifiPwd("pw1");
        bean.setWifiKey("k1");
        // One saved camera whose SSID and key match the camera's constructor arguments; the
        // password "pw1" exists only here, so the bridge tests can tell list values apart.
        new ListDataSave(app, "cameraList").setDataList("javaBean", Arrays.asList(bean));
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    /** Camera tab -> the camera, once discovery has found it -> its page, with the bridge the page gets. */
    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.device_list);
        // The click must wait until discovery has marked the row "Online"; waitFor polls the
        // list's texts until then.
        TestSupport.waitFor(() -> TestSupport.texts(list).contains("Online"));
        shadowOf(list).performItemClick(0);
        // Only create runs here, so the URL loaded during onCreate can be read before the
        // remaining lifecycle steps run.
        device = Robolectric.buildActivity(DeviceActivity.class, shadowOf(main.get()).getNextStartedActivity()).create();
        // The WebView belongs to the application's XwebView, not to the activity's layout, so it
        // outlives a single DeviceActivity.
        webView = ((MyApplication) app).getXwebView().getWebView();
        loaded = shadowOf(webView).getLastLoadedUrl();
        device.start().postCreate(null).resume().visible();
        // The bridge is read after resume, once the activity has attached it.
        bridge = (XwebView.JsInteration) shadowOf(webView).getJavascriptInterface("valterixControl");
    }

    @Test
    public void theCameraPageOpensWithItsStore() {
        SPUtil.putString(app, "firmware", "2.0.0", "atli");
        open();
        // The URL is the camera's base URL plus the locale's language: "en" by default, "zh" under
        // the zh-rCN qualifiers of the next test.
        assertEquals(camera.getBaseUrl() + "?language=en", loaded);
        // SSID, PASSWORD and KEY come from the saved DeviceBean, LatestFirmware from the
        // "firmware" preference set before opening.
        assertEquals(Arrays.asList("aTLi_cam1", "pw1", "k1", "2.0.0"), Arrays.asList(bridge.getValue("SSID", ""),
                bridge.getValue("PASSWORD", ""), bridge.getValue("KEY", ""), bridge.getValue("LatestFirmware", "")));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void thePageIsAskedInTheLanguageAndNeedsACamera() {
        open();
        assertEquals(camera.getBaseUrl() + "?language=zh", loaded);
        // Built without an intent, so no camera is given: the activity shows the PageException
        // toast and finishes during create.
        ActivityController<DeviceActivity> none = Robolectric.buildActivity(DeviceActivity.class).create();
        assertEquals(app.getString(R.string.PageException), ShadowToast.getTextOfLatestToast());
        assertTrue(none.get().isFinishing());
        none.destroy();
    }

    @Test
    public void valuesGoToTheCameraStoreAndTheFirmwareVersionToTheList() {
        open();
        // Saving "CurrentFirmware" also writes the version into the saved list's entry. The value
        // reads back through call, and an unknown key yields the given default.
        bridge.putValue("CurrentFirmware", "1.0.0");
        assertEquals("1.0.0", saved().get(0).getVersion());
        assertEquals("1.0.0", bridge.call("CurrentFirmware", ""));
        assertEquals("none", bridge.getValue("Missing", "none"));
    }

    @Test
    public void aNewPasswordAndADeletionChangeTheList() {
        open();
        // updatePwd changes both the saved entry and the PASSWORD value the bridge returns;
        // deleteFacility then removes the entry by SSID, leaving an empty list.
        bridge.updatePwd("aTLi_cam1", "pw2", "k2");
        assertEquals(Arrays.asList("pw2", "k2"), Arrays.asList(saved().get(0).getWifiPwd(), saved().get(0).getWifiKey()));
        assertEquals("pw2", bridge.getValue("PASSWORD", ""));
        bridge.deleteFacility("aTLi_cam1");
        assertTrue(saved().isEmpty());
    }

    @Test
    public void eachPageNameOpensItsScreen() {
        open();
        // Each row holds a page name, the activity class it should start, an extra key and the
        // expected extra value; an empty key skips the extra, and a DeviceBean extra is compared
        // by its SSID. For example, "usage_u1" must start HelpActivity with url "u1/index.html".
        String[][] pages = {{"CameraList", "MainActivity", "tab", "0"}, {"LocalAlbum", "MainActivity", "tab", "1"},
                {"ShootCases", "MainActivity", "tab2", "1"}, {"Usages", "MainActivity", "tab2", "0"},
                {"CameraAlbum", "PhotoDeviceActivity", "devicBean", "aTLi_cam1"}, {"ResetPage", "DeviceListActivity", "", ""},
                {"usage_u1", "HelpActivity", "url", "u1/index.html"}, {"shootcases_s1", "HelpActivity", "url", "s1/index.html"},
                {"nodisplay_n1", "HelpActivity", "url", "n1/index.html"}, {"ConnectHelpPage", "HelpActivity", "url", "learnmoreforconnfailed/index.html"},
                {"whatispowersaving", "HelpActivity", "url", "whatispowersaving/index.html"}};
        for (String[] page : pages) {
            bridge.startPage(page[0]);
            Intent opened = shadowOf(device.get()).getNextStartedActivity();
            // The leading dot stops one class name from matching another that only ends with the
            // same text.
            assertTrue(page[0], opened.getComponent().getClassName().endsWith("." + page[1]));
            Object extra = page[2].isEmpty() ? "" : opened.getExtras().get(page[2]);
            assertEquals(page[0], page[3], extra instanceof DeviceBean ? ((DeviceBean) extra).getWifiSsid() : String.valueOf(extra));
        }
        // This name starts nothing and only finishes the camera page.
        bridge.startPage("DeviceListPage");
        assertTrue(device.get().isFinishing());
    }

    @Test
    public void theTutorialListThePageAsksForShowsInTheRunningMainScreen() {
        open();
        FragmentTabHost tabs = main.get().findViewById(android.R.id.tabhost);
        // The first showTab returns the tutorial tab's pager to its first page, so the next moves
        // come only from the page.
        showTab(tabs, 2);// the tutorial tab was shown before, on its first page
        showTab(tabs, 0);
        for (String[] page : new String[][]{{"ShootCases", "1"}, {"Usages", "0"}}) {
            bridge.startPage(page[0]);
            // The intent goes to the running MainActivity through newIntent rather than to a new
            // instance; idling lets the tab switch and the pager move happen.
            main.newIntent(shadowOf(device.get()).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idle();
            ViewPager pager = main.get().findViewById(R.id.viewPager);
            // ShootCases should land on pager page 1, Usages on page 0.
            assertEquals(page[0], Integer.parseInt(page[1]), pager.getCurrentItem());
            // Returning to tab 0 makes each page name start from the camera tab.
            showTab(tabs, 0);
        }
    }

    /**
     * FragmentTabHost applies tab changes through posted fragment work, so the main looper is
     * idled before anything is read.
     */
    private void showTab(FragmentTabHost tabs, int tab) {
        tabs.setCurrentTab(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void manualConnectionFromThePageRediscoversTheCameraWhereverItIsNow() throws Exception {
        open();
        bridge.connectFacility("aTLi_cam1", "pw1");
        // connectFacility starts WifiHintSetActivity for a result, carrying a DeviceBean with the
        // given password.
        Intent hint = shadowOf(device.get()).getNextStartedActivityForResult().intent;
        assertEquals(WifiHintSetActivity.class.getName(), hint.getComponent().getClassName());
        assertEquals("pw1", ((DeviceBean) hint.getParcelableExtra("devicBean")).getWifiPwd());

        int ssdp = camera.getSsdpPort();
        camera.stop();// the camera comes back at another address
        camera = new CameraStandIn("aTLi_cam1", "k1", folder.getRoot(), ssdp);
        // Returning from the hint with result code 0 makes the page search again. The wait lasts
        // until the saved presentation URL is the new camera's base URL, and the WebView is then
        // reloaded with that URL, with no language query.
        shadowOf(device.get()).receiveResult(hint, 0, null);
        TestSupport.waitFor(() -> camera.getBaseUrl().equals(saved().get(0).getPresentationURL()));
        assertEquals(camera.getBaseUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theFirmwareReachesTheCameraAndThePageHearsOfIt() throws Exception {
        File firmware = firmware();
        open();
        // The access token comes from the camera's page; success reaches the page as the script
        // call uploadDone(0).
        bridge.upFirmware(camera.getBaseUrl() + "upload?access_token=" + pageToken(), "firmware.bin");
        TestSupport.waitFor(() -> "javascript:uploadDone(0)".equals(shadowOf(webView).getLastLoadedUrl()));
        // The camera stores the upload in its folder under the given file name, so those bytes
        // must equal the file at "downPath".
        assertTrue(Arrays.equals(Files.readAllBytes(firmware.toPath()), Files.readAllBytes(new File(folder.getRoot(), "firmware.bin").toPath())));
    }

    @Test
    public void aFailedUploadShowsWhy() throws Exception {
        firmware();
        open();
        camera.stop();// the camera is gone
        // With the camera stopped the request cannot connect, so the failure path runs and no
        // token is needed.
        bridge.upFirmware(camera.getBaseUrl() + "upload", "firmware.bin");
        TestSupport.waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:uploadDone("));
        // The error dialog's first text carries the exception, and the page gets the message as a
        // string instead of 0.
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).contains("Exception"));
        // The pattern accepts one double-quoted argument whose characters are either plain or
        // backslash escapes, so any quotes in the message arrive escaped.
        assertTrue(shadowOf(webView).getLastLoadedUrl().matches("javascript:uploadDone\\(\"([^\"\\\\]|\\\\.)*\"\\)"));// a string
    }

    @Test
    public void anUploadTheCameraRefusesReachesThePageAsAFailure() throws Exception {
        firmware();
        open();
        bridge.upFirmware(camera.getBaseUrl() + "upload", "firmware.bin");// no token: the camera answers 401
        TestSupport.waitFor(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:uploadDone("));
        // A refused upload reaches the page as the string "HTTP 401", not as a number.
        assertEquals("javascript:uploadDone(\"HTTP 401\")", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theScreenStaysOnWhileThePageRunsALongOperation() throws Exception {
        open();
        bridge.updateStartTime("0");
        Thread.sleep(1500);// the operation goes on
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is read from the application's XwebView, which keeps the screen on for the
        // page.
        assertTrue(((MyApplication) app).getXwebView().getKeepScreenOn());
    }

    @Test
    public void aVideoIsSavedUnderItsNameAndTimeAndOnlyOnce() throws Exception {
        // The camera serves the files in its folder under /media/, as the video path below shows.
        Files.write(new File(folder.getRoot(), "VID_0001.mp4").toPath(), "video".getBytes(StandardCharsets.UTF_8));
        open();
        String video = "/media/VID_0001.mp4?access_token=" + pageToken();
        bridge.downloadVideo(video);
        File photo = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/photo");
        TestSupport.waitFor(() -> app.getString(R.string.DownloadCompleted).equals(ShadowToast.getTextOfLatestToast()));
        String[] names = photo.list();
        assertEquals(1, names.length);
        // The saved name is the original name, an underscore, twelve digits and ".mp4", for
        // example VID_0001.mp4_ followed by 12 digits and .mp4.
        assertTrue(names[0], names[0].matches("VID_0001\\.mp4_\\d{12}\\.mp4"));
        assertEquals("video", new String(Files.readAllBytes(new File(photo, names[0]).toPath()), StandardCharsets.UTF_8));
        // The saved file is also handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(photo, names[0]).getPath()));
        // A second download of the same video only shows TheVideoAlreadyExists, and the folder
        // still holds one file.
        bridge.downloadVideo(video);
        TestSupport.waitFor(() -> app.getString(R.string.TheVideoAlreadyExists).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, photo.list().length);
    }

    @Test
    public void thePageAndTheTabLookForTheCameraAgainWhenAsked() {
        open();
        // Each search fetches /description.xml once, so counts are taken relative to the number
        // after open.
        int searches = descriptions();
        bridge.reDiscover("");
        TestSupport.waitFor(() -> descriptions() == searches + 1);
        device.pause();// back in the camera tab, the page keeps running minimized
        // Resuming MainActivity makes the camera tab search once more; the notify names "LostConn"
        // and "Discovery" then each add one search.
        main.pause().resume();
        TestSupport.waitFor(() -> descriptions() == searches + 2);
        bridge.notify("LostConn");
        TestSupport.waitFor(() -> descriptions() == searches + 3);
        bridge.notify("Discovery");
        TestSupport.waitFor(() -> descriptions() == searches + 4);
    }

    @Test
    public void theTabKeepsWhatThePageSavedWhenThePageAsksForADiscovery() {
        open();
        device.pause();
        main.pause().resume();// the camera tab, the page minimized behind it
        // The tab's search must mark the camera online before the page saves anything.
        TestSupport.waitFor(() -> saved().get(0).isOnline());
        bridge.putValue("CurrentFirmware", "1.2.0");
        bridge.updatePwd("aTLi_cam1", "pw2", "k2");
        bridge.notify("Discovery");
        TestSupport.waitFor(() -> saved().get(0).isOnline());
        // Version, password and key saved by the page survive the discovery the page asked for.
        assertEquals(Arrays.asList("1.2.0", "pw2", "k2"),
                Arrays.asList(saved().get(0).getVersion(), saved().get(0).getWifiPwd(), saved().get(0).getWifiKey()));
    }

    @Test
    public void theListPageLeavesThePageNoListenerWhenItCloses() {
        open();
        int searches = descriptions();
        bridge.startPage("ResetPage");
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(device.get()).getNextStartedActivity()).setup();
        // DeviceListActivity searches once as it starts.
        TestSupport.waitFor(() -> descriptions() == searches + 1);
        list.pause().stop().destroy();
        bridge.notify("Discovery");// used to crash in the closed list
        main.pause().resume();// back in the camera tab, which listens again
        bridge.notify("Discovery");
        // Three more than the baseline: the list's search, the tab's on resume, and the last
        // notify.
        TestSupport.waitFor(() -> descriptions() == searches + 3);
    }

    @Test
    public void backGoesToThePreviousPageAndClosesAtTheFirst() {
        open();
        String setting = camera.getBaseUrl() + "setting.html";
        show(loaded, setting, camera.getBaseUrl() + "about.html");
        assertFalse(back());
        // Back from about.html loads setting.html itself rather than going back through the
        // WebView's history.
        assertEquals(setting, shadowOf(webView).getLastLoadedUrl());
        show(setting);
        assertFalse(back());
        assertEquals(1, shadowOf(webView).getGoBackInvocations());// from a settings page through the WebView's history
        show(loaded);
        // Back on the first page closes the activity.
        assertTrue(back());
    }

    /** What the WebView's renderer reports as it shows pages. */
    private void show(String... pages) {
        // The app's client follows pages through these callbacks, so each page is pushed into the
        // history and then reported as started and finished.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (String page : pages) {
            shadowOf(webView).pushEntryToHistory(page);
            client.onPageStarted(webView, page, null);
            client.onPageFinished(webView, page);
        }
    }

    /** The firmware file the update check downloaded (its path is "downPath"). */
    private File firmware() throws Exception {
        File firmware = new File(Environment.getExternalStorageDirectory(), "fw.bin");
        // The content only needs to be compared byte for byte with what the camera stores.
        Files.write(firmware.toPath(), new byte[]{1, 2, 3, 0, 13, 10, 45, 45});
        SPUtil.putString(app, "downPath", firmware.getPath(), "atli");
        return firmware;
    }

    /** Presses back on the camera page; true when that closed it. */
    private boolean back() {
        // The key event goes straight to onKeyDown; back() reports closing through isFinishing.
        device.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return device.get().isFinishing();
    }

    private int descriptions() {
        // The camera records each request path, so this counts only the description fetches.
        return (int) camera.requests.stream().filter("/description.xml"::equals).count();
    }

    /** The access token the camera's page hands to its controls. */
    private String pageToken() throws Exception {
        // Fetches the loaded page itself and returns its first access_token match; a page without
        // one fails the test.
        try (InputStream in = new URL(loaded).openStream()) {
            Matcher token = Pattern.compile("access_token=(\\w+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(token.find());
            return token.group(1);
        }
    }

    private List<DeviceBean> saved() {
        // The store is read anew on each call, so the result reflects every write made since.
        return new ListDataSave(app, "cameraList").getObjectList("javaBean", DeviceBean.class);
    }
}
