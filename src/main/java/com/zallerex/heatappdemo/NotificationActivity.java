/*
 * Hides the notification through MainActivity.showNotification, with itself and with the stored
 * main activity as context, makes that main activity exit, then finishes at once without a layout.
 */
package com.zallerex.heatappdemo;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// remove Notification icon
		super.onCreate(savedInstanceState);
		MainActivity.showNotification(false,this);
		if (MainActivity.m_dlg_main != null) {
			MainActivity.showNotification(false, MainActivity.m_dlg_main);
			MainActivity.m_dlg_main.exitApp();
		}
		finish();
	}
}
