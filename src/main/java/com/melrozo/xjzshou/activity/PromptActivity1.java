/*
 * Guide screen with two exits: back closes it with no result set, while confirm finishes it with
 * result code 555 and an empty intent for the caller to act on.
 */
package com.melrozo.xjzshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melrozo.xjzshou.R;

/**
 * Last guide page before scanning: its confirm returns 555, which PromptActivity1_2 passes on to
 * the camera list, which then opens the scanner.
 */
public class PromptActivity1 extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt1);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View confirmButton = findViewById(R.id.button_confirm);
        // The blue background is set in code, over whatever the layout gives the button.
        confirmButton.setBackgroundResource(R.drawable.button_bg_blue);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent carries no extras, so the caller can only go by the result code.
                setResult(555, new Intent());
                finish();
            }
        });
    }
}
