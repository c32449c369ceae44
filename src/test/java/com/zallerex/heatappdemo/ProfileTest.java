/*
 * Covers the profile screen, the stored settings and the settings screen. The first test goes from
 * the home screen's bottom bar to the profile, checks the person data set in SettingsActivity
 * statics, then follows the support mail and the Packs tab back to the home screen. The second
 * saves settings and the photo, blanks the statics and loads them back. The third checks that the
 * settings screen registers itself as visible and clears that on pause.
 */
package com.zallerex.heatappdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class ProfileTest extends AppTest {


    @Test
    public void profileShowsThePersonAndOffersSupportMailAndEdit() {
        startMain();
        SettingsActivity.m_person_name = "Eva Muster";
        SettingsActivity.m_postal_code = "8010";
        SettingsActivity.m_person_country_str = "Germany";
        SettingsActivity.m_person_mail = "eva@mail.example";
        SettingsActivity.m_person_image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        View bar = main.get().m_touch_view;
        // The middle of the bar, 5 pixels above its bottom, opens the profile for a result; the
        // request code is checked so that the reply goes to the right branch.
        touch(bar, bar.getWidth() / 2, bar.getHeight() - 5);
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(MainActivity.ACTIVITY_RESULT_ME, started.requestCode);
        // Robolectric only records a started intent, so the profile is built by hand from the
        // captured intent.
        ActivityController<MeActivity> me = open(MeActivity.class, started.intent);
        MeActivity a = me.get();
        assertEquals("Eva Muster", text(a, R.id.TextView_Name));
        // The postal code is expected in the view with id TextView_Age.
        assertEquals("8010", text(a, R.id.TextView_Age));
        assertEquals("Germany", text(a, R.id.TextView_Country));
        assertEquals("eva@mail.example", text(a, R.id.TextView_Mail));
        // Only the presence of a drawable is checked, not that it is the 8×8 bitmap.
        assertNotNull(((ImageView) a.findViewById(R.id.imageView_Photo)).getDrawable());

        a.findViewById(R.id.Button_Call).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        me.pause();
        // Like the documentation screen, the profile stays the visible activity while the mail
        // chooser covers it.
        assertEquals(a, MainActivity.m_activity_visible);

        // Me's Packs tab makes the home screen open the wizard.
        touch(a.m_touch_view, a.m_touch_view.getWidth() - 5, a.m_touch_view.getHeight() - 5);
        // The profile's result is handed back to the home screen, which must answer by starting
        // the pack wizard.
        assertEquals(StartWizAccuActivity.class.getName(), returnResult(started.intent, a).getComponent().getClassName());

        // Edit is tried on a newly built profile because the one above has already set its result;
        // Edit must end with code 10.
        MeActivity again = Robolectric.buildActivity(MeActivity.class).setup().get();
        again.findViewById(R.id.Button_Edit).performClick();
        assertEquals(10, shadowOf(again).getResultCode());
    }

    @Test
    public void settingsRoundTripAndPhoto() {
        startMain();
        SettingsActivity.m_person_name = "Eva Muster";
        SettingsActivity.m_accu_dev_name[3] = "LCP_03";
        SettingsActivity.m_stufe_out_fuss = 7;
        SettingsActivity.m_hunter_mode = true;
        SettingsActivity.m_person_image = Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888);
        MainActivity.m_settings.saveSettings();
        MainActivity.m_settings.saveImage();
        assertEquals(true, new File(Environment.getExternalStorageDirectory(), "lenz_heat_app.png").exists());

        // Every saved field is blanked before getSettings, so each value checked afterwards can
        // only have come back from storage; a 12×9 image shows that the photo was read back from
        // the file.
        SettingsActivity.m_person_name = "";
        SettingsActivity.m_accu_dev_name[3] = "";
        SettingsActivity.m_stufe_out_fuss = 0;
        SettingsActivity.m_hunter_mode = false;
        SettingsActivity.m_person_image = null;
        MainActivity.m_settings.getSettings();
        assertEquals("Eva Muster", SettingsActivity.m_person_name);
        assertEquals("LCP_03", SettingsActivity.m_accu_dev_name[3]);
        assertEquals(7, SettingsActivity.m_stufe_out_fuss);
        assertEquals(true, SettingsActivity.m_hunter_mode);
        assertEquals(12, SettingsActivity.m_person_image.getWidth());
        assertEquals(9, SettingsActivity.m_person_image.getHeight());
    }

    @Test
    public void settingsScreenOpens() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNotNull(settings.get().findViewById(R.id.RelativeLayout_Settings));
        // After setup() the settings screen must have registered itself in
        // MainActivity.m_activity_visible, and pausing must set that field to null.
        assertEquals(settings.get(), MainActivity.m_activity_visible);
        settings.pause();
        assertNull(MainActivity.m_activity_visible);
    }
}
