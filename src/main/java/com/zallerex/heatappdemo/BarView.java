/*
 * Draws a bar bitmap at the top or bottom of a 1080x1920 design canvas, scaled to the view's
 * measured size, with up to three captions under the bar. setBarTyp picks the bitmap from the bar
 * type, the position and SettingsActivity's person setting. onMeasure computes the scale factors
 * and the destination rectangle in design pixels. onDraw reloads the bitmap if the person setting
 * has changed, then draws the image and the captions.
 */
package com.zallerex.heatappdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class BarView extends View {

    Paint paint = new Paint();
    /**
     * Bar height in design pixels, out of a design height of 1920.
     */
    public float BAR_HEIGHT_IMG = 150;
    /**
     * Bar height in real pixels, set by onMeasure.
     */
    public float BAR_HEIGHT_SCALED = 150;
    public Bitmap m_bm_bar;
    /**
     * The person setting used for the loaded bitmap. onDraw compares it with the current setting.
     */
    public  int       m_person_man_woman = -1;
    public  int       m_parent_width = 0;
    public  int       m_parent_height = 0;
    public  int       m_bar_typ = 0;
    public  int       m_bar_position = 0;
    public  float          m_scale_factor_x = 1;
    public  float          m_scale_factor_y = 1;
    Rect    m_rc_src = new Rect(0,0,0,0);
    Rect    m_rc_dst = new Rect(0,0,0,0);
    /**
     * Captions drawn left, centred and right.
     */
    String[] m_str_caption = new String[3];

    public BarView(Context context) {
        super(context);
        m_str_caption[0] = "";
        m_str_caption[1] = "";
        m_str_caption[2] = "";
    }

    public BarView(Context context, int bar_typ, int bar_position) {
        super(context);
        setBarCaption("","","");
        setBarTyp(bar_typ, bar_position);
   }

    public void setBarTyp(int bar_typ, int bar_position) {
        m_person_man_woman = SettingsActivity.m_person_man_woman;
        m_bar_typ = bar_typ;
        m_bar_position = bar_position;

        // Clears the captions for every bar type, so callers must set them again afterwards.
        setBarCaption("","","");
        switch(m_bar_typ)
        {
            case MainActivity.BAR_TYP_HOME:
                if(SettingsActivity.m_person_man_woman == SettingsActivity.MAN)
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_home_men);
                else
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_home_woman);
                setBarCaption("","","");
                break;
            case MainActivity.BAR_TYP_ME: // me
                if(SettingsActivity.m_person_man_woman == SettingsActivity.MAN)
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_me_men);
                else
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_me_woman);
                setBarCaption("","","");
                break;
            case MainActivity.BAR_TYP_ACCU: // accu
                if(SettingsActivity.m_person_man_woman == SettingsActivity.MAN)
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_accu_men);
                else
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_accu_woman);
                setBarCaption("","","");
                break;
            // The previous/next bar types choose their image by position only, not by person.
            case MainActivity.BAR_TYP_PREV:
                if(m_bar_position == MainActivity.BAR_POS_BOTTOM)
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_prev);
                else
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.top_bar_prev);
                break;
            case MainActivity.BAR_TYP_NEXT:
                if(m_bar_position == MainActivity.BAR_POS_BOTTOM)
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_next);
                else
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.top_bar_next);
               break;
            case MainActivity.BAR_TYP_PREV_NEXT:
                if(m_bar_position == MainActivity.BAR_POS_BOTTOM)
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.bottom_bar_prev_next);
                else
                    m_bm_bar = BitmapFactory.decodeResource(getResources(), R.drawable.top_bar_prev_next);
                break;
        }
        // The whole bitmap is the source, so it is stretched onto m_rc_dst.
        m_rc_src = new Rect(0, 0, m_bm_bar.getWidth(), m_bm_bar.getHeight());
        invalidate();
    }

    public void setBarCaption( String str_1, String str_2, String str_3) {
        m_str_caption[0] = str_1;
        m_str_caption[1] = str_2;
        m_str_caption[2] = str_3;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        m_parent_width  = MeasureSpec.getSize(widthMeasureSpec);
        m_parent_height = MeasureSpec.getSize(heightMeasureSpec);

        // Example: a 720x1280 view gives 720/1080 = 1280/1920 ≈ 0.667 for both factors.
        m_scale_factor_x = (float)m_parent_width / 1080;
        m_scale_factor_y = (float)m_parent_height / 1920;

        if(m_bar_position == MainActivity.BAR_POS_BOTTOM)
        {
            m_rc_dst.left = 0;
            m_rc_dst.right = 1080;
            // For the bottom position, the destination spans y 1770 to 1920 in design pixels.
            m_rc_dst.top    = 1920 - (int) BAR_HEIGHT_IMG;
            m_rc_dst.bottom = 1920;
        }
        else
        {
            m_rc_dst.left = 0;
            m_rc_dst.right = 1080;
            m_rc_dst.top    = 0;
            m_rc_dst.bottom = (int) BAR_HEIGHT_IMG;
        }
        // Example: a 150-pixel bar in a view 1280 high gives 150 × 0.667 = 100 real pixels.
        BAR_HEIGHT_SCALED = m_rc_dst.height() * m_scale_factor_y;
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Bild neu laden, wenn sich die Person-Einstellung geändert hat
        // setBarTyp clears the captions, so they are put back afterwards.
        if (m_person_man_woman != SettingsActivity.m_person_man_woman) {
            String[] captions = m_str_caption.clone();
            setBarTyp(m_bar_typ, m_bar_position);
            m_str_caption = captions;
        }

        // After this, every coordinate below is in design pixels.
        canvas.scale(m_scale_factor_x, m_scale_factor_y ); // skalieren

        canvas.drawBitmap(m_bm_bar, m_rc_src, m_rc_dst, paint);

        paint.setColor(Color.WHITE);
        paint.setTextSize(40);

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so for usual fonts this sum is negative and baselines sit above
        // m_rc_dst.bottom.
        float text_height = fm.descent + fm.ascent + fm.leading;

        if(m_str_caption[0].length() > 0) {
            // The left caption starts 79 design pixels from the bar's left edge.
            canvas.drawText(m_str_caption[0], m_rc_dst.left + 79, m_rc_dst.bottom + text_height, paint);
        }

        if(m_str_caption[1].length() > 0) {
            float text_width = paint.measureText(m_str_caption[1]);
            // Centred on the bar, then moved 10 design pixels to the left.
            canvas.drawText(m_str_caption[1], m_rc_dst.left + (m_rc_dst.width() / 2) - (text_width / 2) - 10, m_rc_dst.bottom + text_height, paint);
        }

        if(m_str_caption[2].length() > 0) {
            float text_width = paint.measureText(m_str_caption[2]);
            // Right-aligned, with its end 80 design pixels from the bar's right edge.
            canvas.drawText(m_str_caption[2], m_rc_dst.right - text_width - 80, m_rc_dst.bottom + text_height, paint);
        }
    }
}
