/*
 * Offers product documents, a video, an accessories page and a support mail for the selected pack,
 * with the same bar and touch navigation that ends the activity with a result code. onCreate
 * builds the full-screen layout, the bars and a TouchView that posts to the static handler, then
 * wires five buttons. Each document button picks its target by whether the selected device name
 * contains "LB", "LC" or neither, and sets MainActivity.m_exit_app_timer to 120 before handing off
 * to a viewer. m_email_visible ties onPause, onResume and onActivityResult together, so the
 * visible-activity marker stays set while the mail chooser covers the screen.
 */
package com.zallerex.heatappdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

public class ProductDocuActivity extends Activity 
{
	public BarView m_bar_view_top;
	public BarView m_bar_view_bottom;
	public TouchView m_touch_view = null;
	
	// set while the mail chooser is open so the activity stays marked as visible
	public static int m_email_visible=0;
	
	/**
	 * The bar codes and top left, 1 to 4, finish with the same result code. Top right, MSG_TOUCH_XY
	 * and MSG_UPDATE_VIEW are accepted but do nothing here.
	 */
	public class msgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==MainActivity.MSG_TOUCH_TOP_LEFT) finishOk(4);
			if(msg.what==MainActivity.MSG_TOUCH_TOP_RIGHT) ;
			
			if(msg.what==MainActivity.MSG_UPDATE_VIEW) ;
			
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
	 * Hands the code back to the caller as resultCode; top left returns 4, for example.
	 */
	public void finishOk(int msg)
	{
		setResult(msg);
		finish();
	}

	public static msgHandler m_handler=null;
	public static ProductDocuActivity m_dlg_main=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
	    // Must come before setContentView, or Android throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_product_docu);
		
		getWindow().getDecorView().setBackgroundColor( Color.BLACK );
		
		m_handler=new msgHandler();
		
		// The docu layout must contain this id; otherwise findViewById returns null and the first
		// addView throws.
		RelativeLayout MainLayout = (RelativeLayout)findViewById(R.id.RelativeLayout_ProductDetail);
		
		m_bar_view_top = new BarView(this, MainActivity.BAR_TYP_PREV, MainActivity.BAR_POS_TOP);
		MainLayout.addView(m_bar_view_top);
		
		m_bar_view_bottom = new BarView(this, MainActivity.BAR_TYP_ACCU, MainActivity.BAR_POS_BOTTOM);
		MainLayout.addView(m_bar_view_bottom);		
		
		// The TouchView is added last so it lies over the bars and the layout's buttons.
		m_touch_view = new TouchView(this,m_handler);
		MainLayout.addView(m_touch_view);
		
		Button b=(Button)findViewById(R.id.Button_Manual);
		b.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Reloaded to 120 right before another app takes the screen.
				MainActivity.m_exit_app_timer=120;
				Intent myIntent;
				// The same LB-then-LC-then-other test as the detail screen, so a name containing
				// both counts as LB. An invalid m_num_accu throws here, on the click.
				if(SettingsActivity.m_accu_dev_name[StartWizAccuActivity.m_num_accu].contains("LB"))
				{
					myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/PZyea5DK0Y0"));
				}
				else
				{
					if(SettingsActivity.m_accu_dev_name[StartWizAccuActivity.m_num_accu].contains("LC"))
					{
						myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/PZyea5DK0Y0"));
					}
					else
					{
						myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://youtu.be/PZyea5DK0Y0"));
					}
				}
				// Qualified with the outer class because inside the listener the plain this is the
				// OnClickListener.
				ProductDocuActivity.this.startActivity(myIntent);
			}
		});
		
		Button b_ce=(Button)findViewById(R.id.Button_CE);
		b_ce.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// Raised before the chooser starts, so the onPause it causes leaves
				// MainActivity.m_activity_visible pointing here.
				m_email_visible=1;
				// ACTION_SEND with the recipient array, a subject and a prefilled body; the
				// chooser lets the user pick a mail app.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);		
				emailIntent.setType("plain/text");		
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@vendor.example"});
				String title = "Support";		
				String message = "Your Message: ";
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				// Started for a result with request code 0, so onActivityResult runs on return and
				// lowers the flag.
				startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."),0);
			}
		});	
		
		// LB and LC packs get one document and every other pack gets a second one.
		Button b2=(Button)findViewById(R.id.Button_Short_Manual_2014);
		b2.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				MainActivity.m_exit_app_timer=120;
				Intent myIntent;
				if(SettingsActivity.m_accu_dev_name[StartWizAccuActivity.m_num_accu].contains("LB"))
				{
					myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.30/dc/docs_button_2_a.pdf"));
				}
				else
				{
					if(SettingsActivity.m_accu_dev_name[StartWizAccuActivity.m_num_accu].contains("LC"))
					{
						myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.30/dc/docs_button_2_a.pdf"));
					}
					else
					{
						myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.30/dc/docs_button_2_b.pdf"));
					}
				}
				ProductDocuActivity.this.startActivity(myIntent);
			}
		});

		// Chooses its document the same way as the button above, just with a different pair of
		// files.
		Button b3=(Button)findViewById(R.id.Button_Short_Manual_2015);
		b3.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				MainActivity.m_exit_app_timer=120;
				Intent myIntent;
				if(SettingsActivity.m_accu_dev_name[StartWizAccuActivity.m_num_accu].contains("LB"))
				{
					myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.30/dc/docs_button_3_a.pdf"));
				}
				else
				{
					if(SettingsActivity.m_accu_dev_name[StartWizAccuActivity.m_num_accu].contains("LC"))
					{
						myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.30/dc/docs_button_3_a.pdf"));
					}
					else
					{
						myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://203.0.113.30/dc/docs_button_3_b.pdf"));
					}
				}
				ProductDocuActivity.this.startActivity(myIntent);
			}
		});
	
		// Also resets the exit timer before opening the page.
		Button b4=(Button)findViewById(R.id.Button_Accessories);
		b4.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				MainActivity.m_exit_app_timer=120;
				Intent myIntent;
				if(SettingsActivity.m_accu_dev_name[StartWizAccuActivity.m_num_accu].contains("LB"))
				{
					myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
				}
				else
				{
					if(SettingsActivity.m_accu_dev_name[StartWizAccuActivity.m_num_accu].contains("LC"))
					{
						myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
					}
					else
					{
						myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
					}
				}
				ProductDocuActivity.this.startActivity(myIntent);
			}
		});
	}
	
	@Override
	protected void onResume() {
		// Cleared on every resume as well, so a flag left from an earlier chooser cannot keep the
		// marker set through a later pause.
		m_email_visible=0;
		MainActivity.m_activity_visible=this;		
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Only clears the marker when no chooser is open. For example, tapping the mail button
		// sets the flag to 1 and the chooser pauses this activity, so the marker stays. On return,
		// onActivityResult runs before onResume, and both set the flag back to 0.
		if(m_email_visible == 0) MainActivity.m_activity_visible=null;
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
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Cleared whatever the result code, including when the chooser was cancelled.
    	m_email_visible = 0;
    }
}
