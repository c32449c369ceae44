/*
 * Shows the details of the currently selected battery pack and turns taps on the on-screen bars
 * into a result code that closes the activity. onCreate builds a full-screen black window, adds a
 * top and a bottom BarView and a TouchView that posts its messages to the static m_handler, and
 * wires a link text and an update button. updateView picks the pack variant from
 * SettingsActivity.m_accu_dev_name at index StartWizAccuActivity.m_num_accu, and onResume calls it
 * again each time the activity returns. m_handler is dropped in onDestroy.
 */
package com.zallerex.heatappdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProductDetailActivity extends Activity 
{
	/**
	 * Both bars are built and added to the layout in onCreate, so they are null before it runs.
	 */
	public BarView m_bar_view_top;
	public BarView m_bar_view_bottom;
	public TouchView m_touch_view = null;
	
	/**
	 * Maps TouchView message codes to results. The bar codes 1, 2 and 3 finish with the same code,
	 * top left finishes with 3 and top right with 5. MSG_UPDATE_VIEW refreshes the pack details
	 * without closing.
	 */
	public class msgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==MainActivity.MSG_TOUCH_TOP_LEFT) finishOk(3);
			if(msg.what==MainActivity.MSG_TOUCH_TOP_RIGHT) finishOk(5);
			
			if(msg.what==MainActivity.MSG_UPDATE_VIEW) updateView();
			
			if(msg.what==MainActivity.MSG_TOUCH_XY) ;
			
			if(msg.what==MainActivity.MSG_TOUCH_BAR_LEFT) finishOk(1);
			if(msg.what==MainActivity.MSG_TOUCH_BAR_MID) finishOk(2);
			if(msg.what==MainActivity.MSG_TOUCH_BAR_RIGHT) finishOk(3);
			
			if(msg.what==MainActivity.MSG_TOUCH_TOP_LEFT) ;
			if(msg.what==MainActivity.MSG_TOUCH_TOP_RIGHT) ;
			if(msg.what==MainActivity.MSG_TOUCH_BAR_LEFT) ;
		}
	};
	
	/**
	 * The code becomes the activity result, so the caller's onActivityResult sees it as
	 * resultCode; a tap on the middle bar, for example, returns 2. These codes are all positive,
	 * so they stay apart from RESULT_CANCELED (0), which the caller gets if the activity ends
	 * without this method.
	 */
	public void finishOk(int msg)
	{
		setResult(msg);
		finish();
	}
	
	/**
	 * Reached from onResume and from MSG_UPDATE_VIEW. The selected device name needs a valid index
	 * and a non-null entry, or this throws. "LB" is tested before "LC", so a name holding both
	 * shows the 1200 pack, and any name with neither shows the insole variant.
	 */
	public void updateView()
	{
		ImageView iv_accu=(ImageView)findViewById(R.id.imageView_Accu);
		TextView tv_accu=(TextView)findViewById(R.id.textView_Accu);
		TextView tv_part_nr=(TextView)findViewById(R.id.TextView_Part_Nr);
		
		if(SettingsActivity.m_accu_dev_name[StartWizAccuActivity.m_num_accu].contains("LB"))
		{
			iv_accu.setBackgroundResource(R.drawable.rcb_1200);
			tv_accu.setText("Lithium pack rcB 1200");
			
			// The text is the localized label, a line break, then two fixed part-number lines.
			String s=getResources().getString(R.string.str_part_nr)+"\n";
			s=s+"EU/US: 1330\n";
			s=s+"EU/US/UK/AUS: 1331";
			tv_part_nr.setText(s);
		}
		else
		{
			if(SettingsActivity.m_accu_dev_name[StartWizAccuActivity.m_num_accu].contains("LC"))
			{
				iv_accu.setBackgroundResource(R.drawable.rcb_1800);
				tv_accu.setText("Lithium pack rcB 1800");
				
				String s=getResources().getString(R.string.str_part_nr)+"\n";
				s=s+"EU/US: 1340\n";
				s=s+"EU/US/UK/AUS: 1341";
				tv_part_nr.setText(s);
			}
			else
			{
				iv_accu.setBackgroundResource(R.drawable.rcb_1200insole);
				tv_accu.setText("Lithium pack rcB 1200 insole");
				
				String s=getResources().getString(R.string.str_part_nr)+"\n";
				s=s+"EU/US: 1700\n";
				s=s+"EU/US/UK/AUS: 1701";
				tv_part_nr.setText(s);
			}
		}
	}

	/**
	 * Public and static, so the handler and the live instance can be reached without a reference
	 * to this object.
	 */
	public static msgHandler m_handler=null;
	public static ProductDetailActivity m_dlg_main=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    // The window feature has to be requested before setContentView, or Android throws an
	    // AndroidRuntimeException.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_product_detail);
		
		getWindow().getDecorView().setBackgroundColor( Color.BLACK );
		
		// The update button's click handler uses this as the context for its message box.
		m_dlg_main=this;	
		
		// Created before the TouchView because the handler is passed into its constructor.
		m_handler=new msgHandler();
		
		// The views are added after the layout is inflated, so they draw above its children in the
		// order added, with the TouchView last and on top.
		RelativeLayout MainLayout = (RelativeLayout)findViewById(R.id.RelativeLayout_ProductDetail);
		
		m_bar_view_top = new BarView(this, MainActivity.BAR_TYP_PREV_NEXT, MainActivity.BAR_POS_TOP);
		MainLayout.addView(m_bar_view_top);
		
		m_bar_view_bottom = new BarView(this, MainActivity.BAR_TYP_ACCU, MainActivity.BAR_POS_BOTTOM);
		MainLayout.addView(m_bar_view_bottom);		
		
		m_touch_view = new TouchView(this,m_handler);
		MainLayout.addView(m_touch_view);
		
		TextView tv=(TextView)findViewById(R.id.textView_link_lenz);
        // The underline only makes the text look like a link; the click listener below opens it in
        // a browser through ACTION_VIEW.
        SpannableString spanString = new SpannableString("www.vendor.example"); 
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);    
        tv.setText(spanString);
        
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
				startActivity(myIntent);
			}
		});
		
		Button b=(Button)findViewById(R.id.button_Update);
		b.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Shows a fixed message without querying the pack.
				Tools.MsgBoxOk(m_dlg_main, "Die Firmware auf diesem Akku Pack ist bereits die neueste Version!");
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Set on resume and cleared on pause, so the marker points here only while this activity
		// is in the foreground.
		MainActivity.m_activity_visible=this;
		super.onResume();
		// Refreshed on every resume, so a pack chosen elsewhere in the meantime is shown.
		updateView();
	}

	@Override
	protected void onPause() {
		MainActivity.m_activity_visible=null;
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		m_handler = null;
		super.onDestroy();
	}
}
