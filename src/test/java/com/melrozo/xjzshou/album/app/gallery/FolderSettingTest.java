/*
 * Opens Folder on a type 3 AlbumFile of 400 frames, checks its count line, then follows its sample
 * button into FolderSetting and reads every offered step row with its tick state. Choosing a row
 * makes FolderSetting return result code 200, and Folder updates its count from it. Leaving
 * FolderSetting with back returns a result that leaves the count unchanged. Each result is handed
 * to Folder with the same intent Folder started, so the two activities meet only through that
 * intent and its result code.
 */
package com.melrozo.xjzshou.album.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.TestSupport;
import com.melrozo.xjzshou.album.AlbumFile;
import com.valterix.bean.DeviceBean;
import com.valterix.bean.TokenBean;
import com.valterix.net.DeviceHTTPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Folder's step for a frame count, and the steps FolderSetting offers with the frames each shows. */
@RunWith(RobolectricTestRunner.class)
public class FolderSettingTest {

    @Test
    @Config(qualifiers = "h900dp")
    public void fourHundredFramesShowEvery25thAndOfferSevenSteps() {
        DeviceBean camera = new DeviceBean();
        camera.setWifiSsid("aTLi-1");
        camera.setPresentationURL("http://127.0.0.1:9/");// nothing answers: the thumbnails stay empty
        // An empty TokenBean is registered under the camera's SSID in the static map before Folder
        // starts.
        DeviceHTTPUtil.tokenBeanHashMap.put("aTLi-1", new TokenBean());
        AlbumFile frames = new AlbumFile();
        frames.setmID("TLS_0001");
        frames.setMediaType(3);
        frames.setTimelapse_end_index(400);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Folder.class).putExtra("devicBean", camera).putExtra("folderFile", frames);
        Folder folder = Robolectric.buildActivity(Folder.class, intent).setup().get();
        TextView count = folder.findViewById(R.id.num_text);
        // 400 frames at every 25th gives 400 / 25 = 16 shown.
        assertEquals("Total 400 photos, showing 16 of them", count.getText().toString());

        folder.findViewById(R.id.btn_sample).performClick();
        Intent steps = shadowOf(folder).getNextStartedActivity();
        FolderSetting setting = Robolectric.buildActivity(FolderSetting.class, steps).setup().visible().get();
        ViewGroup rows = setting.findViewById(R.id.id_recyclerview_horizontal);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each row is flattened to its texts joined by spaces, plus " ticked" when its tick
            // view is visible.
            shown.add(String.join(" ", TestSupport.texts(row)) + (row.findViewById(R.id.tick).getVisibility() == View.VISIBLE ? " ticked" : ""));
        }
        // Each count is 400 divided by the step: 400/2 = 200, /5 = 80, /10 = 40, /25 = 16, /100 =
        // 4, /200 = 2. The ticked row is the 1/25 step, which matches Folder's current 16.
        assertEquals(Arrays.asList("Select all Can show 400 photos", "Show 1/2 of the frames Can show 200 photos",
                "Show 1/5 of the frames Can show 80 photos", "Show 1/10 of the frames Can show 40 photos",
                "Show 1/25 of the frames Can show 16 photos ticked", "Show 1/100 of the frames Can show 4 photos",
                "Show 1/200 of the frames Can show 2 photos"), shown);

        // Row 6 is the 1/200 step, so Folder should drop to 400 / 200 = 2 shown.
        rows.getChildAt(6).performClick();
        assertEquals(200, shadowOf(setting).getResultCode());
        // receiveResult feeds FolderSetting's result code into Folder's onActivityResult for the
        // started intent.
        shadowOf(folder).receiveResult(steps, 200, null);
        assertEquals("Total 400 photos, showing 2 of them", count.getText().toString());

        folder.findViewById(R.id.btn_sample).performClick();
        steps = shadowOf(folder).getNextStartedActivity();
        setting = Robolectric.buildActivity(FolderSetting.class, steps).setup().get();
        setting.onBackPressed();// the system back key keeps the step
        // The back-key result is still delivered, and the count must stay at the 2 chosen before.
        shadowOf(folder).receiveResult(steps, shadowOf(setting).getResultCode(), null);
        assertEquals("Total 400 photos, showing 2 of them", count.getText().toString());
    }
}
