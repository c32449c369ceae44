/*
 * Shows a tile for each of four batteries, indices 0 to 3, and lets the user pick one for the
 * detail screen. Each tile's picture and percentage come from setLevel, which reads shared static
 * arrays in MainActivity and SettingsActivity and uses getCapacityStufe to choose a fill step;
 * getCapacityTime turns a battery's percentage into minutes for AccuDetailActivity. Tapping a tile
 * stores its index in the static m_accu_touched and finishes with result 10. msgHandler redraws on
 * MSG_UPDATE_VIEW and passes that message on to the detail screen's handler while it exists.
 */
package com.zallerex.heatappdemo;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AccuStatusActivity extends Activity {

    public TouchView m_touch_view = null;
    public BarView m_bar_view_bottom = null;
    /**
     * Set to the newest instance in onCreate and not cleared in onDestroy.
     */
    public static AccuStatusActivity m_dlg_main = null;
    /**
     * Set in onCreate and cleared in onDestroy, so anything posting to it must first check for
     * null.
     */
    public static msgHandler m_handler = null;
    /**
     * Index 0 to 3 of the last tapped tile, 0 until a tile is tapped; AccuDetailActivity reads it
     * as the battery to show.
     */
    public static int m_accu_touched=0;

    // ------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    // ------------------------------------------------------------------------------------
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_accu_status);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        m_dlg_main=this;

        m_handler = new msgHandler();

        RelativeLayout MainLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_AkkuStatus);
        m_bar_view_bottom = new BarView(this, MainActivity.BAR_TYP_ACCU, MainActivity.BAR_POS_BOTTOM);
        MainLayout.addView(m_bar_view_bottom);
        // Added after the bar, so the touch layer lies on top of it; its touches reach msgHandler
        // as messages.
        m_touch_view=new TouchView(this, m_handler);
        MainLayout.addView(m_touch_view);

        ImageView iv;
        // The four tiles map to indices 0 (lt), 1 (rt), 2 (lb) and 3 (rb), the same order
        // updateView uses.
        iv= (ImageView)findViewById(R.id.imageView_Batterie_lt);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               m_accu_touched=0;
               // The index is stored before finishing so it is already set when the caller reacts
               // to result 10.
               finishOk(10);
            };
        });

        iv= (ImageView)findViewById(R.id.imageView_Batterie_rt);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_accu_touched=1;
                finishOk(10);
            };
        });

        iv= (ImageView)findViewById(R.id.imageView_Batterie_lb);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_accu_touched=2;
                finishOk(10);
            };
        });

        iv= (ImageView)findViewById(R.id.imageView_Batterie_rb);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_accu_touched=3;
                finishOk(10);
            };
        });

        // First draw on creation; onResume draws again each time the screen comes back.
        updateView();
    }   // onCreate


    // ------------------------------------------------------------------------------------
    public class msgHandler extends Handler
    // ------------------------------------------------------------------------------------
    {
        @Override
        public void handleMessage(Message msg) {
            // own Activity
            if(msg.what==MainActivity.MSG_UPDATE_VIEW) {
                updateView();
                // MSG_UPDATE_VIEW is passed on to the detail screen only while its handler exists.
                // Message.obtain sets that handler as target and the code as what.
                if(AccuDetailActivity.m_handler!=null)
                    AccuDetailActivity.m_handler.sendMessage(Message.obtain(AccuDetailActivity.m_handler, MainActivity.MSG_UPDATE_VIEW));
            }
            if(msg.what==MainActivity.MSG_TOUCH_XY)     { }
            // The left bar closes with its own message code as the result, through finishOk.
            if(msg.what==MainActivity.MSG_TOUCH_BAR_LEFT) finishOk(msg.what);
            // Unlike the left bar, the middle bar and top left finish without setting a result
            // code. The caller gets the last result set, by default RESULT_CANCELED.
            if(msg.what==MainActivity.MSG_TOUCH_BAR_MID || msg.what==MainActivity.MSG_TOUCH_TOP_LEFT) finish();
            if(msg.what==MainActivity.MSG_TOUCH_BAR_RIGHT)   {}
            if(msg.what==MainActivity.MSG_TOUCH_TOP_LEFT) finish();
            if(msg.what==MainActivity.MSG_TOUCH_TOP_RIGHT) {}
        }
    }   // message_Handler


    // ------------------------------------------------------------------------------------
    @Override
    protected void onResume() {      // App sichtbar
    // ------------------------------------------------------------------------------------
        MainActivity.m_activity_visible=this;
        // MainActivity.m_activity_visible points at this screen from here until onPause sets it
        // back to null.
        super.onResume();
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


    // ------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int request_code, int msg_val, Intent data) {
    // ------------------------------------------------------------------------------------
        super.onActivityResult(request_code, msg_val, data);
    }   // onActivityResult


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
    public void updateView()
    // ------------------------------------------------------------------------------------
    {
        // All four tiles are drawn in their normal colours, gray being false.
        setLevel(this, R.id.imageView_Batterie_lt, R.id.textView_Stufe_lt, 0, false);
        setLevel(this, R.id.imageView_Batterie_rt, R.id.textView_Stufe_rt, 1, false);
        setLevel(this, R.id.imageView_Batterie_lb, R.id.textView_Stufe_lb, 2, false);
        setLevel(this, R.id.imageView_Batterie_rb, R.id.textView_Stufe_rb, 3, false);
    }   // updateView



    // ------------------------------------------------------------------------------------
    public static void setLevel(Activity a, int id_iv, int id_tv, int num_accu, boolean gray) {
                // ------------------------------------------------------------------------------------
        int accu_color =0;                                                      // 0=>rot, 1=>gruen, 2=>grau, 3=> blink

        // -1 means no address is set, 99 offline, 1 to 6 the fill step.
        int level_step=getCapacityStufe(num_accu);

        TextView tv = (TextView) a.findViewById(id_tv);
        ImageView iv = ((ImageView) a.findViewById(id_iv));

        if(tv!=null) {
            // Step -1 hides both views and returns early, so no picture is set for an unconfigured
            // battery.
            if (level_step < 0) { tv.setVisibility(View.INVISIBLE); iv.setVisibility(View.INVISIBLE); return; }   // battery OFF
            else {
                tv.setVisibility(View.VISIBLE);
                iv.setVisibility(View.VISIBLE);
                // A negative percentage shows "--%" while the tile stays visible; with an address
                // set, getCapacityStufe then returns 99, so the picture is the offline cross.
                if(MainActivity.m_in_prozent[num_accu]<0)
                    tv.setText("--%");                // battery offline
                else {
                    // An integer percentage, e.g. 57 -> "57%".
                    String s = String.format("%d",MainActivity.m_in_prozent[num_accu]) + "%";    // battery online
                    tv.setText(s);
                }
            }
        }

        if(iv!=null) {
            // Mode 1 gives green when current is above 0, otherwise grey; mode 2 gives red.
            if (MainActivity.m_in_accu_mode[num_accu] == 1) {
                if (MainActivity.m_in_current[num_accu] > 0) accu_color = 1;       // discharge gruen
                else accu_color = 2;                                               // grau
            }
            if (MainActivity.m_in_accu_mode[num_accu] == 2) {
                accu_color = 0;
                // Example: mode 2 at 75% gives 3 (charging picture) while m_accu_blink_flag is
                // nonzero and red step 4 while it is 0, so if that flag changes between redraws
                // the tile changes with it. At 90% or more it always stays red.
                if (MainActivity.m_in_prozent[num_accu] < 90) {
                    if (MainActivity.m_accu_blink_flag!=0) accu_color = 3;          // blinken wenn laden unter 90%
                }
            }

        // Each colour has a normal and a dark set chosen by gray; steps 0 to 6 and 99 each map to
        // a picture and any other step to akku_0. Step 1 uses a red picture in every colour.
        switch(accu_color) {                                                // accu_color 0=>rot, 1=>gruen, 2=>grau, 3=> blink

            case 1:         // CHG gruen=>charger connected

                if(!gray) {
                    switch(level_step) {
                        case 0: iv.setBackgroundResource(R.drawable.akku_0); break;             // keine Anzeige (min)
                        case 1: iv.setBackgroundResource(R.drawable.akku_1_red); break;         // rot 0-17
                        case 2: iv.setBackgroundResource(R.drawable.akku_2_green); break;       // gruen 17-33
                        case 3: iv.setBackgroundResource(R.drawable.akku_3_green); break;       // gruen 33-50
                        case 4: iv.setBackgroundResource(R.drawable.akku_4_green); break;       // gruen 50-67
                        case 5: iv.setBackgroundResource(R.drawable.akku_5_green); break;       // gruen 67-83
                        case 6: iv.setBackgroundResource(R.drawable.akku_6_green); break;       // gruen 83-100
                        case 99: iv.setBackgroundResource(R.drawable.akku_0_offline); break;    // cross offline
                        default: iv.setBackgroundResource(R.drawable.akku_0); break;            // battery off
                    }
                }
                else {
                    switch(level_step) {
                        case 0: iv.setBackgroundResource(R.drawable.akku_0); break;             // keine Anzeige (min)
                        case 1: iv.setBackgroundResource(R.drawable.akku_1_red_dark); break;    // rot 0-17
                        case 2: iv.setBackgroundResource(R.drawable.akku_2_green_dark); break;  // gruen dunkel 17-33
                        case 3: iv.setBackgroundResource(R.drawable.akku_3_green_dark); break;  // gruen dunkel 33-50
                        case 4: iv.setBackgroundResource(R.drawable.akku_4_green_dark); break;  // gruen dunkel 50-67
                        case 5: iv.setBackgroundResource(R.drawable.akku_5_green_dark); break;  // gruen dunkel 67-83
                        case 6: iv.setBackgroundResource(R.drawable.akku_6_green_dark); break;  // gruen dunkel 83-100
                        case 99: iv.setBackgroundResource(R.drawable.akku_0_offline); break;    // cross offline
                        default: iv.setBackgroundResource(R.drawable.akku_0); break;            // battery off
                    }
                }

                break;
            case 2:         // CHG grau

                if(!gray) {
                    switch(level_step) {
                            case 0: iv.setBackgroundResource(R.drawable.akku_0); break;             // keine Anzeige (min)
                            case 1: iv.setBackgroundResource(R.drawable.akku_1_red); break;         // rot 0-17
                            case 2: iv.setBackgroundResource(R.drawable.akku_2_grey); break;        // grau 17-33
                            case 3: iv.setBackgroundResource(R.drawable.akku_3_grey); break;        // grau 33-50
                            case 4: iv.setBackgroundResource(R.drawable.akku_4_grey); break;        // grau 50-67
                            case 5: iv.setBackgroundResource(R.drawable.akku_5_grey); break;        // grau 67-83
                            case 6: iv.setBackgroundResource(R.drawable.akku_6_grey); break;        // grau 83-100
                            case 99: iv.setBackgroundResource(R.drawable.akku_0_offline); break;    // cross offline
                            default: iv.setBackgroundResource(R.drawable.akku_0); break;            // battery off
                    }
                }
                else {
                    switch(level_step) {
                            case 0: iv.setBackgroundResource(R.drawable.akku_0); break;             // keine Anzeige (min)
                            case 1: iv.setBackgroundResource(R.drawable.akku_1_red_dark); break;    // rot 0-17
                            case 2: iv.setBackgroundResource(R.drawable.akku_2_grey_dark); break;   // grau 17-33
                            case 3: iv.setBackgroundResource(R.drawable.akku_3_grey_dark); break;   // grau 33-50
                            case 4: iv.setBackgroundResource(R.drawable.akku_4_grey_dark); break;   // grau 50-67
                            case 5: iv.setBackgroundResource(R.drawable.akku_5_grey_dark); break;   // grau 67-83
                            case 6: iv.setBackgroundResource(R.drawable.akku_6_grey_dark); break;   // grau 83-100
                            case 99: iv.setBackgroundResource(R.drawable.akku_0_offline); break;    // cross offline
                            default: iv.setBackgroundResource(R.drawable.akku_0); break;            // battery off
                    }
                }
                break;

            case 3:         // CHG blinken
                // The charging picture ignores both gray and the fill step.
                iv.setBackgroundResource(R.drawable.akku_0_laden);
                break;

            case 0:         // loading 0-100%, dargestellt in rot
                if(!gray) {
                    switch(level_step) {
                        case 0: iv.setBackgroundResource(R.drawable.akku_0); break;             // keine Anzeige (min)
                        case 1: iv.setBackgroundResource(R.drawable.akku_1_red); break;         // rot 0-17
                        case 2: iv.setBackgroundResource(R.drawable.akku_2_red); break;         // rot 17-33
                        case 3: iv.setBackgroundResource(R.drawable.akku_3_red); break;         // rot 33-50
                        case 4: iv.setBackgroundResource(R.drawable.akku_4_red); break;         // rot 50-67
                        case 5: iv.setBackgroundResource(R.drawable.akku_5_red); break;         // rot 67-83
                        case 6: iv.setBackgroundResource(R.drawable.akku_6_red); break;         // rot 83-100
                        case 99: iv.setBackgroundResource(R.drawable.akku_0_offline); break;    // cross offline
                        default: iv.setBackgroundResource(R.drawable.akku_0); break;            // battery off
                    }
                }
                else {
                    switch(level_step) {
                        case 0: iv.setBackgroundResource(R.drawable.akku_0); break;             // keine Anzeige (min)
                        case 1: iv.setBackgroundResource(R.drawable.akku_1_red_dark); break;    // rot 0-17
                        case 2: iv.setBackgroundResource(R.drawable.akku_2_red_dark); break;    // rot dunkel 17-33
                        case 3: iv.setBackgroundResource(R.drawable.akku_3_red_dark); break;    // rot dunkel 33-50
                        case 4: iv.setBackgroundResource(R.drawable.akku_4_red_dark); break;    // rot dunkel 50-67
                        case 5: iv.setBackgroundResource(R.drawable.akku_5_red_dark); break;    // rot dunkel 67-83
                        case 6: iv.setBackgroundResource(R.drawable.akku_6_red_dark); break;    // rot dunkel 83-100
                        case 99: iv.setBackgroundResource(R.drawable.akku_0_offline); break;    // cross offline
                        default: iv.setBackgroundResource(R.drawable.akku_0); break;            // battery off
                    }
                }
                break;

            default:
                break;
        }
        }
    }   // setLevel



    // --------------------------------------------------------------------------------------
    public static int  getCapacityStufe(int num_accu)        // -1 => off, 1..6 => capacity step, 99 => offline
    // --------------------------------------------------------------------------------------
    {

        // num_accu must be a valid index for both arrays. An empty address means no battery is
        // configured, and the method returns -1 before any reading is looked at.
        if(SettingsActivity.m_accu_dev_addr[num_accu].length()==0)
            return -1;                                                                  // batterie addr not set =>OFF
        else {
            // A fill step is given only while the connection state is not STATE_DISCONNECTED and a
            // reading of 0 or more exists; otherwise the result is 99, offline.
            if( (MainActivity.m_connected[num_accu]!=BluetoothGatt.STATE_DISCONNECTED && MainActivity.m_in_prozent[num_accu]>=0) ||
                    SettingsActivity.m_accu_dev_addr[num_accu].length()<=0)
            {
                // Lower bounds are inclusive, e.g. 16 -> 1, 17 -> 2, 50 -> 4, 83 -> 6; anything
                // above 83, even over 100, gives 6.
                if( MainActivity.m_in_prozent[num_accu]<17 )   return 1;      // =>0 to 17
                else if( MainActivity.m_in_prozent[num_accu]>=17 && MainActivity.m_in_prozent[num_accu]<33 )   return 2;
                else if( MainActivity.m_in_prozent[num_accu]>=33 && MainActivity.m_in_prozent[num_accu]<50 )   return 3;
                else if( MainActivity.m_in_prozent[num_accu]>=50 && MainActivity.m_in_prozent[num_accu]<67 )   return 4;
                else if( MainActivity.m_in_prozent[num_accu]>=67 && MainActivity.m_in_prozent[num_accu]<83 )   return 5;
                else if( MainActivity.m_in_prozent[num_accu]>=83 )                        return 6;
                return 0;
            }
            else return 99;                                                             // offline
        }
    }   // getCapacityStufe



    // --------------------------------------------------------------------------------------
    public static float  getCapacityTime(int num_accu)        // remaining time in minutes, -1 => unknown
    // --------------------------------------------------------------------------------------
    {
        float restzeit;
        // A negative percentage means no reading, and -1 tells callers to show no time.
        if( MainActivity.m_in_prozent[num_accu]<0)   return -1;                  // couldn't connected
        float steigung;

        // Names holding "LB" or "LC" share one slope and all other names use the larger insole
        // slope, so at the same output level an insole battery gets a longer time.
        if (SettingsActivity.m_accu_dev_name[num_accu].contains("LB") ) {
            steigung=1.1875f;                                               // Restlaufzeit  Akku 1200
        } else if (SettingsActivity.m_accu_dev_name[num_accu].contains("LC") ) {
            steigung=1.1875f;
        } else {
            steigung= 1.9375f;                                              // Restlaufzeit Insole
        }


        int index_out;
        // Tiles 0 and 1 use m_stufe_out_jacke and tiles 2 and 3 use m_stufe_out_fuss; index_out
        // grows as the setting drops, e.g. setting 3 -> 6, setting 9 -> 0.
        if(num_accu==0 || num_accu==1) {                                                          // out_stufe jacke
            index_out=9-SettingsActivity.m_stufe_out_jacke;
        }
        else {                                                                          // out_stufe fuss
            index_out=9-SettingsActivity.m_stufe_out_fuss;
        }

        // The bracket is hours at full charge divided by 100. Example for "LB", setting 3, 50%:
        // (4.5 + 1.1875 * 6) / 100 = 0.11625, times 50 = 5.8125 h, times 60 = 348.75 min, which
        // the detail screen shows as "5h 48min".
        restzeit=(4.5f+steigung*index_out)/100f;

        // A percentage of 0 gives 0 minutes, which the detail screen shows as "---min".
        restzeit*=MainActivity.m_in_prozent[num_accu];
        restzeit*=60;
        return restzeit;
    }   // getCapacityTime

}
