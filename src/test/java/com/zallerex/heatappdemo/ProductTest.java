/*
 * Checks the pack detail and documentation screens. packScreen writes the chosen pack name into
 * static fields, then builds the screen. Each test then clicks a button or touches the top bar and
 * reads what the shadow activity recorded: the next started intent, the latest alert dialog or the
 * result code. Because packScreen writes static state, a screen must be built after its pack is
 * chosen, never before.
 */
package com.zallerex.heatappdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProductTest extends AppTest {

    <T extends Activity> T packScreen(Class<T> cls, String name) {
        // The number and the array index are both 2, since the screens are expected to show the
        // name stored in the slot that m_num_accu names.
        StartWizAccuActivity.m_num_accu = 2;
        SettingsActivity.m_accu_dev_name[2] = name;
        // setup() runs the activity through create, start and resume, so the returned screen has
        // already read the static fields and laid out its views.
        return Robolectric.buildActivity(cls).setup().get();
    }


    @Test
    public void detailShowsPictureNameAndPartNumbersOfTheChosenPack() {
        // The four arrays are parallel: index i gives a pack name and the caption, drawable and
        // part-number lines expected for it, so LCP_03 must show the 1800 picture.
        String[] names = {"LBP_03", "LCP_03", "LAP_03"};
        String[] shown = {"Lithium pack rcB 1200", "Lithium pack rcB 1800", "Lithium pack rcB 1200 insole"};
        int[] pictures = {R.drawable.rcb_1200, R.drawable.rcb_1800, R.drawable.rcb_1200insole};
        String[] parts = {"EU/US: 1330\nEU/US/UK/AUS: 1331", "EU/US: 1340\nEU/US/UK/AUS: 1341", "EU/US: 1700\nEU/US/UK/AUS: 1701"};
        for (int i = 0; i < names.length; i++) {
            ProductDetailActivity detail = packScreen(ProductDetailActivity.class, names[i]);
            assertEquals(shown[i], text(detail, R.id.textView_Accu));
            assertEquals(pictures[i], background(detail, R.id.imageView_Accu));
            // The expected text is the label string, a newline, then the two part lines.
            assertEquals(app.getString(R.string.str_part_nr) + "\n" + parts[i], text(detail, R.id.TextView_Part_Nr));
        }
    }

    @Test
    public void detailLinksAndTopBar() {
        ProductDetailActivity detail = packScreen(ProductDetailActivity.class, "LBP_03");
        detail.findViewById(R.id.textView_link_lenz).performClick();
        assertEquals("http://www.vendor.example/", shadowOf(detail).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.button_Update).performClick();
        // The update button answers with a dialog whose German text says the firmware on this pack
        // is already the newest.
        assertEquals("Die Firmware auf diesem Akku Pack ist bereits die neueste Version!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        View top = detail.m_touch_view;
        // A touch 5 pixels from the bar's top-left corner must end the screen with code 3, while
        // the top-right corner gives 5.
        touch(top, 5, 5);
        assertEquals(3, shadowOf(detail).getResultCode());
        // A fresh screen is built for the second corner because the first one has already set its
        // result, and a TouchView ignores a second touch within half a second (see ViewsTest).
        detail = packScreen(ProductDetailActivity.class, "LBP_03");
        touch(detail.m_touch_view, detail.m_touch_view.getWidth() - 5, 5);
        assertEquals(5, shadowOf(detail).getResultCode());
    }

    /**
     * Clicks the four buttons in order and collects each started intent's data string, so the
     * result lines up with buttons: 0 the manual, 1 and 2 the short manuals, 3 the accessories
     * page.
     */
    String[] docuLinks(String name) {
        ProductDocuActivity docu = packScreen(ProductDocuActivity.class, name);
        int[] buttons = {R.id.Button_Manual, R.id.Button_Short_Manual_2014, R.id.Button_Short_Manual_2015, R.id.Button_Accessories};
        String[] links = new String[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            docu.findViewById(buttons[i]).performClick();
            links[i] = shadowOf(docu).getNextStartedActivity().getDataString();
        }
        return links;
    }

    @Test
    public void docuOpensVideoManualsAndAccessoriesByPackType() {
        // The two pack types share the first and last links and differ only in the two
        // short-manual PDFs.
        assertArrayEquals(new String[]{"http://youtu.be/PZyea5DK0Y0", "http://203.0.113.30/dc/docs_button_2_a.pdf",
                "http://203.0.113.30/dc/docs_button_3_a.pdf", "http://www.vendor.example"}, docuLinks("LCP_03"));
        assertArrayEquals(new String[]{"http://youtu.be/PZyea5DK0Y0", "http://203.0.113.30/dc/docs_button_2_b.pdf",
                "http://203.0.113.30/dc/docs_button_3_b.pdf", "http://www.vendor.example"}, docuLinks("LAP_03"));
        assertEquals(120, MainActivity.m_exit_app_timer);
    }

    @Test
    public void docuSupportMailKeepsTheScreenVisibleAndTopBarGoesBack() {
        ProductDocuActivity docu = packScreen(ProductDocuActivity.class, "LBP_03");
        docu.findViewById(R.id.Button_CE).performClick();
        Intent chooser = shadowOf(docu).getNextStartedActivity();
        // The support button starts a chooser, so the actual send intent is unwrapped from its
        // EXTRA_INTENT before the action and recipient are checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        docu.onPause();
        // Pausing while the chooser covers it must leave this screen registered as visible, unlike
        // SettingsActivity, which clears the field on pause (see ProfileTest).
        assertEquals(docu, MainActivity.m_activity_visible);

        // Returning from the mail app is simulated with a cancelled result, and after that the
        // top-left corner must still work and give code 4.
        docu.onActivityResult(0, Activity.RESULT_CANCELED, null);
        touch(docu.m_touch_view, 5, 5);
        assertEquals(4, shadowOf(docu).getResultCode());
    }
}
