/*
 * Shows a full-screen black splash layout, then after one second opens MainActivity and finishes
 * itself, so the splash is not left on the back stack. m_timer_start is kept so onDestroy can
 * cancel the countdown if the activity is destroyed first, and onResume and onPause register the
 * screen in MainActivity.m_activity_visible.
 */
package com.zallerex.heatappdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;

public class StartActivity extends Activity {

    public StartActivity m_dlg_main;
    public CountDownTimer m_timer_start;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept because inside the anonymous CountDownTimer below, this refers to the timer, and
        // the Intent needs the activity as its context.
        m_dlg_main= this;
        // Both window settings come before setContentView, which the platform requires for
        // requestWindowFeature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        // Splash screen: switch to the main activity after one second
        m_timer_start = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Intent intent_call_scan = new Intent(m_dlg_main, MainActivity.class);
                startActivity(intent_call_scan);
                finish();
            }
        }.start();
    }

    @Override
    protected void onResume() {
        // This is set in onResume and cleared in onPause, so MainActivity.m_activity_visible points
        // at this screen only while it is in front.
        MainActivity.m_activity_visible = this;
        super.onResume();
    }
    @Override
    protected void onPause() {
        MainActivity.m_activity_visible = null;
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        m_timer_start.cancel();
        super.onDestroy();
    }

}
