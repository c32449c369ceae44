/*
 * Tests the registration that the home screen sends after the wizard is saved. A loopback
 * ServerSocket takes the server's place, receives one semicolon-separated line and checks it; then
 * the test waits for the home screen's m_register_thread before reading the success flag. The
 * second test calls register with nothing listening and expects the flag to stay false.
 */
package com.zallerex.heatappdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import org.junit.Test;

public class RegistrationTest extends AppTest {

    @Test
    public void wizardSaveSendsTheRegistrationAndRecordsIt() throws Exception {
        // These stored values build the expected line: slots 1 and 3 stay empty and give empty
        // fields between the pack names, and WOMAN is sent as Female.
        prefs().edit().putString("m_person_mail", "eva@mail.example").putString("m_person_name", "Eva Muster")
                .putInt("m_person_man_woman", SettingsActivity.WOMAN).putString("m_person_country_str", "Germany")
                .putString("m_postal_code", "8010").commit();
        storeSlot(0, "LBP_01", "00:11:22:33:44:01");
        storeSlot(2, "LAP_03", "00:11:22:33:44:03");
        bluetoothOn();
        startMain();
        android.content.Intent wizIntent = tapPacks();
        StartWizAccuActivity wiz = open(StartWizAccuActivity.class, wizIntent).get();

        // The listener must exist before Save is clicked; the 10-second accept timeout keeps the
        // test from hanging if nothing connects.
        try (ServerSocket server = new ServerSocket(20001, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            wiz.findViewById(R.id.button_Save).performClick();
            // Save first records the registration as not done; the flag becomes true only after
            // the send.
            assertFalse(prefs().getBoolean("m_registration_ok", true));
            // The send is expected only once the wizard's result reaches the home screen, which is
            // why accept follows this call.
            returnResult(wizIntent, wiz);
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                assertEquals("eva@mail.example;Eva Muster;" + Locale.getDefault().getLanguage()
                        + ";Female;Germany;8010;LBP_01;;LAP_03;;", in.readLine());
            }
        }
        // join waits for the thread to end, so both the static flag and the stored preference are
        // read after it has set them.
        main.get().m_register_thread.join(10000);
        assertTrue(SettingsActivity.m_registration_ok);
        assertTrue(prefs().getBoolean("m_registration_ok", false));
    }

    @Test
    public void registrationStaysPendingWhenNoServerAnswers() throws Exception {
        bluetoothOn();
        startMain();
        SettingsActivity.m_registration_ok = false;
        main.get().register();
        main.get().m_register_thread.join(10000);
        assertFalse(SettingsActivity.m_registration_ok);
    }
}
