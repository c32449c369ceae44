/*
 * Sends the user's registration data from SettingsActivity's static fields to the registration
 * server as one semicolon-separated line over TCP, and is meant to run on a worker thread. Only a
 * complete send sets m_registration_ok and saves the settings; a failure is printed and leaves the
 * flag unchanged.
 */
package com.zallerex.heatappdemo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

class RegisterThread implements Runnable {

	@Override
	public void run() {
		Socket Socket_Client = null;
		try {
			Socket_Client = new Socket(SettingsActivity.m_register_host, 20001);
			InputStream is_Client = Socket_Client.getInputStream();
			OutputStream os_Client = Socket_Client.getOutputStream();
			
			// Every field ends with ';' and the line ends with CRLF, for example
			// mail;name;de;Male;Austria;0000;d0;d1;d2;d3; followed by \r\n.
			String reg_str = "";
			reg_str+=SettingsActivity.m_person_mail+";";
			reg_str+=SettingsActivity.m_person_name+";";
			reg_str+=Locale.getDefault().getLanguage()+";";

			// Any value other than MAN is sent as Female.
			if(SettingsActivity.m_person_man_woman==SettingsActivity.MAN)
				reg_str+="Male;";
			else
				reg_str+="Female;";
			
			reg_str+=SettingsActivity.m_person_country_str+";";
			reg_str+=SettingsActivity.m_postal_code+";";
			
			for(int i=0;i<4;i++)
				reg_str+=SettingsActivity.m_accu_dev_name[i]+";";

			reg_str+="\r\n";
			os_Client.write(reg_str.getBytes());
			os_Client.flush();
			os_Client.close();
			is_Client.close();
			Socket_Client.close();
			SettingsActivity.m_registration_ok=true;
			MainActivity.m_settings.saveSettings();
			return;
			
		}catch (UnknownHostException e) {
			System.out.println(e.getMessage());
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} finally {
			// Closing the socket also closes its streams when writing failed.
			try {
				if(Socket_Client != null) Socket_Client.close();
			} catch (IOException e) {
			}
		}
	}
}
