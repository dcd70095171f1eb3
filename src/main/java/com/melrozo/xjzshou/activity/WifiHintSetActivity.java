/*
 * Shows the camera's Wi-Fi name and password from the intent's DeviceBean, with a button that
 * opens the system Wi-Fi settings so the user can join the network by hand. The screen sets no
 * result, so the caller only sees it finish.
 */
package com.melrozo.xjzshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.valterix.bean.DeviceBean;
import com.melrozo.xjzshou.R;

/**
 * Manual connection: shows the camera's Wi-Fi name and password (from "devicBean") and opens the
 * phone's Wi-Fi settings. Back returns to the caller, which looks for the camera again.
 */
public class WifiHintSetActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_hint_set);
        // The bean must be present in the extras, because its getters are called right away.
        DeviceBean deviceBean = getIntent().getParcelableExtra("devicBean");
        ((TextView) findViewById(R.id.wifi_hint_ssid)).setText(deviceBean.getWifiSsid());
        ((TextView) findViewById(R.id.wifi_hint_pwd)).setText(deviceBean.getWifiPwd());
        findViewById(R.id.wifi_hint_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings open as a separate screen above this one, so leaving them comes
                // back here rather than to the caller.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
