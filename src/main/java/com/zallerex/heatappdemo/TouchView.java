/*
 * Invisible overlay that splits its measured area into five hit rectangles and reports each
 * ACTION_DOWN to the handler given at construction. onMeasure must run before touches mean
 * anything, since the rectangles start empty and are rebuilt on each measure pass. After any
 * reported press a 500 ms TimerTouchLock blocks further presses, so a quick second tap is dropped.
 */
package com.zallerex.heatappdemo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay that draws nothing and turns touches into messages for m_handler. The MSG_TOUCH_BAR
 * codes 1..3 are the bottom bar thirds, MSG_TOUCH_TOP 4 and 5 the top halves, and MSG_TOUCH_XY 6
 * anywhere else, with the touch point attached.
 */
public class TouchView extends View{

    Handler m_handler= null;
    /**
     * Bar height in design pixels for a 1920-pixel-tall screen; onMeasure scales it by
     * m_scale_factor_y.
     */
    public int m_bar_height= 150; // Menue-Bar
    public int m_parent_width= 0;
    public int m_parent_height= 0;
    public float  m_scale_factor_x= 1;
    public float m_scale_factor_y= 1;
    public TimerTouchLock m_timer_touch_lock;
    /**
     * 0 lets ACTION_DOWN through, 1 blocks it; set on every reported press and cleared by
     * TimerTouchLock.onFinish.
     */
    public int m_touch_lock= 0;

    Rect m_rc_top_left= new Rect(0, 0, 0, 0);
    Rect m_rc_top_right= new Rect(0, 0, 0, 0);
    Rect m_rc_bar_left= new Rect(0, 0, 0, 0);
    Rect m_rc_bar_mid= new Rect(0, 0, 0, 0);
    Rect m_rc_bar_right= new Rect(0, 0, 0, 0);


    public TouchView(Context context)
    {
        super(context);
        m_timer_touch_lock= new TimerTouchLock(500, 500);

    }

    public TouchView(Context context, Handler handler)
    {
        super(context);
        m_handler= handler;
        m_timer_touch_lock= new TimerTouchLock(500, 500);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Layout is designed for 1080x1920 and scaled to the actual size
        m_parent_width= MeasureSpec.getSize(widthMeasureSpec);
        m_parent_height= MeasureSpec.getSize(heightMeasureSpec);
        m_scale_factor_x= (float)m_parent_width / 1080;
        m_scale_factor_y= (float)m_parent_height / 1920;
        // Worked example for 720x1280: scale_y is 0.667, bar_height is (int)(150 * 0.667) = 100,
        // the bar rows span y 1180..1280, the thirds split x at 240 and 480, and the top halves
        // split at 360 with y 0..100.
        int w3= (m_parent_width / 3);
        int bar_height= (int)(m_bar_height * m_scale_factor_y);
        m_rc_bar_left.top= m_rc_bar_mid.top= m_rc_bar_right.top= (m_parent_height  - bar_height);
        m_rc_bar_left.bottom= m_rc_bar_mid.bottom= m_rc_bar_right.bottom= m_parent_height;

        // The top rectangles keep top 0 from construction; only their bottom and horizontal edges
        // are set here.
        m_rc_top_left.left= 0;
        m_rc_top_left.right= m_parent_width / 2;
        m_rc_top_left.bottom= bar_height;

        m_rc_top_right.left= m_parent_width / 2;
        m_rc_top_right.right= m_parent_width;
        m_rc_top_right.bottom= bar_height;

        m_rc_bar_left.left= 0;
        m_rc_bar_left.right= w3;
        m_rc_bar_mid.left= w3;
        m_rc_bar_mid.right= w3 * 2;
        // The right third ends at the full width, so it absorbs the remainder of the division by
        // 3; a width of 1081 gives 0-360, 360-720 and 720-1081.
        m_rc_bar_right.left= w3 * 2;
        m_rc_bar_right.right= m_parent_width;
    }


    @Override
    public void onDraw(Canvas canvas) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();

        if(action == MotionEvent.ACTION_DOWN)
        {
            // Ignore touches until TimerTouchLock has released the lock
            if (m_touch_lock != 0)
                return false;

            // Rect.contains includes the left and top edges but not the right and bottom, so x
            // exactly at w3 lands in the middle third. Bar areas are tested before the top areas,
            // so on a view shorter than two bar heights an overlapping point counts as a bar
            // press.
            if(m_rc_bar_left.contains((int)x, (int)y))
            {
                m_handler.sendMessage(Message.obtain(m_handler, MainActivity.MSG_TOUCH_BAR_LEFT));
                // The lock lasts as long as TimerTouchLock, which is 500 ms. Calling start() again
                // restarts that countdown.
                m_touch_lock= 1;
                m_timer_touch_lock.start();
                return true;
            }
            else if(m_rc_bar_mid.contains((int)x, (int)y))
            {
                m_handler.sendMessage(Message.obtain(m_handler, MainActivity.MSG_TOUCH_BAR_MID));
                m_touch_lock= 1;
                m_timer_touch_lock.start();
                return true;
            }
            else if(m_rc_bar_right.contains((int)x, (int)y))
            {
                m_handler.sendMessage(Message.obtain(m_handler, MainActivity.MSG_TOUCH_BAR_RIGHT));
                m_touch_lock= 1;
                m_timer_touch_lock.start();
                return true;
            }
            else if(m_rc_top_left.contains((int)x, (int)y))
            {
                m_handler.sendMessage(Message.obtain(m_handler, MainActivity.MSG_TOUCH_TOP_LEFT));
                m_touch_lock= 1;
                m_timer_touch_lock.start();
                return true;
            }
            else if(m_rc_top_right.contains((int)x, (int)y))
            {
                m_handler.sendMessage(Message.obtain(m_handler, MainActivity.MSG_TOUCH_TOP_RIGHT));
                m_touch_lock= 1;
                m_timer_touch_lock.start();
                return true;
            }
            else
            {
                // Touches outside every area still send MSG_TOUCH_XY and set the lock. They return
                // false, so this view does not receive the rest of the gesture.
                Message msg = Message.obtain(m_handler, MainActivity.MSG_TOUCH_XY);
                msg.obj= new Point((int)x, (int)y);
                m_handler.sendMessage(msg);
                m_touch_lock= 1;
                m_timer_touch_lock.start();
                return false;
            }
        }
        else if(action == MotionEvent.ACTION_UP)
        {
            // Presses inside a rectangle returned true, so this view keeps getting the up and move
            // events of that gesture, but it ignores them.
            return false;
        }
        else if(action == MotionEvent.ACTION_MOVE)
        {
            return false;
        }
        return  false;
    }

    public class TimerTouchLock extends CountDownTimer
    {
        public TimerTouchLock(long startTime, long interval)
        {
            super(startTime, interval);
        }

        @Override
        public void onFinish()
        {
            // Releasing here is the only way the lock clears, since onTouchEvent only ever sets
            // it.
            m_touch_lock= 0;
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
        }
    } // end of TimerTouchLock

}
