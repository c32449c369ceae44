/*
 * Full-screen screen that shows, for four battery slots in a jacke row and a fuss row, which slots
 * have a stored device and which are connected. onCreate builds the views, adds a BarView and a
 * TouchView that reports touches to the handler, wires each slot's icon and label, and calls
 * updateView once. Later refreshes arrive as MSG_UPDATE_VIEW through the static m_handler, which
 * is set only between onCreate and onDestroy. Tapping a slot stores its index in m_accu_touched
 * and finishes with result 10, while onResume and onPause keep MainActivity.m_activity_visible
 * pointing at this screen while it is in front.
 */
package com.zallerex.heatappdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressLint("DefaultLocale")
public class InfoActivity extends Activity {

	public static myHandler m_handler = null;
	/**
	 * Static, so the chosen slot index (0 jacke links, 1 jacke rechts, 2 fuss links, 3 fuss
	 * rechts) stays readable after this activity has finished.
	 */
	public static int m_accu_touched = 0;

	public TouchView m_touch_view = null;
	public BarView m_bar_view = null;

	public ImageView m_iv_jacke_li, m_iv_jacke_re, m_iv_fuss_li, m_iv_fuss_re;
	public TextView m_tv_jacke_li, m_tv_jacke_re, m_tv_fuss_li, m_tv_fuss_re;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_info_main);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);

		// Created on the main thread during onCreate, so its messages run on that thread and may
		// touch the views.
		m_handler = new myHandler();

		RelativeLayout MainLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_Info_Main);

		m_bar_view = new BarView(this, MainActivity.BAR_TYP_ACCU, MainActivity.BAR_POS_BOTTOM);
		MainLayout.addView(m_bar_view);

		// touchView im Hauptlayout
		m_touch_view = new TouchView(this, m_handler);
		// Added after the bar view, so it is drawn above it in the RelativeLayout.
		MainLayout.addView(m_touch_view);

		m_tv_jacke_li = (TextView) findViewById(R.id.TextView_Accu_Jacke_Links);
		m_tv_jacke_re = (TextView) findViewById(R.id.TextView_Accu_Jacke_Rechts);

		m_tv_fuss_li = (TextView) findViewById(R.id.TextView_Accu_Fuss_Links);
		m_tv_fuss_re = (TextView) findViewById(R.id.TextView_Accu_Fuss_Rechts);

		m_iv_jacke_li = (ImageView) findViewById(R.id.ImageView_Accu_Jacke_Links);
		m_iv_jacke_re = (ImageView) findViewById(R.id.ImageView_Accu_Jacke_Rechts);

		m_iv_fuss_li = (ImageView) findViewById(R.id.ImageView_Accu_Fuss_Links);
		m_iv_fuss_re = (ImageView) findViewById(R.id.ImageView_Accu_Fuss_Rechts);


		// Each icon and its label set the same index, so either one selects the slot.
		m_iv_jacke_li.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_accu_touched = 0;
				finishOk(10);
			}
		});


		m_tv_jacke_li.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_accu_touched = 0;
				finishOk(10);
			}
		});

		m_iv_jacke_re.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_accu_touched = 1;
				finishOk(10);
			}
		});


		m_tv_jacke_re.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_accu_touched = 1;
				finishOk(10);
			}
		});


		m_iv_fuss_li.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_accu_touched = 2;
				finishOk(10);
			}
		});


		m_tv_fuss_li.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_accu_touched = 2;
				finishOk(10);
			}
		});

		m_iv_fuss_re.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_accu_touched = 3;
				finishOk(10);
			}
		});


		m_tv_fuss_re.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				m_accu_touched = 3;
				finishOk(10);
			}
		});

		updateView();
	}


	/**
	 * setResult has to come before finish() for the code to reach the caller's onActivityResult.
	 */
	public void finishOk(int msg) {
		setResult(msg);
		finish();
	}

	@Override
	protected void onResume() {
		// Clears a flag that MeActivity may have left at 1, so the check in onPause can unregister
		// this screen.
		MeActivity.m_email_visible = 0;
		MainActivity.m_activity_visible = this;
		super.onResume();
	}


	@Override
	protected void onPause() {
		// While the flag is 1, m_activity_visible stays set and the screen remains registered
		// across this pause.
		if (MeActivity.m_email_visible == 0)
			MainActivity.m_activity_visible = null;
		super.onPause();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		// Dropping the static reference stops it from keeping this destroyed activity reachable,
		// since myHandler is an inner class that holds the activity.
		m_handler = null;
		super.onDestroy();
	}

	// Damit UpdateView von ausserhalb aufgerufen werden kann.
	public class myHandler extends Handler {
		/**
		 * MSG_UPDATE_VIEW refreshes, the middle bar finishes, and the top left finishes with result 1.
		 * All other codes are ignored.
		 */
		public void handleMessage(Message msg) {
			if (msg.what == MainActivity.MSG_UPDATE_VIEW)
				updateView();
			if (msg.what == MainActivity.MSG_TOUCH_XY)
				;
			if (msg.what == MainActivity.MSG_TOUCH_BAR_LEFT)
				;
			if (msg.what == MainActivity.MSG_TOUCH_BAR_MID)
				finish();
			if (msg.what == MainActivity.MSG_TOUCH_BAR_RIGHT)
				;
			// Result 1 gives the caller a different code from the 10 of a slot tap.
			if (msg.what == MainActivity.MSG_TOUCH_TOP_LEFT) {
				setResult(1);
				finish();
			}
			if (msg.what == MainActivity.MSG_TOUCH_TOP_RIGHT)
				;
		}
	}

	public void updateView() {
		// Rows use INVISIBLE, not GONE, so a hidden row keeps its space and the layout does not
		// shift. A row is hidden only when both of its addresses are empty. For example, addr[0]
		// empty and addr[1] set leaves the jacke row visible with only the right label shown.
		LinearLayout ll_jacke = (LinearLayout) findViewById(R.id.LinearLayout_Jacke_);
		if ((SettingsActivity.m_accu_dev_addr[0] == "")
				&& (SettingsActivity.m_accu_dev_addr[1] == ""))
			ll_jacke.setVisibility(View.INVISIBLE);
		else
			ll_jacke.setVisibility(View.VISIBLE);
		LinearLayout ll_fuss = (LinearLayout) findViewById(R.id.LinearLayout_Fuss);
		if ((SettingsActivity.m_accu_dev_addr[2] == "")
				&& (SettingsActivity.m_accu_dev_addr[3] == ""))
			ll_fuss.setVisibility(View.INVISIBLE);
		else
			ll_fuss.setVisibility(View.VISIBLE);

		if (SettingsActivity.m_accu_dev_addr[0] != "") 
			m_tv_jacke_li.setVisibility(View.VISIBLE);		
		else			
			m_tv_jacke_li.setVisibility(View.INVISIBLE);		
		if (SettingsActivity.m_accu_dev_addr[1] != "")
			m_tv_jacke_re.setVisibility(View.VISIBLE);		
		else
			m_tv_jacke_re.setVisibility(View.INVISIBLE);
		if (SettingsActivity.m_accu_dev_addr[2] != "")
			m_tv_fuss_li.setVisibility(View.VISIBLE);
		else
			m_tv_fuss_li.setVisibility(View.INVISIBLE);
		if (SettingsActivity.m_accu_dev_addr[3] != "")
			m_tv_fuss_re.setVisibility(View.VISIBLE);		
		else
			m_tv_fuss_re.setVisibility(View.INVISIBLE);		

		// Entries of m_accu_dev_name must be non-null here, since contains is called on each; a
		// name containing "LA" gets the insole text.
		if (SettingsActivity.m_accu_dev_name[0].contains("LA"))  
			m_tv_jacke_li.setText("lithium pack rcB1200 insole");
		else
			m_tv_jacke_li.setText("lithium pack rcB1200");		
		if (SettingsActivity.m_accu_dev_name[1].contains("LA"))  
			m_tv_jacke_re.setText("lithium pack rcB1200 insole");			
		else
			m_tv_jacke_re.setText("lithium pack rcB1200");
		if (SettingsActivity.m_accu_dev_name[2].contains("LA"))  
			m_tv_fuss_li.setText("lithium pack rcB1200 insole");
		else	
			m_tv_fuss_li.setText("lithium pack rcB1200");
		if (SettingsActivity.m_accu_dev_name[3].contains("LA"))  
			m_tv_fuss_re.setText("lithium pack rcB1200 insole");
		else
			m_tv_fuss_re.setText("lithium pack rcB1200");

		// Any state other than STATE_DISCONNECTED, including connecting and disconnecting, shows
		// the icon. A hidden icon no longer receives clicks, which leaves the label as the slot's
		// only tap target.
		if (MainActivity.m_connected[0] != BluetoothGatt.STATE_DISCONNECTED)
			m_iv_jacke_li.setVisibility(View.VISIBLE);
		else
			m_iv_jacke_li.setVisibility(View.INVISIBLE);
		if (MainActivity.m_connected[1] != BluetoothGatt.STATE_DISCONNECTED)		
			m_iv_jacke_re.setVisibility(View.VISIBLE);		
		else
			m_iv_jacke_re.setVisibility(View.INVISIBLE);
		if (MainActivity.m_connected[2] != BluetoothGatt.STATE_DISCONNECTED)
			m_iv_fuss_li.setVisibility(View.VISIBLE);
		else
			m_iv_fuss_li.setVisibility(View.INVISIBLE);
		if (MainActivity.m_connected[3] != BluetoothGatt.STATE_DISCONNECTED)		
			m_iv_fuss_re.setVisibility(View.VISIBLE);			
		else
			m_iv_fuss_re.setVisibility(View.INVISIBLE);			
	}
}
