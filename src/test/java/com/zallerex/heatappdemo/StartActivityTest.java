package com.zallerex.heatappdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartActivityTest extends AppTest {

    @Test
    public void splashOpensHomeScreenAfterOneSecond() {
        // Back within the second: the home screen does not open.
        ActivityController<StartActivity> left = Robolectric.buildActivity(StartActivity.class).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        idle(1100);
        assertNull(shadowOf(left.get()).peekNextStartedActivity());

        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        idle(900);
        assertNull(shadowOf(start.get()).peekNextStartedActivity());
        idle(200);
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.seekBar_Stufe));
        assertNotNull(main.m_draw_view);
        assertEquals(main, MainActivity.m_avtivity_visible);
    }
}
