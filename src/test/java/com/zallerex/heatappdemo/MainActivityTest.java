/*
 * Tests the home screen. It covers what the screen shows and posts on start, and how the seek bar,
 * taps on the body picture and the LED picture change the selected pair, its level and the saved
 * settings. It also covers how the app closes through the notification or after being hidden for
 * ten timer ticks, and which screen opens for each request and result code. Closing ends in
 * System.exit, which exits traps through a temporary SecurityManager, so the test can carry on and
 * check what was cleaned up and saved with assertClosed.
 */
package com.zallerex.heatappdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

public class MainActivityTest extends AppTest {


    /**
     * The drawable resource that d was loaded from.
     */
    static int resId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void homeScreenShowsPairsWithPacksPostsNotificationAndAsksForBluetooth() {
        storeSlot(0, "LBP_01", "00:11:22:33:44:01");
        prefs().edit().putInt("m_op_mode", 0).putInt("m_stufe_out_jacke", 3).putInt("m_stufe_out_fuss", 5).commit();
        // bluetoothOn is not called, so the start shows the missing Bluetooth LE message and asks
        // to enable the adapter.
        MainActivity main = startMain();

        assertEquals(app.getString(R.string.str_missing_btle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        Intent enable = nextForResult(main);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MainActivity.ID_NOTIFICATION);
        assertEquals("LENZ", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Close App", n.extras.getString(Notification.EXTRA_TEXT));

        // Op mode 0 selects the torso pair, so the seek bar shows its level 3 rather than the feet
        // level 5.
        assertEquals("Torso", text(main, R.id.TextView_Top));
        assertEquals(3, ((SeekBar) main.findViewById(R.id.seekBar_Stufe)).getProgress());
        assertEquals("0%", text(main, R.id.textView_Stufe_Links_Oben));
        // Slot 0 is stored but never connected, so it shows 0% and the offline picture. Slot 2 is
        // not stored, and its text is hidden.
        assertEquals(R.drawable.akku_0_offline, background(main, R.id.imageView_Batterie_Links_Oben));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.textView_Stufe_Links_Unten).getVisibility());

        // Only the torso pair has a pack: one level number, red as the selected pair.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // onDraw is called by hand on a bitmap canvas, so the drawn text can be read back from the
        // shadow.
        main.m_draw_view.onDraw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(1, drawn.getTextHistoryCount());
        assertEquals("3", drawn.getDrawnTextEvent(0).text);
        assertEquals(Color.RED, drawn.getDrawnTextEvent(0).paint.getColor());
        // The bar draws its second and third captions also when the first is empty.
        main.m_bar_view.setBarCaption("", "Me", "Packs");
        Canvas bar = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        main.m_bar_view.onDraw(bar);
        assertEquals(2, ((ShadowLegacyCanvas) Shadow.extract(bar)).getTextHistoryCount());

        // The user switches Bluetooth on: the scan starts.
        shadowOf(adapter()).setEnabled(true);
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(MainActivity.m_fscanning);
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void seekBarDragSetsSelectedPairLevelVibratesAndShowsDemoDialog() {
        bluetoothOn();
        storeSlot(2, "LBP_03", "00:11:22:33:44:03");
        prefs().edit().putInt("m_op_mode", 1).putInt("m_stufe_out_jacke", 2).commit();
        MainActivity main = startMain();
        SeekBar sb = (SeekBar) main.findViewById(R.id.seekBar_Stufe);
        // Down, move and up at the right end of the bar, at mid-height, drag it to the maximum.
        int y = sb.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            sb.dispatchTouchEvent(MotionEvent.obtain(t, t, action, sb.getWidth() - 1, y, 0));
        idle(0);

        // Op mode 1 makes the feet pair the selected one, so only its level moves to the maximum
        // of 9 and the torso level stays 2.
        assertEquals(9, SettingsActivity.m_stufe_out_fuss);
        assertEquals(2, SettingsActivity.m_stufe_out_jacke);
        assertEquals(9, main.m_draw_view.m_stufe_feet);
        // The level change also vibrates for 18 ms.
        assertEquals(18, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.str_demo_info), shadowOf(dialog).getMessage());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button of the demo dialog opens a store page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zallerex.heatapp", store.getDataString());
        // The exit timer reads 120 afterwards, instead of the 10 that the reset set.
        assertEquals(120, MainActivity.m_exit_app_timer);
    }

    @Test
    public void tapOnImageSelectsPairOnlyWhenItHasAPack() {
        bluetoothOn();
        storeSlot(0, "LBP_01", "00:11:22:33:44:01");
        storeSlot(3, "LBP_04", "00:11:22:33:44:04");
        prefs().edit().putInt("m_op_mode", 0).putInt("m_stufe_out_jacke", 2).putInt("m_stufe_out_fuss", 6).commit();
        MainActivity main = startMain();
        MainActivity.DrawView dv = main.m_draw_view;

        // A tap on the middle of the feet area selects the feet pair, whose slot 3 holds a pack,
        // and the seek bar jumps to the feet level 6.
        touch(main.m_touch_view, dv.m_rc_dst_feet.centerX(), dv.m_rc_dst_feet.centerY());
        assertEquals(1, SettingsActivity.m_op_mode);
        assertEquals(6, ((SeekBar) main.findViewById(R.id.seekBar_Stufe)).getProgress());
        assertEquals("Feet", text(main, R.id.TextView_Top));
        assertEquals(2, SettingsActivity.m_stufe_out_jacke);

        // Without a torso pack, a tap on the body selects nothing.
        SettingsActivity.m_accu_dev_addr[0] = "";
        idle(500);
        touch(main.m_touch_view, dv.m_rc_dst_body.centerX(), dv.m_rc_dst_body.centerY());
        assertEquals(1, SettingsActivity.m_op_mode);
    }

