/*
 * Robolectric tests of IndexActivity, the first screen. They cover the privacy dialog's agree and
 * cancel buttons, what agreeing writes to external storage and preferences, and that saved camera
 * credentials never reach the log.
 */
package com.melrozo.xjzshou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.melrozo.xjzshou.activity.IndexActivity;
import com.melrozo.xjzshou.main.MainActivity;
import com.valterix.tools.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    @Config(qualifiers = "zh-rCN")
    public void firstStartShowsPrivacyUnpacksTutorialAndOpensMain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A closed port on this machine, so the update check gets no reply.
        SPUtil.putString(app, "updateServer", "http://127.0.0.1:9", "atli");// nothing answers there
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();

        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        // Agreeing is the step that leads to the tutorial files checked below.
        privacy.findViewById(R.id.agree).performClick();

        File html = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/html");
        assertTrue(new File(html, "list.json").isFile());
        assertTrue(new File(html, "v16").exists());
        // MainActivity has to be started from IndexActivity, which must also be finishing by then.
        Intent main = TestSupport.waitForStarted(index);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(index.isFinishing());
        // The default here is true, so the assert passes only if the flag was written as false,
        // not merely left unset.
        assertFalse(SPUtil.getBoolean(app, "firstStart", true, "atli"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void refusingThePrivacyPolicyClosesTheApp() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(index.isFinishing());
    }

    @Test
    public void savedCamerasPasswordsStayOutOfTheLog() {
        // commit() writes synchronously, so the saved list is in place before IndexActivity reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("cameraList", 0).edit().putString("javaBean",
                "[{\"wifiSsid\":\"aTLi-one\",\"wifiPwd\":\"pwd-123\",\"wifiKey\":\"key-456\"}]").commit();
        Robolectric.buildActivity(IndexActivity.class).setup();
        // Checks every log line Robolectric captured during start-up, not only the app's own tags,
        // for either credential value.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("pwd-123") || l.msg.contains("key-456")));
    }
}
