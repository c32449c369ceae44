/*
 * Checks the two custom views without an activity. Each is measured and laid out at a fixed size
 * by layout(). BatterieView is then drawn onto a canvas whose shadow description lists the bitmaps
 * drawn. TouchView is fed touch-down events while a main-looper handler collects the messages it
 * posts.
 */
package com.zallerex.heatappdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

public class ViewsTest extends AppTest {

    static void layout(View v, int w, int h) {
        // EXACTLY specs force the given size whatever the view asks for, and layout at (0,0) gives
        // it the size its drawing scales from.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    @Test
    public void batterieViewDrawsFourPacksAtFixedPlacesScaled() {
        BatterieView v = new BatterieView(app);
        layout(v, 540, 960);
        v.setLevel(0, 3, 7, 6);
        Canvas canvas = new Canvas(Bitmap.createBitmap(540, 960, Bitmap.Config.ARGB_8888));
        v.draw(canvas);
        String[] drawn = ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDescription().split("\n");
        assertEquals(4, drawn.length);
        // The drawn height and width, 291 and 175, are pinned, so any change in scaling breaks
        // this line.
        assertTrue(drawn[1].startsWith("Bitmap for resource:com.zallerex.heatappdemo:drawable/akku_0 at (90,340) with height=291 and width=175"));
        assertTrue(drawn[2].startsWith("Bitmap for resource:com.zallerex.heatappdemo:drawable/akku_3_green at (800,340)"));
        assertTrue(drawn[3].startsWith("Bitmap for resource:com.zallerex.heatappdemo:drawable/akku_6_green at (800,940)"));
        // Both rectangles are 87.5 wide and 145.5 high (487.5 − 400, 315.5 − 170), so only the
        // position depends on the slot.
        assertEquals(new RectF(400, 170, 487.5f, 315.5f), v.mkScaledRect(1));
        assertEquals(new RectF(45, 470, 132.5f, 615.5f), v.mkScaledRect(2));
    }

    @Test
    public void touchViewSendsAreaMessagesAndLocksForHalfASecond() {
        List<Message> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles the original after
                // handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
        TouchView v = new TouchView(app, handler);
        layout(v, 1080, 1920);
        // Bottom-left, bottom-middle, bottom-right, top-left, top-right and centre of a 1080×1920
        // view must post what 1 to 6 in that order; only the centre returns false, yet it still
        // posts, with the point as obj.
        float[][] points = {{10, 1900}, {540, 1900}, {1070, 1900}, {10, 10}, {1070, 10}, {540, 960}};
        boolean[] consumed = {true, true, true, true, true, false};
        for (int i = 0; i < points.length; i++) {
            long t = SystemClock.uptimeMillis();
            assertEquals(consumed[i], v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[i][0], points[i][1], 0)));
            // Runs the posted message so it is in got before the lookup.
            idle(0);
            assertEquals(i + 1, got.get(i).what);
            // Locked: a second touch right away is ignored.
            assertFalse(v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));
            // Half a second of looper time ends the lock before the next point.
            idle(500);
        }
        assertEquals(6, got.size());
        assertEquals(new Point(540, 960), got.get(5).obj);
    }
}
