/*
 * Checks the splash screen: it must start nothing within 900 ms, and by 1100 ms it must start
 * MainActivity and finish. The home screen built from that intent must have its seek bar and
 * drawing view and register itself as visible.
 */
package com.zallerex.heatappdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartActivityTest extends AppTest {

    @Test
    public void splashOpensHomeScreenAfterOneSecond() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        idle(900);
        // peek leaves the intent queued while getNext below removes it; the two idle calls bracket
        // the one-second delay.
        assertEquals(null, shadowOf(start.get()).peekNextStartedActivity());
        idle(200);
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.seekBar_Stufe));
        assertNotNull(main.m_draw_view);
        assertEquals(main, MainActivity.m_activity_visible);
    }
}