    @Test
    public void ledImageTogglesHunterModeAndSavesIt() {
        bluetoothOn();
        MainActivity main = startMain();
        ImageView led = (ImageView) main.findViewById(R.id.imageView_Hunter_Mode);
        // Hunter mode starts off, which shows LED ON.
        assertEquals("LED ON", text(main, R.id.TextView_LED_Bottom));

        led.performClick();
        assertEquals("LED OFF", text(main, R.id.TextView_LED_Bottom));
        assertEquals(R.drawable.led_off, resId(led.getDrawable()));
        // The default passed to getBoolean is the opposite of the expected value, so the assert
        // only passes if the key was written.
        assertTrue(prefs().getBoolean("m_hunter_mode", false));

        led.performClick();
        assertEquals("LED ON", text(main, R.id.TextView_LED_Bottom));
        assertEquals(R.drawable.led_on, resId(led.getDrawable()));
        assertFalse(prefs().getBoolean("m_hunter_mode", true));
    }

    /**
     * Runs r with System.exit trapped, and returns whether the app exited.
     */
    static boolean exits(Runnable r) {
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything, including the later reset to the old manager.
        // checkExit throws, so System.exit unwinds back here instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
            return false;
        } catch (SecurityException e) {
            // Only a normal exit with status 0 counts.
            assertEquals("exit 0", e.getMessage());
            return true;
        } finally {
            System.setSecurityManager(old);
        }
    }

    void assertClosed() {
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MainActivity.ID_NOTIFICATION));
        assertFalse(MainActivity.m_fscanning);
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        // Both closing tests set the torso level to 7 before the close, so a 7 in the preferences
        // shows that the settings were saved.
        assertEquals(7, prefs().getInt("m_stufe_out_jacke", 0));
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void notificationClosesTheApp() {
        bluetoothOn();
        startMain();
        SettingsActivity.m_stufe_out_jacke = 7;
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MainActivity.ID_NOTIFICATION);
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        // The notification's content intent holds a stack of intents, and the last one is the
        // screen it opens on top.
        Intent close = stack[stack.length - 1];
        assertEquals(NotificationActivity.class.getName(), close.getComponent().getClassName());
        // Creating NotificationActivity is enough to close the app.
        assertTrue(exits(() -> Robolectric.buildActivity(NotificationActivity.class, close).create()));
        assertClosed();
    }

    @Test
    public void appExitsAfterTenTicksWithNoScreenVisible() {
        bluetoothOn();
        startMain();
        // A recreated home screen runs one update timer and one poll timer, so the blink flag
        // turns on each tick.
        main.recreate();
        // The message text names the CountDownTimer class, so the count is the number of timers
        // waiting in the looper.
        assertEquals(2, pending("target=" + CountDownTimer.class.getName()));
        int blink = MainActivity.m_accu_blink_flag;
        idle(1500);
        assertEquals(1 - blink, MainActivity.m_accu_blink_flag);
        SettingsActivity.m_stufe_out_jacke = 7;
        // Hidden ticks count again from zero after a tick with the screen visible.
        main.pause();
        idle(9000);
        main.resume();
        idle(1500);
        main.pause();
        // After the last visible tick, 14 s hidden is still short of ten ticks and 16 s passes
        // them, so the app exits only in the second call.
        assertFalse(exits(() -> idle(14000)));
        assertTrue(exits(() -> idle(2000)));
        assertClosed();
    }

    @Test
    public void returningScreensAreRoutedByRequestAndResult() {
        bluetoothOn();
        MainActivity main = startMain();
        assertTrue(MainActivity.m_fscanning);
        int[][] routes = {
                {MainActivity.ACTIVITY_RESULT_WIZ_ACCU, 10},
                {MainActivity.ACTIVITY_RESULT_PRODUCT_DETAIL, 5},
                {MainActivity.ACTIVITY_RESULT_PRODUCT_DOCU, 4},
                {MainActivity.ACTIVITY_RESULT_PRODUCT_DETAIL, 3},
                {MainActivity.ACTIVITY_RESULT_ACCU_STATUS, 10},
                {MainActivity.ACTIVITY_RESULT_ME, 3},
                {MainActivity.ACTIVITY_RESULT_ME, 10},
                {MainActivity.ACTIVITY_RESULT_PRODUCT_DETAIL, 1}};
        Class<?>[] opened = {ProductDetailActivity.class, ProductDocuActivity.class, ProductDetailActivity.class,
                StartWizAccuActivity.class, StartWizAccuActivity.class, StartWizAccuActivity.class, null, null};
        for (int i = 0; i < routes.length; i++) {
            // onActivityResult is called directly with each pair of request and result codes, and
            // nextForResult takes the screen it started, if any. For example, the wizard's result
            // 10 opens ProductDetailActivity, and a product detail result of 1 opens nothing.
            main.onActivityResult(routes[i][0], routes[i][1], null);
            Intent next = nextForResult(main);
            assertEquals("route " + i, opened[i] == null ? null : opened[i].getName(), next == null ? null : next.getComponent().getClassName());
        }
        // Me's Edit (10) stops the scan that the start began.
        assertFalse(MainActivity.m_fscanning);
    }
}
