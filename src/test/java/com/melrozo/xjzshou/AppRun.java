/*
 * A walkthrough that reports rather than asserts. It points preferences at local servers and
 * launches the manifest's launcher activity. It follows each started intent by building the target
 * activity itself, and records every screen through report. Control moves by polling: the launcher
 * gets about five seconds to start the next screen, the main screen's tabs are switched by hand,
 * and the camera tab is waited on until its list reads Online. The screens counter, shared by
 * every report call, numbers the PNG files in the order the screens are reached.
 */
package com.melrozo.xjzshou;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valterix.bean.DeviceBean;
import com.valterix.tools.SPUtil;
import com.valterix.utils.ListDataSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import standin.CameraStandIn;
import standin.UpdateServerStandIn;

/**
 * The start of the app, as a user starts it: the manifest's launcher under Robolectric, with the stand-ins
 * (update server on target/run/update, a camera on target/run/camera, GreenMail for mail) on 127.0.0.1.
 * Prints what each screen it reaches shows and saves a PNG of it under target/screens.
 * Run: mvn test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class AppRun {

    // Incremented before use, so the first file is numbered 01.
    private int screens;

    @Test
    public void run() throws Exception {
        File run = new File("target/run");
        File updates = new File(run, "update");
        File camera = new File(run, "camera");
        // mkdirs() is true only when it creates the folder, so the empty placeholder files are
        // written on the first run only, and files put there later are kept.
        if (updates.mkdirs()) {// nothing newer than this build: put newer files here to see the update dialogs
            for (String name : new String[]{"app_1.0.0_1.apk", "firmware_1.0.0.bin", "course_cn_0.zip"}) {
                new FileOutputStream(new File(updates, name)).close();
            }
        }
        camera.mkdirs();
        UpdateServerStandIn updateServer = new UpdateServerStandIn(updates, 0);
        // The SSID matches the saved device below and starts with "aTLi", so
        // SNCheck.isShowTimeslice holds for this camera.
        CameraStandIn cameraStandIn = new CameraStandIn("aTLi_RUN", "runkey", camera, 0);
        ServerSetup smtp = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
        GreenMail mail = new GreenMail(smtp).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            TestSupport.setNativeLibraryDir();
            SPUtil.putString(app, "updateServer", updateServer.getBaseUrl(), "atli");
            SPUtil.putString(app, "discoveryTarget", cameraStandIn.getDiscoveryTarget(), "atli");
            SPUtil.putString(app, "smtpHost", "127.0.0.1", "atli");
            SPUtil.putString(app, "smtpPort", String.valueOf(mail.getSmtp().getPort()), "atli");
            DeviceBean saved = new DeviceBean();
            saved.setWifiSsid("aTLi_RUN");
            saved.setWifiKey("runkey");
            // Saved in the JSON layout ListDataSave uses, so the app starts with this camera
            // already known.
            new ListDataSave(app, "cameraList").setDataList("javaBean", Collections.singletonList(saved));
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity index = start(launch);
            Intent next = null;
            // Each round idles the main looper once and sleeps 50 ms so background work can
            // finish; 100 rounds give about 5 s.
            for (int i = 0; i < 100 && next == null; i++) {
                TestSupport.waitFor(() -> true);
                Thread.sleep(50);
                next = shadowOf(index).getNextStartedActivity();
            }
            // Returns without failing: the run only reports, so a dialog that waits for a tap ends
            // it with its screen saved.
            if (next == null) {// an update dialog, or an error, waits for the user
                report(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "IndexActivity dialog");
                return;
            }
            Activity main = start(next);
            FragmentTabHost tabs = main.findViewById(android.R.id.tabhost);
            // Tabs 1 to 3 are reported in turn; the camera tab, index 0, is left for last because
            // it has to wait on discovery.
            for (int tab = 1; tab < 4; tab++) {
                tabs.setCurrentTab(tab);
                report(main.getWindow().getDecorView(), "tab " + tab);
            }
            tabs.setCurrentTab(0);// the camera tab: once discovery finds the camera, its page opens on a tap
            TestSupport.waitFor(() -> main.findViewById(R.id.device_list) != null
                    && TestSupport.texts(main.findViewById(R.id.device_list)).contains("Online"));
            // Taps the first row, the camera that reads Online; the intent this starts is taken on
            // the next line.
            shadowOf((ListView) main.findViewById(R.id.device_list)).performItemClick(0);
            start(shadowOf(main).getNextStartedActivity());// the camera page (no renderer runs here: a blank picture)
        } finally {
            mail.stop();
            cameraStandIn.stop();
            updateServer.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) throws Exception {
        // The intent must name its component explicitly; the class is loaded from that name so any
        // launched screen can be built.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the decor view is laid
        // out before report draws it.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        report(activity.getWindow().getDecorView(), type.getSimpleName());
        return activity;
    }

    private void report(View decor, String name) throws Exception {
        // A condition that already holds makes waitFor idle the main looper once, running work
        // queued by setup.
        TestSupport.waitFor(() -> true);
        System.out.println("== " + name + ": " + String.join(" | ", TestSupport.texts(decor)));
        // For example, the third report, named "tab 2", is saved as 03-tab-2.png.
        File png = new File("target/screens", String.format("%02d-%s.png", ++screens, name.replace(' ', '-')));
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   " + png.getPath());
    }
}
