/*
 * Runs the main screen of a heating-level app: it loads stored settings, lays a touch layer, a
 * bottom bar and a picture of the heat levels over the layout, starts Bluetooth LE scanning and a
 * repeating 1.5 s timer, and posts a notification. Seek-bar moves, taps on the torso or feet
 * picture and bar touches arrive either as direct calls or as messages to msgHandler, which also
 * handles scan and connection events and passes MSG_UPDATE_VIEW on to other screens. Most state
 * sits in public static fields and in SettingsActivity statics shared with other activities, with
 * four device slots: 0 and 1 for the torso, 2 and 3 for the feet. updateView rebuilds the screen
 * from that state, and the timer shuts the process down after a run of ticks with no visible
 * activity.
 */
package com.zallerex.heatappdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The suppressed lint check is about String.format calls made without a Locale, such as the "%d"
 * level text in DrawView.onDraw.
 */
@SuppressLint("DefaultLocale")
public class MainActivity extends Activity {

    public final static String TAG = "Styriatronic";

    //onActivityResult
    public final static int ACTIVITY_RESULT_START = 1;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The switch
     * tells returning screens apart only by this number, so each code must stay distinct.
     * ID_NOTIFICATION continues the same numbering but is used as the notification id in
     * showNotification, not as a request code.
     */
    public final static int ACTIVITY_RESULT_SETTINGS = 2;
    public final static int ACTIVITY_RESULT_ME = 3;
    public final static int ACTIVITY_RESULT_ACCU_STATUS = 4;
    public final static int ACTIVITY_RESULT_TEMP_FEET = 5;
    public final static int ACTIVITY_RESULT_TEMP_BODY = 6;
    public final static int ACTIVITY_RESULT_WIZ_PERSONAL = 7;
    public final static int ACTIVITY_RESULT_WIZ_ACCU = 8;
    public final static int ACTIVITY_RESULT_WIZ_ACCU_DETAIL = 9;
    public final static int ACTIVITY_RESULT_ENABLE_BT = 10;
    public final static int ACTIVITY_RESULT_ACCU_STATUS_DETAIL = 11;
    public final static int ID_NOTIFICATION = 12;
    public final static int ACTIVITY_RESULT_REQUEST_IMAGE_CAPTURE = 13;
    public final static int ACTIVITY_RESULT_REQUEST_IMAGE_GALERY = 14;
    public final static int ACTIVITY_RESULT_INFO = 15;
    public final static int ACTIVITY_RESULT_PRODUCT_DETAIL = 16;
    public final static int ACTIVITY_RESULT_PRODUCT_DOCU = 17;

    //messages
    static public final int MSG_TOUCH_BAR_LEFT = 1;
    /**
     * Values for Message.what. msgHandler tests them with separate if statements, so they must
     * stay distinct. MSG_BT_SCAN_CALLBACK and MSG_UPDATE_VIEW are also forwarded to the handlers
     * of other activities, which therefore rely on the same numbers.
     */
    static public final int MSG_TOUCH_BAR_MID = 2;
    static public final int MSG_TOUCH_BAR_RIGHT = 3;
    static public final int MSG_TOUCH_TOP_LEFT = 4;
    static public final int MSG_TOUCH_TOP_RIGHT = 5;
    static public final int MSG_TOUCH_XY = 6;
    static public final int MSG_BT_SCAN_CALLBACK = 12;
    static public final int MSG_BT_CONNECTED = 13;
    static public final int MSG_UPDATE_VIEW = 14;
    static public final int MSG_START_WIZARD = 15;
    static public final int MSG_EXIT_APP = 16;

    //Bar types
    public final static int BAR_TYP_HOME = 1;
    /**
     * Bar type and position values for BarView; this screen builds its bar as BAR_TYP_HOME at
     * BAR_POS_BOTTOM.
     */
    public final static int BAR_TYP_ME = 2;
    public final static int BAR_TYP_ACCU = 3;
    public final static int BAR_TYP_PREV = 4;
    public final static int BAR_TYP_NEXT = 5;
    public final static int BAR_TYP_PREV_NEXT = 6;

    //Bar positions
    public final static int BAR_POS_TOP = 0;
    public final static int BAR_POS_BOTTOM = 1;

    //global variables
    static public MainActivity m_dlg_main = null;
    /**
     * Created fresh in each onCreate. Because the field is static, the timer and other classes can
     * post to it without holding a reference to this activity.
     */
    static public msgHandler m_handler = null;
    /**
     * Created with new rather than launched as a screen. This class uses it only to load settings
     * through getSettings and store them through saveSettings.
     */
    static public SettingsActivity m_settings = new SettingsActivity();
    /**
     * This activity sets it to itself in onResume and clears it in onPause. TimerUpdate counts
     * toward exit only while it is null.
     */
    static public Activity m_activity_visible = null;

