/*
 * Tests the pack overview, pack detail and battery list screens, and the static capacity and level
 * helpers they share. Each test writes readings straight into the static slot arrays of
 * SettingsActivity and MainActivity through pack(), then builds a screen with Robolectric, which
 * reads those arrays during setup. Taps on a pack end a screen with result code 10 and leave the
 * slot in a static m_accu_touched field.
 */
package com.zallerex.heatappdemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccuScreensTest extends AppTest {

    /**
     * Makes slot num a connected pack with the given readings. The address ends in the slot digit,
     * and a non-empty address is what marks a slot as filled, since the level test below hides
     * both views once it is empty.
     */
    static void pack(int num, String name, int percent, int mode, int current) {
        SettingsActivity.m_accu_dev_name[num] = name;
        SettingsActivity.m_accu_dev_addr[num] = "00:11:22:33:44:0" + num;
        MainActivity.m_connected[num] = BluetoothGatt.STATE_CONNECTED;
        MainActivity.m_in_prozent[num] = percent;
        MainActivity.m_in_accu_mode[num] = mode;
        MainActivity.m_in_current[num] = current;
    }


    @Test
    public void overviewShowsConfiguredPacksAndATapReturnsItsIndex() {
        pack(0, "LBP_00", 45, 1, 3);
        pack(3, "LCP_03", 90, 0, 0);
        // Slot 3 is filled but not connected, so it shows the offline picture instead of its 90%.
        // Slots 1 and 2 keep the empty addresses from the reset and stay hidden.
        MainActivity.m_connected[3] = BluetoothGatt.STATE_DISCONNECTED;
        AccuStatusActivity status = Robolectric.buildActivity(AccuStatusActivity.class).setup().get();

        assertEquals("45%", text(status, R.id.textView_Stufe_lt));
        // 45% falls in band 3 (33 to 49), and mode 1 with a current above zero gives green.
        assertEquals(R.drawable.akku_3_green, background(status, R.id.imageView_Batterie_lt));
        assertEquals(R.drawable.akku_0_offline, background(status, R.id.imageView_Batterie_rb));
        assertEquals(View.INVISIBLE, status.findViewById(R.id.imageView_Batterie_rt).getVisibility());
        assertEquals(View.INVISIBLE, status.findViewById(R.id.textView_Stufe_lb).getVisibility());

        // A reading that arrives later is shown on MSG_UPDATE_VIEW.
        MainActivity.m_in_prozent[0] = 70;
        // m_handler is a static that the screen sets up, and the message runs only once the main
        // looper idles.
        AccuStatusActivity.m_handler.sendEmptyMessage(MainActivity.MSG_UPDATE_VIEW);
        idle(0);
        assertEquals("70%", text(status, R.id.textView_Stufe_lt));

        status.findViewById(R.id.imageView_Batterie_rb).performClick();
        assertEquals(10, shadowOf(status).getResultCode());
        // The bottom-right picture belongs to slot 3, which the screen hands back through result
        // code 10 and the static.
        assertEquals(3, AccuStatusActivity.m_accu_touched);
    }

    @Test
    public void detailShowsPictureNameAndRemainingTimeOfTheTouchedPack() {
        pack(1, "LBP_01", 80, 0, 0);
        SettingsActivity.m_stufe_out_jacke = 5;
        // The detail screen takes the touched slot from this static, since it is built without an
        // intent.
        AccuStatusActivity.m_accu_touched = 1;
        AccuDetailActivity detail = Robolectric.buildActivity(AccuDetailActivity.class).setup().get();
        assertEquals("Lithium pack 1200", text(detail, R.id.textView_Accu));
        assertEquals(R.drawable.rcb_1200, background(detail, R.id.imageView_Accu));
        // 7h 24min is 444 minutes, matching (4.5 + 1.1875 × (9 − 5)) / 100 × 80 × 60 with the
        // torso level of 5.
        assertEquals("7h 24min", text(detail, R.id.TextView_Time));

        pack(2, "LCP_02", -1, 0, 0);
        AccuStatusActivity.m_accu_touched = 2;
        detail = Robolectric.buildActivity(AccuDetailActivity.class).setup().get();
        assertEquals("Lithium pack 1800", text(detail, R.id.textView_Accu));
        assertEquals(R.drawable.rcb_1800, background(detail, R.id.imageView_Accu));
        // A percent of -1 means no reading, so the time has no value.
        assertEquals("---min", text(detail, R.id.TextView_Time));
    }

    @Test
    public void capacityTimeUsesPackSlopeAndPairLevel() {
        pack(2, "LAP_02", 50, 0, 0);
        SettingsActivity.m_stufe_out_fuss = 9;
        SettingsActivity.m_stufe_out_jacke = 0;
        // At level 9 only the 4.5 base counts: 4.5 / 100 × 50 × 60 = 135 minutes.
        assertEquals(4.5f / 100f * 50 * 60, AccuStatusActivity.getCapacityTime(2), 0.01f);
        SettingsActivity.m_stufe_out_fuss = 8;
        // Each level below 9 adds the slope of slot 2's pack once: (4.5 + 1.9375) × 30 = 193.125.
        assertEquals((4.5f + 1.9375f) / 100f * 50 * 60, AccuStatusActivity.getCapacityTime(2), 0.01f);
        pack(1, "LCP_01", 50, 0, 0);
        // Slot 1 follows the torso level 0, so nine steps of 1.1875 are added: 15.1875 × 30 =
        // 455.625.
        assertEquals((4.5f + 1.1875f * 9) / 100f * 50 * 60, AccuStatusActivity.getCapacityTime(1), 0.01f);
        MainActivity.m_in_prozent[1] = -1;
        assertEquals(-1f, AccuStatusActivity.getCapacityTime(1), 0f);
    }

    @Test
    public void capacityStepBandsOffAndOffline() {
        assertEquals(-1, AccuStatusActivity.getCapacityStufe(0));
        pack(0, "LBP_00", 0, 0, 0);
        int[] percents = {0, 16, 17, 32, 33, 49, 50, 66, 67, 82, 83, 100};
        // Each step covers about a sixth of 100%, so 16 ends step 1 and 17 starts step 2; an
        // unfilled slot gave -1 above.
        int[] steps = {1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
        for (int i = 0; i < percents.length; i++) {
            MainActivity.m_in_prozent[0] = percents[i];
            assertEquals("percent " + percents[i], steps[i], AccuStatusActivity.getCapacityStufe(0));
        }
        MainActivity.m_in_prozent[0] = -1;
        assertEquals(99, AccuStatusActivity.getCapacityStufe(0));
        MainActivity.m_in_prozent[0] = 50;
        MainActivity.m_connected[0] = BluetoothGatt.STATE_DISCONNECTED;
        // A missing reading and a lost connection both give 99, the offline code.
        assertEquals(99, AccuStatusActivity.getCapacityStufe(0));
    }

    @Test
    public void levelColourFollowsModeCurrentBlinkAndGrey() {
        // setLevel is static and only needs an activity that holds the two views.
        AccuStatusActivity a = Robolectric.buildActivity(AccuStatusActivity.class).setup().get();
        int iv = R.id.imageView_Batterie_lt, tv = R.id.textView_Stufe_lt;
        // mode, current, percent, blink, grey -> picture
        Object[][] cases = {
                {0, 0, 55, 0, false, R.drawable.akku_4_red},
                {0, 0, 55, 0, true, R.drawable.akku_4_red_dark},
                {1, 5, 55, 0, false, R.drawable.akku_4_green},
                {1, 5, 55, 0, true, R.drawable.akku_4_green_dark},
                {1, 0, 55, 0, false, R.drawable.akku_4_grey},
                {1, 0, 55, 0, true, R.drawable.akku_4_grey_dark},
                {1, 5, 10, 0, false, R.drawable.akku_1_red},
                {2, 0, 55, 1, false, R.drawable.akku_0_laden},
                {2, 0, 55, 0, false, R.drawable.akku_4_red},
                {2, 0, 95, 1, true, R.drawable.akku_6_red_dark}};
        // Mode 0 is red, and mode 1 is green with a current or grey without one. A low level is
        // red even in mode 1, mode 2 shows the charging picture while the blink flag is 1, and
        // grey picks the dark variant.
        for (Object[] c : cases) {
            pack(0, "LBP_00", (Integer) c[2], (Integer) c[0], (Integer) c[1]);
            MainActivity.m_accu_blink_flag = (Integer) c[3];
            AccuStatusActivity.setLevel(a, iv, tv, 0, (Boolean) c[4]);
            assertEquals(java.util.Arrays.toString(c), (int) (Integer) c[5], background(a, iv));
        }
        // Clearing the address unfills the slot, which hides both views.
        SettingsActivity.m_accu_dev_addr[0] = "";
        AccuStatusActivity.setLevel(a, iv, tv, 0, false);
        assertEquals(View.INVISIBLE, a.findViewById(iv).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(tv).getVisibility());
    }

    @Test
    public void batteryListShowsConfiguredPairsAndATapReturnsItsIndex() {
        pack(2, "LAP_02", 50, 0, 0);
        pack(3, "LBP_03", 50, 0, 0);
        // Slot 3 is disconnected, which hides its picture although its name is still listed. No
        // torso slot is filled, so the torso row is hidden.
        MainActivity.m_connected[3] = BluetoothGatt.STATE_DISCONNECTED;
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals(View.INVISIBLE, info.findViewById(R.id.LinearLayout_Jacke_).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.LinearLayout_Fuss).getVisibility());
        // The LAP pack in slot 2 gets the insole suffix.
        assertEquals("lithium pack rcB1200 insole", text(info, R.id.TextView_Accu_Fuss_Links));
        assertEquals("lithium pack rcB1200", text(info, R.id.TextView_Accu_Fuss_Rechts));
        assertEquals(View.VISIBLE, info.findViewById(R.id.ImageView_Accu_Fuss_Links).getVisibility());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.ImageView_Accu_Fuss_Rechts).getVisibility());

        info.findViewById(R.id.TextView_Accu_Fuss_Rechts).performClick();
        assertEquals(10, shadowOf(info).getResultCode());
        assertEquals(3, InfoActivity.m_accu_touched);
    }
}
