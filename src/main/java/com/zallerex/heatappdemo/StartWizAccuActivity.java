/*
 * Lets the user assign scanned Bluetooth LE devices to four slots, held in
 * SettingsActivity.m_accu_dev_name and m_accu_dev_addr at indices 0..3. Each slot button first
 * sets the static m_num_accu: add buttons then open a picker built from
 * MainActivity.mLeDevices_Scan, delete buttons clear the slot, and info buttons close the screen
 * with result 10. The scan switch drives MainActivity.m_btle. updateView redraws every slot and
 * the found-device count from the shared arrays after each edit, on MSG_BT_SCAN_CALLBACK and every
 * 2000 ms through TimerUpdate and m_handler. Leaving through the bottom bar reloads the stored
 * settings, while Save persists them and returns 100.
 */
package com.zallerex.heatappdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class StartWizAccuActivity extends Activity {

    public static final int ACTIVITY_RESULT_WIZ_ACCU_DETAIL = 1;

    public BarView m_bar_view_bottom= null;
    public TouchView m_touch_view= null;
    public TimerUpdate m_timer_update= null;

    /**
     * Static reference to the latest created instance; it serves as the AlertDialog context in
     * showDevList and lets onDestroy tell whether a newer instance has replaced it.
     */
    public static StartWizAccuActivity m_dlg= null;
    /**
     * Static handler of the latest instance; TimerUpdate posts through this field, so it reaches
     * whichever instance set it last.
     */
    public static myHandler m_handler= null;

    /**
     * 1 after the switch is turned on, 0 after it is turned off or the screen pauses.
     */
    public static int m_start_scan= 0;
    /**
     * Slot index 0..3 that the picker, the delete buttons and the info buttons act on; it is
     * static, so the value survives after this activity finishes.
     */
    public static int m_num_accu= 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_start_wiz_accu);
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        m_dlg = this;
        m_handler = new myHandler();

        RelativeLayout MainLayout= (RelativeLayout)findViewById(R.id.RelativeLayout_StartWizAccu);
        // TouchView is added after the bar, so it lies on top and gets each touch first; touches
        // outside its areas return false and fall through to the buttons beneath.
        m_bar_view_bottom = new BarView(this, MainActivity.BAR_TYP_ACCU, MainActivity.BAR_POS_BOTTOM);
        MainLayout.addView(m_bar_view_bottom);
        // TouchView posts its touches to m_handler. Only the bar codes 1..3 end the wizard.
        m_touch_view= new TouchView(this, m_handler);
        MainLayout.addView(m_touch_view);


        ImageButton b_1 = (ImageButton)findViewById(R.id.button_Akku1_Add);
        // Each add button stores its slot before opening the picker, because the picker's click
        // callback reads m_num_accu only when an item is chosen; buttons 1..4 map to slots 0..3.
        b_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 0;
                showDevList();
            }
        });
        ImageButton b_2 = (ImageButton)findViewById(R.id.button_Akku2_Add);
        b_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 1;
                showDevList();
            }
        });
        ImageButton b_3 = (ImageButton)findViewById(R.id.button_Akku3_Add);
        b_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 2;
                showDevList();
            }
        });
        ImageButton b_4 = (ImageButton)findViewById(R.id.button_Akku4_Add);
        b_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 3;
                showDevList();
            }
        });
        ImageButton b_s1 = (ImageButton)findViewById(R.id.button_Akku4_Add);
        b_s1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 3;
                showDevList();
            }
        });

        ImageButton b_l1 = (ImageButton)findViewById(R.id.button_Akku1_Info);
        // Info buttons close the screen with result 10 and leave m_num_accu set to their slot;
        // updateView shows them only when that slot has a name.
        b_l1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 0;
                finishOk(10);
            }
        });
        ImageButton b_l2 = (ImageButton)findViewById(R.id.button_Akku2_Info);
        b_l2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 1;
                finishOk(10);
            }
        });
        ImageButton b_l3 = (ImageButton)findViewById(R.id.button_Akku3_Info);
        b_l3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 2;
                finishOk(10);
            }
        });
        ImageButton b_l4 = (ImageButton)findViewById(R.id.button_Akku4_Info);
        b_l4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 3;
                finishOk(10);
            }
        });
        ImageButton b_r1 = (ImageButton)findViewById(R.id.button_Akku1_Del);
        // Deleting clears the slot only in the in-memory arrays; Save persists that, while leaving
        // through the bottom bar reloads the stored settings and restores whatever was stored.
        b_r1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 0;
                SettingsActivity.m_accu_dev_name[m_num_accu]= "";
                SettingsActivity.m_accu_dev_addr[m_num_accu]= "";
                updateView();
            }
        });
        ImageButton b_r2 = (ImageButton)findViewById(R.id.button_Akku2_Del);
        b_r2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 1;
                SettingsActivity.m_accu_dev_name[m_num_accu]= "";
                SettingsActivity.m_accu_dev_addr[m_num_accu]= "";
                updateView();
            }
        });
        ImageButton b_r3 = (ImageButton)findViewById(R.id.button_Akku3_Del);
        b_r3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 2;
                SettingsActivity.m_accu_dev_name[m_num_accu]= "";
                SettingsActivity.m_accu_dev_addr[m_num_accu]= "";
                updateView();
            }
        });
        ImageButton b_r4 = (ImageButton)findViewById(R.id.button_Akku4_Del);
        b_r4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_num_accu= 3;
                SettingsActivity.m_accu_dev_name[m_num_accu]= "";
                SettingsActivity.m_accu_dev_addr[m_num_accu]= "";
                updateView();
            }
        });


        // The progress bar is visible only while a scan is switched on; the switch listener below
        // toggles it.
        ProgressBar p= (ProgressBar)findViewById(R.id.progressBar);
        p.setVisibility(View.INVISIBLE);

        Switch s = (Switch)findViewById(R.id.switch_StartScan);
        // A click listener runs after the switch has toggled, so isChecked gives the new state;
        // finishCancel and finishOk rely on performClick reaching this listener. Both branches
        // disconnect before changing the scan.
        s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressBar p = (ProgressBar) findViewById(R.id.progressBar);
                Switch s = (Switch) v;
                if(s.isChecked())
                {
                    m_start_scan = 1;
                    p.setVisibility(View.VISIBLE);
                    MainActivity.m_btle.disconnect();
                    MainActivity.m_btle.startScan(true, true);
                }
                else
                {
                    m_start_scan = 0;
                    MainActivity.m_btle.disconnect();
                    MainActivity.m_btle.startScan(false, true);
                    p.setVisibility(View.INVISIBLE);
                }
                updateView();
            }
        });

        Button bt = (Button)findViewById(R.id.button_Save);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save clears both start flags before saving, so they are written together with
                // the slot arrays, and returns result 100 without reloading.
                SettingsActivity.m_first_start= false;
                SettingsActivity.m_registration_ok= false;
                MainActivity.m_settings.saveSettings();
                finishOk(100);
            }
        });

        // The first refresh fills the slot views from the loaded arrays; TimerUpdate then
        // refreshes every 2000 ms until onDestroy cancels it.
        updateView();
        m_timer_update = new TimerUpdate(2000, 2000);
        m_timer_update.start();
    }

    /**
     * Slot picks and deletions were written straight into SettingsActivity's arrays, so the reload
     * is what takes them back.
     */
    private void finishCancel(int msg)
    {
        Switch s= (Switch)findViewById(R.id.switch_StartScan);
        // A click, unlike setChecked, runs the listener, which stops the scan the switch started.
        if(s.isChecked()) s.performClick();
        // Discard the changes by reloading the stored settings
        MainActivity.m_settings.getSettings();
        setResult(msg);
        finish();
    }

    /**
     * Stops any running scan like finishCancel but keeps the in-memory slot edits without saving
     * them; only Save writes them to storage.
     */
    private void finishOk(int msg)
    {
        Switch s= (Switch)findViewById(R.id.switch_StartScan);
        if(s.isChecked()) s.performClick();
        setResult(msg);
        finish();
    }

    @Override
    protected void onResume() {
        // m_activity_visible points to this screen from onResume until onPause, so other code can
        // see which screen is in front.
        MainActivity.m_activity_visible = this;
        super.onResume();
    }

    @Override
    protected void onPause() {
        m_start_scan= 0;
        MainActivity.m_activity_visible = null;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Without the cancel, TimerUpdate would keep restarting itself and posting to m_handler
        // after this screen is gone.
        m_timer_update.cancel();
        // A wizard reopened from this one has already set its own handler.
        if(m_dlg == this) m_handler = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes after any started activity returns, so the slot views match the shared arrays
        // again.
        updateView();
    }

    /**
     * Builds four parallel lists, indexed alike, from the scanned devices that pass the name
     * filter and are not yet in any slot. With the switch off it returns without showing anything,
     * even though an add button was pressed.
     */
    private void showDevList()
    {
        final List<String> items_name = new ArrayList<String>();
        final List<String> items_mac = new ArrayList<String>();
        List<String> items_str = new ArrayList<String>();
        List<Integer> items_icons= new ArrayList<Integer>();



        Switch s= (Switch)findViewById(R.id.switch_StartScan);
        if(s.isChecked()) {

            for (int num = 0; num < MainActivity.mLeDevices_Scan.size(); num++) {
                BluetoothDevice d = MainActivity.mLeDevices_Scan.get(num);
                String str_name = d.getName();
                String str_addr = d.getAddress();
                if ((str_name != null) && (str_addr != null)) {

                    // Only names containing one of the three substrings count; a device with no
                    // name or no address was skipped before this test.
                    if (str_name.contains("LAP") || str_name.contains("LBP") || str_name.contains("LCP")) {
                        // Skip devices that are already assigned to a slot
                        boolean fexists = false;
                        for (int num_dev = 0; num_dev < 4; num_dev++) {
                            // A match needs the scanned address to contain the stored one and the
                            // stored one to be non-empty; the length test stops an unassigned slot
                            // from matching every device.
                            if (str_addr.contains(SettingsActivity.m_accu_dev_addr[num_dev]) && (SettingsActivity.m_accu_dev_addr[num_dev].length() > 0)) {
                                fexists = true;
                                break;
                            }
                        }
                        if (!fexists) {
                            // The label and icon come from the name: a name with LB gets the first
                            // pair, one with LC the second, and any other passing name, such as
                            // one with LAP, the third. For example, a name ending in LCP7 passes
                            // the filter and takes the second pair.
                            if (str_name.contains("LB"))
                            {
                                items_str.add("rcB 1200");
                                items_icons.add(R.drawable.icon_1200rcb);
                            }
                            else if (str_name.contains("LC"))
                            {
                                items_str.add("rcB 1800");
                                items_icons.add(R.drawable.icon_1800rcb);
                            }
                            else
                            {
                                items_str.add("rcB 1200 insole");
                                items_icons.add(R.drawable.icon_1200rcbinsole);
                            }


                            items_name.add(str_name);
                            items_mac.add(str_addr);
                        }
                    }
                }
            } // end of for()
            // When nothing is left to offer, a message box appears instead of an empty list.
            if(items_str.size() == 0)
            {
                String str= getResources().getString(R.string.str_no_more_accus);
                Tools.MsgBoxOk(this, str);
            }
            else {
                // m_dlg is this instance when the picker opens from its own button.
                AlertDialog.Builder builder = new AlertDialog.Builder(m_dlg);
                builder.setTitle("Select device");
                // ArrayAdapterWithIcon gets the labels and icons in the same order as items_name
                // and items_mac, so a row position indexes all four lists.
                ListAdapter adapter = new ArrayAdapterWithIcon(this, items_str, items_icons);
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The chosen row goes into slot m_num_accu, replacing any device already
                        // there.
                        SettingsActivity.m_accu_dev_name[m_num_accu] = items_name.get(item);
                        SettingsActivity.m_accu_dev_addr[m_num_accu] = items_mac.get(item);
                        updateView();
                        // The device is looked up again by address in the scan list and the first
                        // match gets a Gatt connection with autoConnect true, using
                        // MainActivity.m_dlg_main as context and MainActivity.m_btle.mGattCallback
                        // for the events.
                        for (BluetoothDevice d : MainActivity.mLeDevices_Scan) {
                            String str_addr = d.getAddress();
                            if (str_addr.contains(SettingsActivity.m_accu_dev_addr[m_num_accu]) && (SettingsActivity.m_accu_dev_addr[m_num_accu].length() > 0)) {
                                // Connect to the Gatt-Services of the device
                                d.connectGatt(MainActivity.m_dlg_main, true, MainActivity.m_btle.mGattCallback);
                                break;
                            }
                        }
                        dialog.dismiss();
                    }
                });
                // The positive button is labelled Cancel and only closes the dialog, leaving the
                // slot unchanged.
                builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dw = builder.create();
                dw.show();
            }
        }
    }

    /**
     * Reads slots 0..3 of the shared arrays into the four name fields, and shows each slot's image
     * and info button only when its name is not empty.
     */
    private void updateView()
    {
        TextView tv= (TextView)findViewById(R.id.textView_Dev_Addr_Jacke_Links);
        tv.setText(SettingsActivity.m_accu_dev_name[0]);
        tv= (TextView)findViewById(R.id.textView_Dev_Addr_Jacke_Rechts);
        tv.setText(SettingsActivity.m_accu_dev_name[1]);
        tv= (TextView)findViewById(R.id.textView_Dev_Addr_Fuss_Links);
        tv.setText(SettingsActivity.m_accu_dev_name[2]);
        tv= (TextView)findViewById(R.id.textView_Dev_Addr_Fuss_Rechts);
        tv.setText(SettingsActivity.m_accu_dev_name[3]);

        ImageView iv= (ImageView)findViewById(R.id.imageView_Accu1);
        if(SettingsActivity.m_accu_dev_name[0].length() > 0)
            iv.setVisibility(View.VISIBLE);
        else
            iv.setVisibility(View.INVISIBLE);
        iv= (ImageView)findViewById(R.id.imageView_Accu2);
        if(SettingsActivity.m_accu_dev_name[1].length() > 0)
            iv.setVisibility(View.VISIBLE);
        else
            iv.setVisibility(View.INVISIBLE);
        iv= (ImageView)findViewById(R.id.imageView_Accu3);
        if(SettingsActivity.m_accu_dev_name[2].length() > 0)
            iv.setVisibility(View.VISIBLE);
        else
            iv.setVisibility(View.INVISIBLE);
        iv= (ImageView)findViewById(R.id.imageView_Accu4);
        if(SettingsActivity.m_accu_dev_name[3].length() > 0)
            iv.setVisibility(View.VISIBLE);
        else
            iv.setVisibility(View.INVISIBLE);


        // The count includes devices already assigned to a slot, so with three matching devices
        // scanned and one assigned, the text shows 3 while the picker offers 2.
        int dev_count= 0;
        for(int num= 0; num < MainActivity.mLeDevices_Scan.size(); num++)
        {
            BluetoothDevice d= MainActivity.mLeDevices_Scan.get(num);
            String str_name= d.getName();
            String str_addr= d.getAddress();
            if((str_name != null) && (str_addr != null))
            {

                if(str_name.contains("LAP") || str_name.contains("LBP") || str_name.contains("LCP"))
                {
                    dev_count++;
                }
            }
        }

        Switch s= (Switch)findViewById(R.id.switch_StartScan);
        // The found count is shown only while the switch is on.
        if(s.isChecked())
        {
            s.setText("Scanning");
            TextView text_devices= (TextView)findViewById(R.id.TextView_Devices);
            text_devices.setText(getResources().getString(R.string.str_akku_search_count) + " " +String.valueOf(dev_count));
            text_devices.setVisibility(View.VISIBLE);
        }
        else {
            s.setText("Start Scan");
            TextView text_devices= (TextView)findViewById(R.id.TextView_Devices);
            text_devices.setVisibility(View.INVISIBLE);
        }

        // Because info buttons are hidden for empty slots, finishOk(10) is only reachable for a
        // slot that holds a name.
        ImageButton b= (ImageButton)findViewById(R.id.button_Akku1_Info);
        if(SettingsActivity.m_accu_dev_name[0].length() > 0)
            b.setVisibility(View.VISIBLE);
        else
            b.setVisibility(View.INVISIBLE);
        b= (ImageButton)findViewById(R.id.button_Akku2_Info);
        if(SettingsActivity.m_accu_dev_name[1].length() > 0)
            b.setVisibility(View.VISIBLE);
        else
            b.setVisibility(View.INVISIBLE);
        b= (ImageButton)findViewById(R.id.button_Akku3_Info);
        if(SettingsActivity.m_accu_dev_name[2].length() > 0)
            b.setVisibility(View.VISIBLE);
        else
            b.setVisibility(View.INVISIBLE);
        b= (ImageButton)findViewById(R.id.button_Akku4_Info);
        if(SettingsActivity.m_accu_dev_name[3].length() > 0)
            b.setVisibility(View.VISIBLE);
        else
            b.setVisibility(View.INVISIBLE);

    }

    // Handler
    //============
    public class myHandler extends Handler {

        /**
         * MSG_BT_SCAN_CALLBACK and MSG_UPDATE_VIEW both just refresh the view. The bar codes 1..3
         * leave through finishCancel and pass the same number on as the result.
         */
        @Override
        public void handleMessage(Message msg) {

            if(msg.what == MainActivity.MSG_BT_SCAN_CALLBACK)
            {
                updateView();
            }
            else if(msg.what == MainActivity.MSG_UPDATE_VIEW)
            {
                // periodic update from TimerUpdate
                updateView();
            }
            // 1..3: touches on the bottom bar areas of the TouchView
            else if(msg.what == MainActivity.MSG_TOUCH_BAR_LEFT)
            {
                finishCancel(1);
            }
            else if(msg.what == MainActivity.MSG_TOUCH_BAR_MID)
            {
                finishCancel(2);
            }
            else if(msg.what == MainActivity.MSG_TOUCH_BAR_RIGHT)
            {
                finishCancel(3);
            }
        }
    }

    /**
     * CountDownTimer used as a repeating timer. onFinish posts MSG_UPDATE_VIEW and calls start()
     * again, so one refresh happens per run, which is 2000 ms as created in onCreate.
     */
    public class TimerUpdate extends CountDownTimer
    {
        public TimerUpdate(long startTime, long interval)
        {
            super(startTime, interval);
        }

        @Override
        public void onFinish()
        {
            // Because m_handler is static, this posts to the handler of the latest instance, which
            // may not be this timer's own activity.
            m_handler.sendMessage(Message.obtain(m_handler, MainActivity.MSG_UPDATE_VIEW));
            start();
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }
    }


}
