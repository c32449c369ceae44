/*
 * Full-screen profile screen that fills its text views and photo from SettingsActivity's static
 * fields once in onCreate, so later changes show only when the screen is created again. The call
 * button opens a mail chooser with a prepared support message, and the edit button finishes with
 * result 10. TouchView touches arrive at myHandler, where the middle bar closes the screen and the
 * right bar finishes with result 3. onResume, onPause and onActivityResult manage m_email_visible
 * together with MainActivity.m_activity_visible.
 */
package com.zallerex.heatappdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MeActivity extends Activity {

	/**
	 * 1 while the mail chooser is open, so onPause keeps this activity registered as visible.
	 * onActivityResult and onResume reset it.
	 */
	public static int m_email_visible = 0; 
	public TouchView m_touch_view = null;

	public BarView m_bar_view = null;
	/**
	 * Created on the main thread in onCreate, so the handled touches can call finish() directly.
	 */
	public myHandler m_handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_me);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);

		m_handler = new myHandler();

		RelativeLayout MainLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_Me);
		m_bar_view = new BarView(this, MainActivity.BAR_TYP_ME, MainActivity.BAR_POS_BOTTOM);
		MainLayout.addView(m_bar_view);

		// touchView im Hauptlayout
		m_touch_view = new TouchView(this, m_handler);
		MainLayout.addView(m_touch_view);

		TextView tv_name = (TextView) findViewById(R.id.TextView_Name);
		tv_name.setText(SettingsActivity.m_person_name);
		
		TextView tv_age = (TextView) findViewById(R.id.TextView_Age);		
		tv_age.setText(SettingsActivity.m_postal_code);

		TextView tv_country = (TextView) findViewById(R.id.TextView_Country);
		tv_country.setText(String.valueOf(SettingsActivity.m_person_country_str));
		
		TextView tv_mail = (TextView) findViewById(R.id.TextView_Mail);
		tv_mail.setText(SettingsActivity.m_person_mail);

		ImageView iv_me = (ImageView) findViewById(R.id.imageView_Photo);
		// Without a stored image, the photo view keeps the image from the layout.
		if (SettingsActivity.m_person_image != null)
			iv_me.setImageBitmap(SettingsActivity.m_person_image);

		Button Me_Ok_Btn = (Button) findViewById(R.id.Button_Call);

		Me_Ok_Btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Set before the chooser starts, since opening it pauses this activity and onPause
				// runs before any result returns.
				m_email_visible=1;
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { "support@mail.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Support");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						"Your Message: ");
				// Request code 0 is not checked; onActivityResult clears the flag for any
				// returning activity, whatever its result.
				startActivityForResult(
						Intent.createChooser(emailIntent, "Send mail..."), 0);

			}
		});

		Button Me_Edit_Btn = (Button) findViewById(R.id.Button_Edit);
		Me_Edit_Btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Result 10 differs from the 3 of the right bar touch, so the caller can tell an
				// edit from that exit.
				setResult(10);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		m_email_visible = 0;
	}
	
	@Override
	protected void onResume() {
		// Reset on every return to the front, so a stale 1 cannot keep a later onPause from
		// unregistering.
		m_email_visible = 0;
		MainActivity.m_activity_visible = this;
		super.onResume();
	}

	
	@Override
	protected void onPause() {
		if (m_email_visible == 0)
			MainActivity.m_activity_visible = null;
		super.onPause();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public class myHandler extends Handler {
		public void handleMessage(Message msg) {
			if (msg.what == MainActivity.MSG_TOUCH_XY)
				;
			if (msg.what == MainActivity.MSG_TOUCH_BAR_LEFT)
				;
			if (msg.what == MainActivity.MSG_TOUCH_BAR_MID)
				finish();
			if (msg.what == MainActivity.MSG_TOUCH_BAR_RIGHT) {
				setResult(3);
				finish();
			}
			if (msg.what == MainActivity.MSG_TOUCH_TOP_LEFT)
				;
			if (msg.what == MainActivity.MSG_TOUCH_TOP_RIGHT)
				;
		}
	}

}
