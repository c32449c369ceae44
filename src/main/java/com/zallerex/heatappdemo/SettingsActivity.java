/*
 * Holds the app's settings as public static fields that other classes such as RegisterThread
 * share, and loads and stores them in the private SharedPreferences file "hmi_master_settings".
 * getSettings() and saveSettings() use MainActivity.m_dlg_main as their context, so they work on
 * any instance, even one that is never shown. getSettings() must run before the fields hold stored
 * values. The optional person image is kept apart from the preferences, as a PNG in external
 * storage. While shown, the activity registers itself in MainActivity.m_activity_visible.
 */
package com.zallerex.heatappdemo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class SettingsActivity extends Activity
{
	public static boolean m_first_start = true;					// Erster Start der App
	public static boolean m_hunter_mode=false;
	public static boolean m_registration=true;					// Anfangs registrieren
	public static boolean m_registration_ok=true;				// Wird nach erfolgreicher Registrierung auf True gesetzt
	public static boolean m_show_video_ok=true;
		
	public static String m_postal_code="0000";					// Postleitzahl

	public static String m_register_host="203.0.113.30";		// Registrierungsserver
	
	// Person Daten
	public static String m_person_name="";
	/**
	 * RegisterThread compares this against MAN, so any other value counts as WOMAN.
	 */
	public static int m_person_man_woman=0;						// männlich(0) / weiblich(1)
	public static final int MAN=0;
	public static final int WOMAN=1; 

	public static int m_person_country_num=12;					// Land (Default ist Oesterreich)
	public static String m_person_country_str="Austria";		// Land
	
	public static String m_person_mail="";						// Mailadresse
	public static String m_person_comment="";					// Kommentar
	public static Bitmap m_person_image=null;					// Bild
	
	// Welche Akkus sind gewählt
	public static final int JACKE_LI=0;
	public static final int JACKE_RE=1;
	public static final int FUSS_LI=2;
	public static final int FUSS_RE=3;
	
	
	/**
	 * Indexed by JACKE_LI, JACKE_RE, FUSS_LI and FUSS_RE; all four names are sent on registration.
	 */
	public static String[] m_accu_dev_name=new String[4];				// Devicename als String
	public static String[] m_accu_dev_addr=new String[4];			// Deviceaddresse als String

	public static int m_stufe_out_jacke=0;							// Wert für Jacke
	public static int m_stufe_out_fuss=0;							// Wert für Füße

	public static int m_op_mode=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Layout initialisieren
		setContentView(R.layout.activity_settings);
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
	}
	
	@Override
	protected void onResume() {
		// Set here and cleared in onPause, so MainActivity.m_activity_visible points to this
		// activity only while it is in the foreground.
		MainActivity.m_activity_visible=this;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MainActivity.m_activity_visible=null;
		super.onPause();
	}
	
	// Liest alle Variablen aus den SharedPreferences
	public void getSettings()
	{
		// Opened through MainActivity.m_dlg_main rather than this instance, so the call works even
		// when this activity was never created; saveSettings uses the same file.
		SharedPreferences settings = MainActivity.m_dlg_main.getSharedPreferences("hmi_master_settings", MODE_PRIVATE);

        m_first_start=settings.getBoolean("m_first_start", true);
		m_hunter_mode=settings.getBoolean("m_hunter_mode", false);
		m_registration=settings.getBoolean("m_registration", true);
		m_registration_ok=settings.getBoolean("m_registration_ok", true);
		m_show_video_ok=settings.getBoolean("m_show_video_ok", false);
		m_register_host=settings.getString("m_register_host", "203.0.113.30");
		
		// Person Daten
		m_person_name=settings.getString("m_person_name", "Max Mustermann");
		
		m_postal_code=settings.getString("m_postal_code", "0000");
		
		m_person_man_woman=settings.getInt("m_person_man_woman", MAN);

		m_person_country_num=settings.getInt("m_person_country_num", 12);
		m_person_country_str=settings.getString("m_person_country_str", "Austria");

		m_person_mail=settings.getString("m_person_mail", "");
		m_person_comment=settings.getString("m_person_comment", "Das ist ein Kommentar");
		
		// Welche Akkus sind gewählt
		for(int i=0;i<4;i++)
		{
			// Keys carry the slot index, so slots 0 to 3 map to m_accu_dev_name_0 through
			// m_accu_dev_name_3, and likewise for the addresses.
			m_accu_dev_name[i]=settings.getString("m_accu_dev_name_"+i, "");
			m_accu_dev_addr[i]=settings.getString("m_accu_dev_addr_"+i, "");
		}

		m_stufe_out_jacke=settings.getInt("m_stufe_out_jacke", 0);
		m_stufe_out_fuss=settings.getInt("m_stufe_out_fuss", 0);
		
		m_op_mode=settings.getInt("m_op_mode", 1);
		
		// Mögliches Foto lesen
		 String extStr = Environment.getExternalStorageDirectory().toString();
		 // decodeFile returns null when the file is absent or cannot be decoded, so m_person_image
		 // stays null until saveImage has written a photo.
		 m_person_image = BitmapFactory.decodeFile(extStr+"/lenz_heat_app.png");
		
	}
	
	public void UpdateView(boolean fsave)
	{
	}
		
	// Speichert alle Variablen
	public void saveSettings()
	{
		// Writes back every field that getSettings reads except m_register_host and
		// m_person_image; the image is stored through saveImage instead.
		SharedPreferences settings = MainActivity.m_dlg_main.getSharedPreferences("hmi_master_settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("m_first_start", m_first_start);

		editor.putBoolean("m_hunter_mode", m_hunter_mode);
		editor.putBoolean("m_registration", m_registration);
		editor.putBoolean("m_registration_ok", m_registration_ok);
		editor.putBoolean("m_show_video_ok", m_show_video_ok);

		editor.putString("m_person_name", m_person_name);
		editor.putString("m_postal_code", m_postal_code);
		editor.putInt("m_person_man_woman", m_person_man_woman);
		
		editor.putInt("m_person_country_num", m_person_country_num);
		editor.putString("m_person_country_str", m_person_country_str);

		editor.putString("m_person_mail", m_person_mail);
		editor.putString("m_person_comment", m_person_comment);
		
		// Welche Akkus sind gewählt
		for(int i=0;i<4;i++)
		{
			editor.putString("m_accu_dev_name_"+i, m_accu_dev_name[i]);
			editor.putString("m_accu_dev_addr_"+i, m_accu_dev_addr[i]);
		}

		editor.putInt("m_stufe_out_jacke", m_stufe_out_jacke);
		editor.putInt("m_stufe_out_fuss", m_stufe_out_fuss);
		
		editor.putInt("m_op_mode", m_op_mode);
		
		 // commit writes synchronously before it returns; RegisterThread calls this method from
		 // its own thread after a successful send.
		 editor.commit();
		 
	}
	
	// Speichert das Bild als .png im externen Speicher
	public void saveImage()
	{
		// Nothing is written when there is no image, so a file saved earlier stays in place.
		if(m_person_image!=null)
		{
			String extStr = Environment.getExternalStorageDirectory().toString();
			// This is the same path that getSettings decodes, so a saved image is loaded again on
			// the next getSettings call.
			File f = new File(extStr, "lenz_heat_app.png");
			try {
				OutputStream outStream = new FileOutputStream(f);
				// PNG is lossless, so the quality argument of 100 does not change the output.
				m_person_image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				outStream.flush();
				outStream.close();
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}
	
}
