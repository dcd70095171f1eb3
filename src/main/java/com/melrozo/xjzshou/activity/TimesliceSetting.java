/*
 * Lets the user pick one of two orders, 0 or 1, marks the chosen one with a tick, and returns it
 * to the caller as the activity result code. The starting order comes from the "seq" extra and
 * defaults to 0. A button press updates the tick and starts a short timer whose tick callback
 * closes the screen with the chosen order.
 */
package com.melrozo.xjzshou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import com.melrozo.xjzshou.R;

public class TimesliceSetting extends BaseActivity {
    private int seq;

    private View tick0, tick1;
    private View btnOrder0, btnOrder1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seq = getIntent().getIntExtra("seq", 0);

        setContentView(R.layout.activity_timeslice_setting);
        tick0 = findViewById(R.id.tick0);
        tick1 = findViewById(R.id.tick1);

        btnOrder0 = findViewById(R.id.btnOrder0);
        btnOrder1 = findViewById(R.id.btnOrder1);




        setTick();
        btnOrder0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seq = 0;
                setTick();
                countDownTimerup.start();
            }
        });
        btnOrder1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seq = 1;
                setTick();
                countDownTimerup.start();
            }
        });

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myFinish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The system back key returns the current order too, as the title bar's back does: a
        // cancelled result would read as order 0.
        myFinish();
    }

    /**
     * A 100 ms timer with a 100 ms interval; closing happens in onTick, and onFinish does nothing.
     */
    CountDownTimer countDownTimerup = new CountDownTimer(100, 100) {

        @Override
        public void onTick(long l) {
            myFinish();
        }

        @Override
        public void onFinish() {

        }
    };


    /**
     * Any seq other than 1 shows tick0, including an unexpected value from the extra.
     */
    private void setTick(){
        tick0.setVisibility(View.GONE);
        tick1.setVisibility(View.GONE);

        if(seq == 1){
            tick1.setVisibility(View.VISIBLE);
        }else{
            tick0.setVisibility(View.VISIBLE);
        }
    }

    private void myFinish(){
        Intent it = new Intent();
        // The order is returned as the result code itself, with an empty Intent, so the caller
        // reads 0 or 1 from resultCode.
        setResult(seq,it);
        finish();
    }
}
