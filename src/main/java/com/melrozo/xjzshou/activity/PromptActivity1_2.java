/*
 * Shows a prompt screen that leads on to PromptActivity1 or to a help page, and closes itself when
 * PromptActivity1 reports result code 555.
 */
package com.melrozo.xjzshou.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valterix.log.L;
import com.melrozo.xjzshou.R;

public class PromptActivity1_2 extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prompt1_2);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View confirmButton = findViewById(R.id.button_confirm);
        // The confirm button is enabled and given the blue background here, so it is always usable
        // on this screen.
        confirmButton.setEnabled(true);
        confirmButton.setBackgroundResource(R.drawable.button_bg_blue);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(oThis,PromptActivity1.class);
                // Request code 0 is not checked in onActivityResult; only the result code decides
                // what happens.
                startActivityForResult(intent,0);
            }
        });

        TextView textView = (TextView) findViewById(R.id.notfind_manual_text);
        // setFlags replaces every paint flag with the underline alone, which is why anti-aliasing
        // is switched back on in the next line.
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG ); //下划线
        textView.getPaint().setAntiAlias(true);//抗锯齿

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(oThis,HelpActivity.class);
                // HelpActivity receives a relative page path in the "url" extra.
                intent.putExtra("url","CannotfindQR/index.html");
                oThis.startActivity(intent);

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent it){
        Log.v("回调","回调回来哦！"+resultCode);
        // 555 is passed on unchanged to this screen's own caller before it closes, so that caller
        // sees the same code; any other result leaves this screen open.
        if(resultCode==555) {
            setResult(resultCode,new Intent());
            finish();
        }


    }

    @Override
    protected void onStart(){
        super.onStart();

    }


    @Override
    protected void onStop(){
        super.onStop();
        L.v("!!!=onStop");
    }

}
