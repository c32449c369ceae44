/*
 * Shows the battery picked on the status screen: a picture and name for its pack type, and an
 * estimated remaining run time. The battery is chosen by the static index
 * AccuStatusActivity.m_accu_touched, so this screen shows whichever tile was last tapped there, or
 * index 0 if none was. A bottom bar and a touch layer send their events as messages to msgHandler,
 * which redraws on MSG_UPDATE_VIEW and closes the screen on bar touches. While the screen is in
 * the foreground, MainActivity.m_activity_visible points at it.
 */
package com.zallerex.heatappdemo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AccuDetailActivity extends Activity {

    public TouchView m_touch_view = null;
    public static AccuDetailActivity m_dlg_main = null;
    public static msgHandler m_handler = null;
    public BarView m_bar_view_bottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an exception,
        // so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_accu_detail);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        // Stored statically so AccuStatusActivity can forward MSG_UPDATE_VIEW here. onDestroy sets
        // it back to null.
        m_handler = new msgHandler();

        RelativeLayout MainLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_AccuDetails);
        m_bar_view_bottom = new BarView(this, MainActivity.BAR_TYP_ACCU, MainActivity.BAR_POS_BOTTOM);
        MainLayout.addView(m_bar_view_bottom);


        // The TouchView gets this screen's handler, so its touches arrive as messages in
        // msgHandler; added after the bar, it lies on top of it in the RelativeLayout.
        m_touch_view=new TouchView(this, m_handler);
        MainLayout.addView(m_touch_view);

    }      // onCreate



    // ------------------------------------------------------------------------------------
    public void finishOk( int msg_val)
    // ------------------------------------------------------------------------------------
    {
        // setResult must come before finish so the value reaches the caller's onActivityResult as
        // its result code.
        setResult(msg_val);
        finish();
    }   // finishOk



    // ------------------------------------------------------------------------------------
    public class msgHandler extends Handler
    // ------------------------------------------------------------------------------------
    {
        /**
         * Each code is tested by its own if, not else-if, so one message is checked against every
         * branch; codes with empty branches or no branch do nothing.
         */
        @Override
        public void handleMessage(Message msg) {
            // view draw has priority
            if(msg.what==MainActivity.MSG_UPDATE_VIEW) { updateView(); }
            if(msg.what==MainActivity.MSG_TOUCH_XY)  {}
            // The bar messages close the screen and return their own number, 1..3, as the result
            // code.
            if(msg.what==MainActivity.MSG_TOUCH_BAR_LEFT) finishOk(msg.what);
            if(msg.what==MainActivity.MSG_TOUCH_BAR_MID) finishOk(msg.what);
            if(msg.what==MainActivity.MSG_TOUCH_BAR_RIGHT) finishOk(msg.what);
            if(msg.what==MainActivity.MSG_TOUCH_TOP_LEFT)   {}
            if(msg.what==MainActivity.MSG_TOUCH_TOP_RIGHT) {}
            if(msg.what==MainActivity.MSG_TOUCH_BAR_LEFT) { }
        }
    }   // message_Handler


// ------------------------------------------------------------------------------------
    public void updateView()
    // ------------------------------------------------------------------------------------
    {
        ImageView iv_accu=(ImageView)findViewById(R.id.imageView_Accu);
        TextView  tv_accu=(TextView) findViewById(R.id.textView_Accu);

        // The pack type comes from a substring of the stored device name. "LB" is tested before
        // "LC", so a name holding both shows the 1200 pack, and every other name falls to the
        // insole picture.
        if (SettingsActivity.m_accu_dev_name[AccuStatusActivity.m_accu_touched].contains("LB") ) {
            iv_accu.setBackgroundResource(R.drawable.rcb_1200);
            tv_accu.setText("Lithium pack 1200");
        } else if (SettingsActivity.m_accu_dev_name[AccuStatusActivity.m_accu_touched].contains("LC") ) {
            iv_accu.setBackgroundResource(R.drawable.rcb_1800);
            tv_accu.setText("Lithium pack 1800");
        } else {
            iv_accu.setBackgroundResource(R.drawable.rcb_1200insole);
            tv_accu.setText("Lithium pack 1200 insole");
        }

        // get remaining time
        float time=AccuStatusActivity.getCapacityTime(AccuStatusActivity.m_accu_touched);
        // Stays "---min" when getCapacityTime returns -1 for no reading or 0 for an empty battery,
        // since only positive times are formatted.
        String s_time="---min";
        if(time>0) {
            // Times over 60 are cut to whole minutes and split, e.g. 150.7 -> 150 -> "2h 30min";
            // exactly 60 is not over, so it shows "60.0min", and 45.5 shows "45.5min".
            // String.format uses the default locale, so the decimal mark may be a comma.
            if(time>60) {
                s_time= String.format("%d",(int)(time)/60) + "h ";
                s_time+=String.format("%d",(int)time%60) + "min";
            }
            else { s_time=String.format("%.1f",time)+"min";  }
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.TextView_Time);
        tv.setText(s_time);

    }   // updateView





    // ------------------------------------------------------------------------------------
    @Override
    protected void onResume() {      // App sichtbar
        // ------------------------------------------------------------------------------------
        MainActivity.m_activity_visible=this;
        // MainActivity.m_activity_visible points at this screen from here until onPause sets it
        // back to null.
        super.onResume();
        // Refreshes on every return to the screen, not only on MSG_UPDATE_VIEW.
        updateView();
    }   // onResume


    // ------------------------------------------------------------------------------------
    @Override
    protected void onPause() {      // App nicht mehr im Vordergrund
        // ------------------------------------------------------------------------------------
        MainActivity.m_activity_visible=null;
        super.onPause();
    }   // onPause


    // ------------------------------------------------------------------------------------
    @Override
    protected void onStop() {       // App unsichtbar
    // ------------------------------------------------------------------------------------
        super.onStop();
    }   // onStop


    // ------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {    // GUI killed
    // ------------------------------------------------------------------------------------
        m_handler = null;
        super.onDestroy();
    }   // onDestroy



}
