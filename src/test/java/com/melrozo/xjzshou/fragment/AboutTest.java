/*
 * Opens MainActivity on tab 3 with storage and location granted, an update server that does not
 * answer, and two saved cameras in the "cameraList" preferences, then checks the about screen and
 * the intents its rows start. The chat button starts ChatWindowActivity with a group id that
 * depends on locale: "2" under zh-rCN and "1" otherwise. Building that activity from the intent
 * shows the app version, phone description and camera list carried along. tap clicks a view and
 * returns the next started intent, so each assertion sees only what that one click started.
 */
package com.melrozo.xjzshou.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;

import com.livechatinc.inappchat.ChatWindowActivity;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.TestSupport;
import com.melrozo.xjzshou.activity.Feedback;
import com.melrozo.xjzshou.activity.PrivacyActivity;
import com.melrozo.xjzshou.main.MainActivity;
import com.valterix.tools.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SPUtil.putString(app, "updateServer", "http://127.0.0.1:9", "atli");// nothing answers there
        // The JSON array is committed synchronously, so the saved cameras are on disk before
        // MainActivity is built.
        app.getSharedPreferences("cameraList", 0).edit().putString("javaBean",
                "[{\"wifiSsid\":\"aTLi-one\",\"version\":\"2.1.0\"},{\"wifiSsid\":\"aTLi-two\",\"version\":\"1.9.3\"}]").commit();
        main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", 3)).setup().get();
    }

    /**
     * Clicks the view and returns the intent that the click started.
     */
    private Intent tap(int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aboutShowsVersionsAndTheChatGetsGroupVersionPhoneAndCameras() {
        assertEquals("1.0.0", ((TextView) main.findViewById(R.id.appVersion)).getText().toString());
        // The firmware line shows the first saved camera's version, 2.1.0.
        assertEquals("2.1.0", ((TextView) main.findViewById(R.id.firmwareVersion)).getText().toString());

        Intent chat = tap(R.id.chatBtn);
        assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("2", chat.getStringExtra("KEY_GROUP_ID"));
        // Builds the ChatWindowActivity from the chat intent, so its shown text reflects only what
        // the intent carries.
        Activity standIn = Robolectric.buildActivity(ChatWindowActivity.class, chat).setup().get();
        String shown = String.join("\n", TestSupport.texts(standIn.getWindow().getDecorView()));
        assertTrue(shown, shown.contains("AppVersion: 1.0.0"));
        assertTrue(shown, shown.contains("Device: " + Build.BRAND + "," + Build.MODEL + ";Android" + Build.VERSION.RELEASE));
        // Cameras are listed as "(ssid:version)" in saved order and joined by commas.
        assertTrue(shown, shown.contains("Camera: (aTLi-one:2.1.0),(aTLi-two:1.9.3)"));
    }

    @Test
    public void chatGroupIsOneOutsideChineseAndTheRowsOpenPrivacyAndFeedback() {
        assertEquals("1", tap(R.id.chatBtn).getStringExtra("KEY_GROUP_ID"));
        assertEquals(PrivacyActivity.class.getName(), tap(R.id.privacy).getComponent().getClassName());
        assertEquals(Feedback.class.getName(), tap(R.id.feedback).getComponent().getClassName());
    }
}
