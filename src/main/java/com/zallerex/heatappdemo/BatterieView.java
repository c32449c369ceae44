/*
 * Draws four battery-level bitmaps at fixed points of a 1080x1920 reference layout, stretched to
 * whatever size the view is measured at. setLevel stores one level per slot and asks for a redraw.
 * onMeasure derives the scale factors and the four slot origins. onDraw scales the canvas once and
 * lets drawBmp pick one of seven bitmaps per slot. mkScaledRect returns a slot's area in view
 * pixels, so it matches the drawn bitmap only after onMeasure has run.
 */
package com.zallerex.heatappdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class BatterieView extends View {

	Paint paint = new Paint();

	/**
	 * Size of each drawn slot in reference units, not in bitmap pixels; every bitmap is stretched
	 * to it.
	 */
	public int BAT_WIDTH = 175, BAT_HEIGHT = 291;

	/**
	 * Reference y of the top and bottom slot rows; onMeasure copies them into the points, so a
	 * change takes effect on the next measure pass.
	 */
	public int m_y1 = 340, m_y2 = 940;

	public float m_scale_factor_x = 1.0f, m_scale_factor_y = 1.0f;
	public int m_parent_width = 0, m_parent_height = 0;

	/**
	 * Levels 0 to 6 select a bitmap; -1, the start value, and any other value leave the slot
	 * blank.
	 */
	public int m_level_lt = -1, m_level_rt = -1;
	public int m_level_lb = -1, m_level_rb = -1;

	PointF m_pt_lt = new PointF(0, 0); // links top, right top
	PointF m_pt_rt = new PointF(0, 0);
	PointF m_pt_lb = new PointF(0, 0); // links bottom; right bottom
	PointF m_pt_rb = new PointF(0, 0);

	Rect m_rc_src = new Rect(0, 0, 0, 0);
	/**
	 * mkRect reuses this rectangle for every slot; the slots are drawn one after another, so a
	 * single shared instance is enough.
	 */
	Rect m_rc_dst = new Rect(0, 0, BAT_WIDTH, BAT_HEIGHT);

	/**
	 * Field initializers run after super(context), so getResources() already has a context here.
	 */
	public Bitmap m_bm_bat_0 = BitmapFactory.decodeResource(getResources(),
			R.drawable.akku_0);
	public Bitmap m_bm_bat_1 = BitmapFactory.decodeResource(getResources(),
			R.drawable.akku_1_green);
	public Bitmap m_bm_bat_2 = BitmapFactory.decodeResource(getResources(),
			R.drawable.akku_2_green);
	public Bitmap m_bm_bat_3 = BitmapFactory.decodeResource(getResources(),
			R.drawable.akku_3_green);
	public Bitmap m_bm_bat_4 = BitmapFactory.decodeResource(getResources(),
			R.drawable.akku_4_green);
	public Bitmap m_bm_bat_5 = BitmapFactory.decodeResource(getResources(),
			R.drawable.akku_5_green);
	public Bitmap m_bm_bat_6 = BitmapFactory.decodeResource(getResources(),
			R.drawable.akku_6_green);

	public BatterieView(Context context) {
		super(context);
		// The source rect is taken from akku_0 and used for all seven bitmaps, so each one is
		// drawn from that width and height.
		m_rc_src = new Rect(0, 0, m_bm_bat_0.getWidth(), m_bm_bat_0.getHeight());
	}

	public void setLevel(int level_lt, int level_rt, int level_lb, int level_rb) {
		m_level_lt = level_lt;
		m_level_rt = level_rt;
		m_level_lb = level_lb;
		m_level_rb = level_rb;

		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		m_parent_width = MeasureSpec.getSize(widthMeasureSpec);
		m_parent_height = MeasureSpec.getSize(heightMeasureSpec);

		// layout coordinates refer to a 1080x1920 reference screen
		m_scale_factor_x = m_parent_width /  1080.0f ;
		m_scale_factor_y = m_parent_height / 1920.0f;

		m_pt_lt.x = 90;
		m_pt_lt.y = m_y1; // v_akkubild links
		m_pt_rt.x = 800;
		m_pt_rt.y = m_y1;
		m_pt_lb.x = 90; // h_akkubild links
		m_pt_lb.y = m_y2;
		m_pt_rb.x = 800;
		m_pt_rb.y = m_y2;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Scaling first lets every coordinate below stay in reference units.
		canvas.scale(m_scale_factor_x, m_scale_factor_y);

		drawBmp(m_level_lt, m_pt_lt, canvas);
		drawBmp(m_level_rt, m_pt_rt, canvas);
		drawBmp(m_level_lb, m_pt_lb, canvas);
		drawBmp(m_level_rb, m_pt_rb, canvas);
	}

	public void drawBmp(int level, PointF p, Canvas canvas) {
		switch (level) {
		case 0:
			canvas.drawBitmap(m_bm_bat_0, m_rc_src, mkRect(m_rc_dst, p),
					paint);
			break;
		case 1:
			canvas.drawBitmap(m_bm_bat_1, m_rc_src, mkRect(m_rc_dst, p),
					paint);
			break;
		case 2:
			canvas.drawBitmap(m_bm_bat_2, m_rc_src, mkRect(m_rc_dst, p),
					paint);
			break;
		case 3:
			canvas.drawBitmap(m_bm_bat_3, m_rc_src, mkRect(m_rc_dst, p),
					paint);
			break;
		case 4:
			canvas.drawBitmap(m_bm_bat_4, m_rc_src, mkRect(m_rc_dst, p),
					paint);
			break;
		case 5:
			canvas.drawBitmap(m_bm_bat_5, m_rc_src, mkRect(m_rc_dst, p),
					paint);
			break;
		case 6:
			canvas.drawBitmap(m_bm_bat_6, m_rc_src, mkRect(m_rc_dst, p),
					paint);
			break;
		}
	}

	public Rect mkRect(Rect rc, PointF p) {
		rc.left = (int) p.x;
		rc.top = (int) p.y;
		rc.right = rc.left + BAT_WIDTH;
		rc.bottom = rc.top + BAT_HEIGHT;
		return rc;
	}

	/**
	 * Example: num 0 in a view 540 wide and 960 high gives factors 0.5 and 0.5, so 90,340,265,631
	 * becomes 45,170,132.5,315.5. A num outside 0 to 3 keeps the origin and yields 0,0 to
	 * BAT_WIDTH,BAT_HEIGHT, scaled.
	 */
	public RectF mkScaledRect(int num) {
		RectF rc = new RectF(0, 0, 0, 0);
		switch (num) {
		case 0:
			rc = new RectF(m_pt_lt.x, m_pt_lt.y, 0, 0);
			break;
		case 1:
			rc = new RectF(m_pt_rt.x, m_pt_rt.y, 0, 0);
			break;
		case 2:
			rc = new RectF(m_pt_lb.x, m_pt_lb.y, 0, 0);
			break;
		case 3:
			rc = new RectF(m_pt_rb.x, m_pt_rb.y, 0, 0);
			break;
		}
		rc.right = rc.left + BAT_WIDTH;
		rc.bottom = rc.top + BAT_HEIGHT;
		rc.left *= m_scale_factor_x;
		rc.right *= m_scale_factor_x;
		rc.top *= m_scale_factor_y;
		rc.bottom *= m_scale_factor_y;
		return rc;
	}
}
