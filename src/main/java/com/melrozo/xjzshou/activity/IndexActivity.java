/*
 * Logs the phone model and manufacturer and every camera saved under the "cameraList" store and
 * "javaBean" key, the same data Feedback reads. After logging, the activity places a new
 * IndexFragment in the fragment_content container.
 */
package com.melrozo.xjzshou.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.valterix.bean.DeviceBean;
import com.valterix.log.L;
import com.valterix.utils.ListDataSave;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.fragment.IndexFragment;

import java.util.ArrayList;

public class IndexActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.v("[inpage:"+Thread.currentThread().getStackTrace()[2].getFileName()+","+Thread.currentThread().getStackTrace()[2].getLineNumber()+"]");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        String brand = Build.MANUFACTURER;
        L.v("手机型号="+ Build.MODEL);
        L.v("手机厂商="+brand);
        ListDataSave listData = new ListDataSave(IndexActivity.this,"cameraList");
        ArrayList<DeviceBean> mDatas = (ArrayList<DeviceBean>) listData.getObjectList("javaBean",DeviceBean.class);
        L.v("列表设备保存的json：***");
        L.v("列表设备个数："+mDatas.size());
        for(int i=0;i<mDatas.size();i++){
            DeviceBean deviceBean = mDatas.get(i);
            // Null entries in the stored list are skipped when logging.
            if(deviceBean!=null) L.v("列表设备="+deviceBean.getWifiSsid()+"___***");
        }
        //填充碎片
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace swaps out any fragment already in the container.
        ft.replace(R.id.fragment_content,new IndexFragment());
        ft.commit();
    }


}
