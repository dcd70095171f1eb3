/*
 * Saves two DeviceBeans through ListDataSave and reads them back through a second store of the
 * same name, checking that the plain fields, the online flag and the nested TokenBean survive.
 */
package com.valterix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.valterix.bean.DeviceBean;
import com.valterix.bean.TokenBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListDataSaveTest {

    @Test
    public void savedCamerasComeBackWithTheirFields() {
        ListDataSave store = new ListDataSave(RuntimeEnvironment.getApplication(), "cameraList");
        // Robolectric gives each test fresh preferences, so nothing is stored yet and the list
        // must be empty rather than null.
        assertTrue(store.getObjectList("javaBean", DeviceBean.class).isEmpty());
        DeviceBean camera = new DeviceBean();
        camera.setWifiSsid("aTLi_1");
        camera.setWifiKey("key");
        camera.setOnline(true);
        camera.setTokenBean(new Gson().fromJson("{\"access_token\":\"t1\"}", TokenBean.class));
        List<DeviceBean> list = new ArrayList<>();
        list.add(camera);
        // A bean with no fields set is kept too, so two entries come back.
        list.add(new DeviceBean());
        store.setDataList("javaBean", list);

        // A new instance reads the list, so the values cannot come from fields of the first
        // object.
        List<DeviceBean> read = new ListDataSave(RuntimeEnvironment.getApplication(), "cameraList").getObjectList("javaBean", DeviceBean.class);
        assertEquals(2, read.size());
        assertEquals("aTLi_1", read.get(0).getWifiSsid());
        assertEquals("key", read.get(0).getWifiKey());
        assertTrue(read.get(0).isOnline());
        assertEquals("t1", read.get(0).getTokenBean().getAccess_token());
    }
}
