/*
 * Base test class. A @Before step puts every static the app shares back to its start value, and
 * helpers store pack slots, switch Bluetooth on, start and drive the home screen, and read views.
 * startMain keeps the home screen's controller in main, which open, returnResult and tapPacks use,
 * so it has to run first. Time moves only through idle, which advances the main looper's clock and
 * runs whatever falls due.
 */
package com.zallerex.heatappdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Base of the tests: a fresh app state, since the app keeps its state in statics that outlive a
 * test, and the registration server set to this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Application app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        MainActivity.m_activity_visible = null;
        MainActivity.m_dlg_main = null;
        MainActivity.m_btle = null;
        MainActivity.m_exit_app_timer = 10;
        MainActivity.m_accu_blink_flag = 0;
        MainActivity.mLeDevices_Scan = new ArrayList<>();
        Arrays.fill(MainActivity.mLeDevices, null);
        Arrays.fill(MainActivity.mBluetoothGatt, null);
        // The arrays are filled in place rather than replaced, so the array objects the app holds
        // keep their length.
        for (int[] a : new int[][]{MainActivity.m_in_prozent, MainActivity.m_in_accu_mode, MainActivity.m_in_accu_mode_old,
                MainActivity.m_in_current, MainActivity.m_in_heat_step, MainActivity.m_connected})
            Arrays.fill(a, 0);
        Arrays.fill(SettingsActivity.m_accu_dev_name, "");
        Arrays.fill(SettingsActivity.m_accu_dev_addr, "");
        SettingsActivity.m_op_mode = 0;
        SettingsActivity.m_stufe_out_jacke = 0;
        SettingsActivity.m_stufe_out_fuss = 0;
        StartWizAccuActivity.m_dlg = null;
        StartWizAccuActivity.m_handler = null;
        StartWizAccuActivity.m_num_accu = 0;
        AccuStatusActivity.m_handler = null;
        AccuStatusActivity.m_accu_touched = 0;
        AccuDetailActivity.m_handler = null;
        InfoActivity.m_handler = null;
        BTLE.m_gatt_services_read_pending = 0;
        BTLE.mNotifyCharacteristic = null;
        prefs().edit().putString("m_register_host", "127.0.0.1").commit();
    }

    SharedPreferences prefs() {
        // The file name must match the one the app loads its settings from, or stored slots and
        // levels would not reach it. Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("hmi_master_settings", 0);
    }

    /**
     * Stores a pack in a slot, as the wizard's Save does.
     */
    void storeSlot(int num, String name, String addr) {
        // commit writes at once, so a screen started right after sees the slot; the keys end with
        // the slot number.
        prefs().edit().putString("m_accu_dev_name_" + num, name).putString("m_accu_dev_addr_" + num, addr).commit();
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A phone with Bluetooth LE, switched on.
     */
    void bluetoothOn() {
        // Both the LE feature flag and an enabled adapter are set. Without the feature flag, the
        // home screen reports missing Bluetooth LE, as MainActivityTest shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
    }

    ActivityController<MainActivity> main;

    MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the messages posted during setup before the test looks at the screen.
        idle(0);
        return main.get();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Opens a screen that the home screen started, which pauses the home screen.
     */
    <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The assert checks that the intent targets the class being opened. Pausing the home
        // screen mirrors Android leaving it for the new screen.
        main.pause();
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Hands the result of a finished screen to the home screen, as Android does, and returns the
     * screen that the home screen opens next, or null.
     */
    Intent returnResult(Intent started, Activity finished) {
        assertTrue(finished.isFinishing());
        // The finished screen's result code is delivered with null data. The home screen then
        // resumes and its follow-up messages run.
        shadowOf(main.get()).receiveResult(started, shadowOf(finished).getResultCode(), null);
        main.resume();
        idle(0);
        return nextForResult(main.get());
    }

    static Intent nextForResult(Activity a) {
        // Each call takes the next recorded intent off the list, so the same intent is never
        // returned twice.
        ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    /**
     * A tap on the right of the home screen's bottom bar, which opens the pack wizard.
     */
    Intent tapPacks() {
        View v = main.get().m_touch_view;
        // Five pixels in from the bottom-right corner lands on the right part of the bar.
        touch(v, v.getWidth() - 5, v.getHeight() - 5);
        return nextForResult(main.get());
    }

    static void touch(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Only a press is sent; recycle returns the event to the pool once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle(0);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The drawable resource of a view's background.
     */
    static int background(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * The number of messages waiting in the main looper whose description holds the text.
     */
    static int pending(String text) {
        StringBuilder queue = new StringBuilder();
        Looper.getMainLooper().dump(queue::append, "");
        // Pattern.quote makes characters such as $ and . literal, and the -1 limit keeps trailing
        // empty pieces. The number of pieces minus one is therefore the number of hits: two hits
        // split the text into three pieces and give 2.
        return queue.toString().split(Pattern.quote(text), -1).length - 1;
    }

    static boolean connected(int num) {
        return MainActivity.m_connected[num] == BluetoothGatt.STATE_CONNECTED;
    }
}
