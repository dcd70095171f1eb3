/*
 * Shows a single toggle whose state is kept in the "atli" preference store under the key
 * "TestVersionCheck". The toggle starts from the stored value, false if none was saved, and every
 * change is written back at once.
 */
package com.melrozo.xjzshou.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.valterix.tools.SPUtil;
import com.melrozo.xjzshou.R;

public class UserSetting extends BaseActivity {
    private int seq;

    private View tick0, tick1;
    private View btnOrder1;
    private ToggleButton TestVersionCheck;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_setting);
        TestVersionCheck = (ToggleButton) findViewById(R.id.testVersionCheck);
        // The value is set before the change listener is attached, so loading it does not trigger
        // a write.
        TestVersionCheck.setChecked(SPUtil.getBoolean(this,"TestVersionCheck",false, "atli"));

        TestVersionCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SPUtil.putBoolean(UserSetting.this,"TestVersionCheck",b,"atli");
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
