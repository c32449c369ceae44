/*
 * Runs the app once from the splash screen to the home screen and prints what it shows, asserting
 * nothing. Bluetooth shadows and shared preferences are prepared first. The splash intent is then
 * followed to the home screen, the pack advertises and the main looper runs for two seconds.
 * Finally the four pack labels, the level written to the pack and a PNG of the window are output.
 */
package com.zallerex.heatappdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.BatteryPack;

/**
 * Starts the app the way the phone does, under Robolectric as its host: a phone with Bluetooth LE
 * switched on and one stand-in pack in range, whose address the pack wizard stored in slot 0
 * (torso left). Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both the LE feature and an enabled adapter are set before any screen is built, so they
        // are in place when the app first checks Bluetooth.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BatteryPack pack = new BatteryPack("LBP_01", "00:11:22:33:44:01");
        // 80 is reported both as the battery byte and as the percent field of the pack's status
        // text.
        pack.setPercent(80);
        // The address saved for slot 0 equals the pack's address, so the advertisement below can
        // be matched to that slot.
        app.getSharedPreferences("hmi_master_settings", 0).edit()
                .putString("m_accu_dev_name_0", "LBP_01").putString("m_accu_dev_addr_0", "00:11:22:33:44:01")
                .putInt("m_op_mode", 0).putInt("m_stufe_out_jacke", 4).commit();

        Robolectric.buildActivity(StartActivity.class).setup();
        // 1100 ms covers the splash screen's one-second delay with margin; the intent it started
        // is taken from the application's shadow and replayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Intent next = shadowOf(app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        // advertise reaches only scans already running, so it must follow the home screen's setup;
        // the next two seconds of looper time let connection and writes happen.
        pack.advertise();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("Home screen: " + ((TextView) main.findViewById(R.id.TextView_Top)).getText()
                + ", heat level " + ((SeekBar) main.findViewById(R.id.seekBar_Stufe)).getProgress()
                + ", " + ((TextView) main.findViewById(R.id.TextView_LED_Bottom)).getText());
        String[] names = {"torso left", "torso right", "feet left", "feet right"};
        int[] ids = {R.id.textView_Stufe_Links_Oben, R.id.textView_Stufe_Rechts_Oben, R.id.textView_Stufe_Links_Unten, R.id.textView_Stufe_Rechts_Unten};
        // ids and names are parallel in slot order 0 to 3; a hidden label counts as no pack, and a
        // non-zero m_connected entry counts as connected.
        for (int num = 0; num < 4; num++) {
            TextView tv = (TextView) main.findViewById(ids[num]);
            System.out.println("Pack " + names[num] + ": "
                    + (tv.getVisibility() == View.VISIBLE ? tv.getText() + (MainActivity.m_connected[num] != 0 ? ", connected" : ", offline") : "none"));
        }
        byte[] written = pack.writtenLevel();
        // writtenLevel is null until the app has opened a GATT connection to the pack.
        System.out.println("Level written to the pack: " + (written == null ? "none" : new String(written)));

        View root = main.getWindow().getDecorView();
        // The qualifiers give 360×640 dp at xxhdpi, three pixels per dp, so the bitmap is sized
        // from a window of about 1080×1920 pixels; native graphics mode makes the drawing real.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the run must start at the project
        // root.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
    }
}