    /**
     * The views are added to the root RelativeLayout in the order touch view, bar, draw view, so
     * the draw view is drawn above the other two.
     */
    public TouchView m_touch_view = null;
    public BarView m_bar_view = null;
    public DrawView m_draw_view = null;
    public ImageView m_image_view_hunter_mode = null;

    /**
     * Bluetooth state is kept in statics so it outlives any one activity instance. mLeDevices and
     * mBluetoothGatt have four slots, the same count as the per-device arrays below.
     */
    static public BluetoothAdapter m_bluetooth_adapter = null;
    static public ArrayList<BluetoothDevice> mLeDevices_Scan = new ArrayList<BluetoothDevice>();
    static public BluetoothDevice[] mLeDevices = new BluetoothDevice[4];
    static public BluetoothGatt[] mBluetoothGatt = new BluetoothGatt[4];
    static public boolean m_fscanning = false;
    static public TimerUpdate m_timer_update = null;
    static public BTLE m_btle = null;
    /**
     * Flipped between 0 and 1 on every timer tick, so it changes value every 1.5 s.
     */
    static public int m_accu_blink_flag = 0;
    /**
     * Per-device values indexed 0 to 3. Slots 0 and 1 pair with the torso side and slots 2 and 3
     * with the feet, as updateView_Stufe, the touch handling and DrawView pair them. An
     * m_in_accu_mode value of 2 in both slots of a side changes how that side is shown.
     */
    static public int[] m_in_prozent = new int[4];
    static public int[] m_in_accu_mode = new int[4];
    /**
     * Holds the m_in_accu_mode values seen by the last updateView, so that only a change triggers
     * a redraw of the draw view.
     */
    static public int[] m_in_accu_mode_old = new int[4];
    static public int[] m_in_current = new int[4];
    static public int[] m_in_heat_step = new int[4];
    static public int[] m_connected = new int[4];
    /**
     * Refers to the thread started by the most recent register call that met its condition.
     */
    public Thread m_register_thread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored before anything else, so the code that runs later through m_dlg_main, such as
        // dialogs, the startActivity helper and exitApp called from the timer, finds this
        // instance.
        m_dlg_main = this;

        {
            // Android requires requestWindowFeature to come before setContentView and throws an
            // exception otherwise, so this order must stay.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_main);
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        }

        {
            //Settings holen
            m_settings.getSettings();

            //msg handler
            m_handler = new msgHandler();

            //draw view create
            RelativeLayout MainLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_Main);
            {
                //create touch view
                m_touch_view = new TouchView(this, m_handler);
                // The touch view receives m_handler, so it has to be built after the handler
                // above.
                MainLayout.addView(m_touch_view);

                //create bar
                m_bar_view = new BarView(this, BAR_TYP_HOME, BAR_POS_BOTTOM);
                MainLayout.addView(m_bar_view);
            }

            //create btle once: a recreated screen keeps it, so its running scan is stopped, not
            //left behind
            if (m_btle == null) m_btle = new BTLE();
            // Create and disconnect run on every onCreate, including when an existing BTLE object
            // is reused.
            m_btle.Create();
            m_btle.disconnect();

            //update timer, replacing the one of an earlier instance
            if (m_timer_update != null) m_timer_update.cancel();
            // With duration and interval both 1500 ms, onFinish fires after 1.5 s and calls start
            // again, which turns the count-down into a repeating 1.5 s tick.
            m_timer_update = new TimerUpdate(1500, 1500);
            m_timer_update.start();

            //show notification
            showNotification(true, this);
            // The draw view must exist before the seek-bar listener is attached, because
            // onProgressChanged calls updateView, and updateView uses m_draw_view.
            m_draw_view = new DrawView(this);
            MainLayout.addView(m_draw_view);

            //Heat level seekbar
            {
                SeekBar sb = (SeekBar) findViewById(R.id.seekBar_Stufe);
                sb.setOnSeekBarChangeListener(new SeekBarListener());
                // The single seek bar shows the side chosen by op mode: mode 0 shows the torso
                // level m_stufe_out_jacke, and any other mode shows the feet level
                // m_stufe_out_fuss.
                if (SettingsActivity.m_op_mode == 0)
                    sb.setProgress(SettingsActivity.m_stufe_out_jacke);
                else
                    sb.setProgress(SettingsActivity.m_stufe_out_fuss);
            }

