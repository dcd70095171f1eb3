/*
 * Hosts the saved-camera list as its own screen by putting one DevicePagerFragment into the
 * activity's content container.
 */
package com.melrozo.xjzshou.activity;

import android.os.Bundle;

import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.fragment.DevicePagerFragment;

/**
 * The saved cameras as a page of its own (the camera page's ResetPage): the camera tab's list.
 */
public class DeviceListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing one and a second add would stack another list on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.device_list_content, new DevicePagerFragment()).commit();
        }
    }
}