            //hunter mode
            {
                m_image_view_hunter_mode = (ImageView) findViewById(R.id.imageView_Hunter_Mode);
                m_image_view_hunter_mode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView tv = (TextView) findViewById(R.id.TextView_LED_Bottom);
                        // Each click flips the flag and swaps the image and label. A true flag
                        // shows led_off and "LED OFF". The settings are saved right away, so the
                        // choice survives an exit.
                        if (SettingsActivity.m_hunter_mode == true) {
                            SettingsActivity.m_hunter_mode = false;
                            m_image_view_hunter_mode.setImageResource(R.drawable.led_on);
                            tv.setText("LED ON");
                            m_settings.saveSettings();
                        } else {
                            SettingsActivity.m_hunter_mode = true;
                            m_image_view_hunter_mode.setImageResource(R.drawable.led_off);
                            tv.setText("LED OFF");
                            m_settings.saveSettings();
                        }
                    }
                });
                // Sets the starting image and label from the stored flag, using the same mapping
                // the click handler uses.
                if (SettingsActivity.m_hunter_mode == true) {
                    m_image_view_hunter_mode.setImageResource(R.drawable.led_off);
                    TextView tv = (TextView) findViewById(R.id.TextView_LED_Bottom);
                    tv.setText("LED OFF");
                } else {
                    m_image_view_hunter_mode.setImageResource(R.drawable.led_on);
                    TextView tv = (TextView) findViewById(R.id.TextView_LED_Bottom);
                    tv.setText("LED ON");
                }
            }

            //Check missing bluetooth le
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                String s = getResources().getString(R.string.str_missing_btle);
                Tools.MsgBoxOk(this, s);
            }

            //Bluetooth check
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            m_bluetooth_adapter = bluetoothManager.getAdapter();
            // Scanning starts at once only when an adapter exists and is enabled. With no adapter
            // or a disabled one, the app asks the system to enable Bluetooth, and scanning then
            // starts in onActivityResult under ACTIVITY_RESULT_ENABLE_BT.
            if (m_bluetooth_adapter != null && m_bluetooth_adapter.isEnabled()) {
                m_btle.disconnect();
                m_btle.startScan(true, true);
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, ACTIVITY_RESULT_ENABLE_BT);
            }

            //update views
            updateView();

            //register
            register();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    protected void onResume() {
        // Resets the exit threshold to 10 ticks, undoing the larger value set when the store page
        // is opened from the demo dialog.
        m_exit_app_timer = 10;
        super.onResume();
        m_activity_visible = this;
        updateView();
    }

    @Override
    protected void onPause() {
        // Settings are saved on every pause, so changes made on this screen are stored before the
        // timer can end the process.
        m_settings.saveSettings();
        m_activity_visible = null;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Overload that takes a class. FLAG_ACTIVITY_NO_HISTORY keeps the started screen out of the
     * back stack once the user leaves it, and its result returns to onActivityResult under
     * res_code.
     */
    void startActivity(Class<?> cls, int res_code) {
        Intent i = new Intent(m_dlg_main, cls);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(i, res_code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches first on which screen returned and then on its result code. Several screens
        // use result 3 to open the accu wizard, and wizard results restart the scan.
        switch (requestCode) {
            case ACTIVITY_RESULT_ME:
                switch (resultCode) {
                    case 10:
                        m_btle.disconnect();
                        m_btle.startScan(false, true);
                        break;
                    case 3:
                        startActivity(StartWizAccuActivity.class, ACTIVITY_RESULT_WIZ_ACCU);
                        break;
                    default:
                        break;
                }
                break;

            case ACTIVITY_RESULT_ACCU_STATUS:
                switch (resultCode) {
                    case 10:
                        startActivity(StartWizAccuActivity.class, ACTIVITY_RESULT_WIZ_ACCU);
                        break;

                    default:
                        break;
                }
                break;

            case ACTIVITY_RESULT_TEMP_FEET:
                switch (resultCode) {
                    case 3:
                        startActivity(StartWizAccuActivity.class, ACTIVITY_RESULT_WIZ_ACCU);
                        break;

                    default:
                        break;
                }
                break;

            case ACTIVITY_RESULT_TEMP_BODY:
                switch (resultCode) {
                    case 3:
                        startActivity(StartWizAccuActivity.class, ACTIVITY_RESULT_WIZ_ACCU);
                        break;

                    default:
                        break;
                }
                break;

            case ACTIVITY_RESULT_WIZ_PERSONAL:
                boolean fstart_scan = true;
                switch (resultCode) {
                    case 2:
                        fstart_scan = true;
                        break;
                    case 3:
                        startActivity(StartWizAccuActivity.class, ACTIVITY_RESULT_WIZ_ACCU);
                        break;
                    case 10:
                        startActivity(StartWizAccuActivity.class, ACTIVITY_RESULT_WIZ_ACCU);
                        break;
                }
                // After the personal wizard returns, the connection is dropped, scanning starts
                // again and registration is retried through register.
                if (fstart_scan) {
                    m_btle.disconnect();
                    m_btle.startScan(true, true);
                }
                register();
                break;

            case ACTIVITY_RESULT_WIZ_ACCU:
                switch (resultCode) {
                    case 3:
                        startActivity(StartWizAccuActivity.class, ACTIVITY_RESULT_WIZ_ACCU);
                        break;
                    case 10:
                        startActivity(ProductDetailActivity.class, ACTIVITY_RESULT_PRODUCT_DETAIL);
                        break;
                    // Result 100 picks op mode from the stored addresses. If slots 0 and 1 are
                    // empty and slot 2 or 3 is set, the mode becomes 1. If slot 0 or 1 is set and
                    // slots 2 and 3 are empty, it becomes 0. If both sides or neither side have
                    // addresses, the mode stays as it was. For example, an address only in slot 3
                    // gives mode 1.
                    case 100:
                        if (SettingsActivity.m_accu_dev_addr[0].length() == 0 && SettingsActivity.m_accu_dev_addr[1].length() == 0) {
                            if (SettingsActivity.m_accu_dev_addr[2].length() != 0 || SettingsActivity.m_accu_dev_addr[3].length() != 0) {
                                SettingsActivity.m_op_mode = 1;
                            }
                        }
                        if (SettingsActivity.m_accu_dev_addr[0].length() != 0 || SettingsActivity.m_accu_dev_addr[1].length() != 0) {
                            if (SettingsActivity.m_accu_dev_addr[2].length() == 0 && SettingsActivity.m_accu_dev_addr[3].length() == 0) {
                                SettingsActivity.m_op_mode = 0;
                            }
                        }
                        // Both heat levels and the seek bar return to 0 after a new pairing. Then
                        // the connection is dropped, scanning restarts and registration is tried.
                        SettingsActivity.m_stufe_out_fuss = 0;
                        SettingsActivity.m_stufe_out_jacke = 0;
                        SeekBar sb = (SeekBar) findViewById(R.id.seekBar_Stufe);
                        sb.setProgress(0);
                        m_btle.disconnect();
                        m_btle.startScan(true, true);
                        register();
                        break;
                    default:
                        break;
                }
                break;

            case ACTIVITY_RESULT_ENABLE_BT:
                // The adapter is checked again here, and scanning starts whenever an adapter
                // exists, whatever resultCode the enable request returned.
                final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetooth_adapter = bluetoothManager.getAdapter();
                if (bluetooth_adapter != null) {
                    m_btle.disconnect();
                    m_btle.startScan(true, true);
                }

            case ACTIVITY_RESULT_ACCU_STATUS_DETAIL:
                switch (resultCode) {
                    case 3:
                        startActivity(StartWizAccuActivity.class, ACTIVITY_RESULT_WIZ_ACCU);
                        break;

                    default:
                        break;
                }
                break;

            case ACTIVITY_RESULT_INFO:
                switch (resultCode) {
                    case 10:
                        startActivity(ProductDetailActivity.class, ACTIVITY_RESULT_PRODUCT_DETAIL);
                        break;

                    default:
                        break;
                }
                break;

            case ACTIVITY_RESULT_PRODUCT_DETAIL:
                switch (resultCode) {
                    case 3:
                        startActivity(StartWizAccuActivity.class, ACTIVITY_RESULT_WIZ_ACCU);
                        break;
                    case 5:
                        startActivity(ProductDocuActivity.class, ACTIVITY_RESULT_PRODUCT_DOCU);
                        break;
                    default:
                        break;
                }
                break;

            case ACTIVITY_RESULT_PRODUCT_DOCU:
                switch (resultCode) {
                    case 3:
                        startActivity(StartWizAccuActivity.class, ACTIVITY_RESULT_WIZ_ACCU);
                        break;
                    case 4:
                        startActivity(ProductDetailActivity.class, ACTIVITY_RESULT_PRODUCT_DETAIL);
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
        // Every result, including unknown codes, queues MSG_UPDATE_VIEW. The refresh therefore
        // runs through the handler after this method has returned.
        m_handler.sendMessage(Message.obtain(m_handler, MSG_UPDATE_VIEW));
    }

    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress_value, boolean fromUser) {
            // Progress changes made by code are ignored through m_fignore_change, since fromUser
            // is not checked here.
            if (!m_fignore_change) {
                // Writes the new position into the level of the side that op mode selects, so
                // dragging changes only one side at a time.
                if (SettingsActivity.m_op_mode == 0) {
                    SettingsActivity.m_stufe_out_jacke = progress_value;
                } else {
                    SettingsActivity.m_stufe_out_fuss = progress_value;
                }
                updateView();
                // Vibrates for 18 ms on each accepted change, so one drag can trigger many short
                // pulses.
                Vibrator vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vib.vibrate(18);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Every time a drag ends, an information dialog opens. Its OK button only closes it,
            // and the second button opens the store page.
            if (true) {
                String s;
                s = MainActivity.this.getResources().getString(R.string.str_demo_info);
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(MainActivity.m_dlg_main);
                dlgAlert.setTitle("LENZ");
                dlgAlert.setMessage(s);
                dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                dlgAlert.setNegativeButton("Playstore", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //keep the app alive longer while the store is shown
                        m_exit_app_timer = 120;
                        // Counting in 1.5 s ticks, 120 ticks gives about 180 s without a visible
                        // activity before the timer exits. onResume sets the threshold back to 10.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zallerex.heatapp"));
                        MainActivity.this.startActivity(intent);
                    }
                });
                dlgAlert.setCancelable(true);
                dlgAlert.create().show();
            }
        }
    }

    /**
     * True only during updateView and during the programmatic setProgress calls in the touch
     * handler. While it is true, onProgressChanged changes nothing.
     */
    public boolean m_fignore_change = false;

    public void updateView() {
        //ignore seekbar changes while updating
        m_fignore_change = true;

        //draw view
        if (true) {
            // Copies each changed accu mode into the old array while scanning it. The draw view is
            // therefore invalidated only once per change, and a repeated call with the same values
            // does not redraw it.
            boolean finvalidate = false;
            for (int num = 0; num < 4; num++) {
                if (m_in_accu_mode[num] != m_in_accu_mode_old[num]) {
                    finvalidate = true;
                    m_in_accu_mode_old[num] = m_in_accu_mode[num];
                }
            }
            if (finvalidate)
                m_draw_view.invalidate();
        }

        // The battery views are refreshed first, then setStufe passes both levels to the draw
        // view, which repaints only if a level changed.
        updateView_Stufe();
        m_draw_view.setStufe(SettingsActivity.m_stufe_out_jacke, SettingsActivity.m_stufe_out_fuss);

        // The top label names the side that the seek bar currently controls.
        if (SettingsActivity.m_op_mode == 0) {
            TextView tv = (TextView) findViewById(R.id.TextView_Top);
            tv.setText(R.string.str_torso);
        } else {
            TextView tv = (TextView) findViewById(R.id.TextView_Top);
            tv.setText(R.string.str_feet);
        }

        m_fignore_change = false;
    }

    /**
     * Greys out the battery views of the side that is not selected. A side is never greyed while
     * both of its accu modes are 2. For example, with op mode 0, slots 0 and 1 are not grey, and
     * slots 2 and 3 are grey unless m_in_accu_mode[2] and [3] are both 2.
     */
    public void updateView_Stufe() {
        boolean fgray = false;
        if (SettingsActivity.m_op_mode != 0) fgray = true;
        if (m_in_accu_mode[0] == 2 && m_in_accu_mode[1] == 2)
            fgray = false;
        AccuStatusActivity.setLevel(MainActivity.this, R.id.imageView_Batterie_Links_Oben, R.id.textView_Stufe_Links_Oben, 0, fgray);
        AccuStatusActivity.setLevel(MainActivity.this, R.id.imageView_Batterie_Rechts_Oben, R.id.textView_Stufe_Rechts_Oben, 1, fgray);

        fgray = false;
        if (SettingsActivity.m_op_mode == 0) fgray = true;
        if (m_in_accu_mode[2] == 2 && m_in_accu_mode[3] == 2)
            fgray = false;
        AccuStatusActivity.setLevel(MainActivity.this, R.id.imageView_Batterie_Links_Unten, R.id.textView_Stufe_Links_Unten, 2, fgray);
        AccuStatusActivity.setLevel(MainActivity.this, R.id.imageView_Batterie_Rechts_Unten, R.id.textView_Stufe_Rechts_Unten, 3, fgray);
    }


    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the main thread's
     * Looper. Messages posted from Bluetooth callbacks on other threads are therefore handled on
     * the UI thread.
     */
    public class msgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            //get scan device
            if (msg.what == MSG_BT_SCAN_CALLBACK) {
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                // msg.obj must be a BluetoothDevice. The wizard handler is notified only if that
                // screen has set it, and the view refresh is queued rather than run inline.
                m_btle.connectGatt(device);

                //notify StartWizAccuActivity
                if (StartWizAccuActivity.m_handler != null)
                    StartWizAccuActivity.m_handler.sendMessage(Message.obtain(StartWizAccuActivity.m_handler, MSG_BT_SCAN_CALLBACK));

                //notify ME
                m_handler.sendMessage(Message.obtain(m_handler, MSG_UPDATE_VIEW));
            }

            //connected to gatt server
            if (msg.what == MSG_BT_CONNECTED) {
                BluetoothGatt bluetoothGatt = (BluetoothGatt) msg.obj;
                // msg.obj must be the BluetoothGatt that has connected. Service discovery only
                // starts here; its outcome is reported to the GATT callback, not to this handler.
                bluetoothGatt.discoverServices();

                //Notify view
                m_handler.sendMessage(Message.obtain(m_handler, MSG_UPDATE_VIEW));
            }

            //update view
            if (msg.what == MSG_UPDATE_VIEW) {
                //Update views
                updateView();

                //notify AccuStatusActivity
                if (AccuStatusActivity.m_handler != null)
                    AccuStatusActivity.m_handler.sendMessage(Message.obtain(AccuStatusActivity.m_handler, MSG_UPDATE_VIEW));

                //notify InfoActivity
                if (InfoActivity.m_handler != null)
                    InfoActivity.m_handler.sendMessage(Message.obtain(InfoActivity.m_handler, MSG_UPDATE_VIEW));
            }

            //exit app
            if (msg.what == MSG_EXIT_APP) {
                // Lets other code close the app by posting a message, so exitApp runs on the UI
                // thread.
                MainActivity.this.exitApp();
            }

            //bar clicks
            if (msg.what == MSG_TOUCH_BAR_MID) {
                // Bar touches open the Me screen or the accu wizard through the startActivity
                // helper, so their results come back to onActivityResult.
                startActivity(MeActivity.class, ACTIVITY_RESULT_ME);
            }
            if (msg.what == MSG_TOUCH_BAR_RIGHT) {
                startActivity(StartWizAccuActivity.class, ACTIVITY_RESULT_WIZ_ACCU);
            }

            if (msg.what == MSG_TOUCH_XY) {
                // msg.obj must be a Point in draw-view coordinates. It is tested against the body
                // and feet rectangles that onMeasure computed.
                Point point = (Point) msg.obj;

                if (m_draw_view.m_rc_dst_body.contains(point.x, point.y)) {
                    // A tap selects the torso only if slot 0 or 1 has an address and slots 0 and 1
                    // are not both in accu mode 2. These are the same conditions under which
                    // onDraw shows the torso number.
                    if ((SettingsActivity.m_accu_dev_addr[0].length() != 0 || SettingsActivity.m_accu_dev_addr[1].length() != 0)
                            && (m_in_accu_mode[0] != 2 || m_in_accu_mode[1] != 2)
                            ) {
                        SettingsActivity.m_op_mode = 0;
                        {
                            //ignore seekbar changes while updating
                            m_fignore_change = true;
                            SeekBar sb = (SeekBar) findViewById(R.id.seekBar_Stufe);
                            sb.setProgress(SettingsActivity.m_stufe_out_jacke);
                            m_fignore_change = false;
                        }
                        m_draw_view.invalidate();
                        updateView();
                    }

                }
                if (m_draw_view.m_rc_dst_feet.contains(point.x, point.y)) {
                    // Mirrors the torso branch for slots 2 and 3. If the body and feet rectangles
                    // overlapped, one tap could run both branches and the feet choice would win.
                    if ((SettingsActivity.m_accu_dev_addr[2].length() != 0 || SettingsActivity.m_accu_dev_addr[3].length() != 0)
                            && (m_in_accu_mode[2] != 2 || m_in_accu_mode[3] != 2)
                            ) {
                        SettingsActivity.m_op_mode = 1;
                        {
                            //ignore seekbar changes while updating
                            m_fignore_change = true;
                            SeekBar sb = (SeekBar) findViewById(R.id.seekBar_Stufe);
                            sb.setProgress(SettingsActivity.m_stufe_out_fuss);
                            m_fignore_change = false;
                        }
                        m_draw_view.invalidate();
                        updateView();
                    }

                }
            }
        }
    }


    /**
     * Serves as the app's repeating 1.5 s tick. Each tick queues a view update, flips the blink
     * flag and counts the ticks that pass with no visible activity.
     */
    public class TimerUpdate extends CountDownTimer {
        /**
         * Belongs to each timer instance, so a timer made in a new onCreate starts counting from
         * 0.
         */
        int m_exit_app = 0;

        public TimerUpdate(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            m_handler.sendMessage(Message.obtain(m_handler, MSG_UPDATE_VIEW));

            //blink flag
            if (m_accu_blink_flag == 0)
                m_accu_blink_flag = 1;
            else
                m_accu_blink_flag = 0;
            if (m_activity_visible == null) {
                // Counts only ticks while no activity is visible, and is reset by a tick with one
                // visible. With 10 ticks of 1.5 s, the app exits about 15 s after being hidden.
                m_exit_app++;
                // The >= test means that lowering the threshold below a count already reached
                // still exits on the next tick.
                if (m_exit_app >= m_exit_app_timer) {
                    m_exit_app = 0;
                    m_dlg_main.exitApp();

                }
            } else m_exit_app = 0;
            // Restarts the count-down from inside onFinish, which is what makes the timer repeat.
            start();
        }

        /**
         * Left empty because all periodic work happens in onFinish; with the interval equal to the
         * duration, ticks would add nothing.
         */
        public void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Threshold for TimerUpdate, in ticks. It is static so the dialog and onResume can change it.
     */
    static public int m_exit_app_timer = 10;

    /**
     * Saves settings, removes the notification and calls startScan(false, true) and then
     * disconnect on BTLE before ending the activity. The order makes sure state is stored before
     * the process goes away.
     */
    public void exitApp() {
        //Save state
        m_settings.saveSettings();


        //remove notification
        showNotification(false, m_dlg_main);

        //Close ble
        m_btle.startScan(false, true);
        m_btle.disconnect();

        finish();
        // System.exit ends the whole process, including the activities that sit on top of this
        // one.
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Static so other classes can call it with any Context. With fshow false it only cancels
     * ID_NOTIFICATION; otherwise it posts that notification.
     */
    public static void showNotification(boolean fshow, Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (fshow == false) {
            mNotificationManager.cancel(ID_NOTIFICATION);
        } else {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("LENZ")
                            .setContentText("Close App");

            // Tapping the notification opens NotificationActivity. The back stack is built from
            // its declared parent through TaskStackBuilder.
            Intent resultIntent = new Intent(context, NotificationActivity.class);

            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(NotificationActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            // FLAG_UPDATE_CURRENT keeps a single PendingIntent with request code 0 and refreshes
            // its extras when this method is called again.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            // Posting with the same id replaces any notification shown earlier, so repeated calls
            // never stack up.
            mNotificationManager.notify(ID_NOTIFICATION, mBuilder.build());
        }
    }

    /**
     * Paints the torso picture above the feet picture at the current levels, plus the level
     * numbers. It also provides the rectangles that msgHandler uses for hit tests.
     */
    public class DrawView extends View {
        Paint paint = new Paint();
        public int m_stufe_body = 0;
        public int m_stufe_feet = 0;
        /**
         * Starting at -1, a value no level takes, makes the first setStufe call always invalidate.
         */
        public int m_stufe_body_old = -1;
        public int m_stufe_feet_old = -1;
        public int m_parent_width = 0;
        public int m_parent_height = 0;
        public float m_scale_factor_x = 1;
        public float m_scale_factor_y = 1;

        /**
         * Indexed by heat level, 0 to 9. onDraw skips any level outside that range instead of
         * indexing past the arrays.
         */
        public Bitmap[] m_bm_stufe_body = new Bitmap[10];
        public Bitmap[] m_bm_stufe_feet = new Bitmap[10];

        public Rect m_rc_src = new Rect(0, 0, 0, 0);
        public Rect m_rc_dst_body = new Rect(0, 0, 0, 0);
        public Rect m_rc_dst_feet = new Rect(0, 0, 0, 0);

        /**
         * All 20 bitmaps are decoded once, at construction, so onDraw only draws and does no
         * decoding.
         */
        public DrawView(Context context) {
            super(context);

            m_bm_stufe_body[0] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_body_0);
            m_bm_stufe_body[1] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_body_1);
            m_bm_stufe_body[2] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_body_2);
            m_bm_stufe_body[3] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_body_3);
            m_bm_stufe_body[4] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_body_4);
            m_bm_stufe_body[5] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_body_5);
            m_bm_stufe_body[6] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_body_6);
            m_bm_stufe_body[7] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_body_7);
            m_bm_stufe_body[8] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_body_8);
            m_bm_stufe_body[9] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_body_9);

            m_bm_stufe_feet[0] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_feet_0);
            m_bm_stufe_feet[1] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_feet_1);
            m_bm_stufe_feet[2] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_feet_2);
            m_bm_stufe_feet[3] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_feet_3);
            m_bm_stufe_feet[4] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_feet_4);
            m_bm_stufe_feet[5] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_feet_5);
            m_bm_stufe_feet[6] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_feet_6);
            m_bm_stufe_feet[7] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_feet_7);
            m_bm_stufe_feet[8] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_feet_8);
            m_bm_stufe_feet[9] = BitmapFactory.decodeResource(getResources(), R.drawable.heatlevel_feet_9);
        }

        /**
         * Always stores the new levels, but invalidates only when either level differs from the
         * previous call.
         */
        public void setStufe(int stufe_body, int stufe_feet) {
            m_stufe_body = stufe_body;
            m_stufe_feet = stufe_feet;
            if (m_stufe_feet_old != m_stufe_feet || m_stufe_body_old != m_stufe_body) {
                invalidate();
            }
            m_stufe_feet_old = m_stufe_feet;
            m_stufe_body_old = m_stufe_body;
        }

        /**
         * Recomputes the layout from the measured size. The rectangles keep the bitmaps' own pixel
         * size and are not scaled.
         */
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            m_parent_width = MeasureSpec.getSize(widthMeasureSpec);
            m_parent_height = MeasureSpec.getSize(heightMeasureSpec);

            // Ratios to a 1080 x 1920 reference size. For example, a width of 720 gives 0.667.
            m_scale_factor_x = (float) m_parent_width / 1080;
            m_scale_factor_y = (float) m_parent_height / 1920;

            // The source rectangle is the full size of body bitmap 0, and the same rectangle is
            // used when drawing the feet bitmaps.
            m_rc_src.right = m_bm_stufe_body[0].getWidth();
            m_rc_src.bottom = m_bm_stufe_body[0].getHeight();
            // Centers the torso picture and puts it 2% down from the top. For example, with a 1080
            // x 1920 view and a 600 x 700 bitmap: left 540 - 300 = 240, top (int) 38.4 = 38, right
            // 840, bottom 738.
            m_rc_dst_body.left = m_parent_width / 2 - m_rc_src.width() / 2;
            m_rc_dst_body.top = (int) (m_parent_height * 0.02f);
            m_rc_dst_body.right = m_rc_dst_body.left + m_bm_stufe_body[0].getWidth();
            m_rc_dst_body.bottom = m_rc_dst_body.top + m_bm_stufe_body[0].getHeight();

            // The feet rectangle starts exactly where the torso one ends. In the example above its
            // top is 738, with the same left edge of 240.
            m_rc_dst_feet.left = m_rc_dst_body.left;
            m_rc_dst_feet.top = m_rc_dst_body.bottom;
            m_rc_dst_feet.right = m_rc_dst_feet.left + m_bm_stufe_feet[0].getWidth();
            m_rc_dst_feet.bottom = m_rc_dst_feet.top + m_bm_stufe_feet[0].getHeight();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // The range guard keeps an out-of-range level from indexing past the 10-entry array;
            // for such a level the picture is skipped.
            if (m_stufe_body >= 0 && m_stufe_body <= 9)
                canvas.drawBitmap(m_bm_stufe_body[m_stufe_body], m_rc_src, m_rc_dst_body, this.paint);
            if (m_stufe_feet >= 0 && m_stufe_feet <= 9) {
                canvas.drawBitmap(m_bm_stufe_feet[m_stufe_feet], m_rc_src, m_rc_dst_feet, this.paint);
            }
            // The text size is a fixed 100 pixels and is not adjusted by the scale factors.
            paint.setTextSize(100);

            //Body text
            paint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
            // The torso number is drawn only when the torso side can be selected. It is red when
            // op mode 0 is active and gray otherwise.
            if (
                (SettingsActivity.m_accu_dev_addr[0].length() != 0 || SettingsActivity.m_accu_dev_addr[1].length() != 0)
                        && (m_in_accu_mode[0] != 2 || m_in_accu_mode[1] != 2)
            ) {

                if (SettingsActivity.m_op_mode == 0)
                    paint.setColor(Color.RED);
                else
                    paint.setColor(Color.GRAY);
                String s = String.format("%d", m_stufe_body);
                float width = paint.measureText(s);
                // The text is centered horizontally, with its baseline at 70% of the torso
                // rectangle's height. With top 38 and height 700, the baseline is at 38 + 490 =
                // 528.
                canvas.drawText(s, m_parent_width / 2 - width / 2, (float) (m_rc_dst_body.top + m_rc_dst_body.height() * 0.7), paint);
            }

            //Feet text
            if (
                    (SettingsActivity.m_accu_dev_addr[2].length() != 0 || SettingsActivity.m_accu_dev_addr[3].length() != 0)
                            && (m_in_accu_mode[2] != 2 || m_in_accu_mode[3] != 2)
            ) {
                // The feet number follows the same rules as the torso number, using slots 2 and 3
                // and op mode 1.
                if (SettingsActivity.m_op_mode == 1)
                    paint.setColor(Color.RED);
                else
                    paint.setColor(Color.GRAY);
                String s = String.format("%d", m_stufe_feet);
                float width = paint.measureText(s);
                // The baseline sits lower here, at 80% of the feet rectangle's height; with top
                // 738 and height 700, it is at 738 + 560 = 1298.
                canvas.drawText(s, m_parent_width / 2 - width / 2, (float) (m_rc_dst_feet.top + m_rc_dst_feet.height() * 0.8), paint);
            }
        }
    }

    /**
     * Starts a new RegisterThread each time it is called while registration is enabled and not yet
     * confirmed. It is called from onCreate and after wizard results, so more than one thread can
     * be started over time.
     */
    public void register() {

        if (SettingsActivity.m_registration == true && SettingsActivity.m_registration_ok == false) {
            m_register_thread = new Thread(new RegisterThread());
            m_register_thread.start();
        }
    }
}
