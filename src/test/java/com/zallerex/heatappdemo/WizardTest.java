/*
 * Tests the pack wizard that the home screen opens from its Packs touch. openWizard switches
 * Bluetooth on, starts the home screen and builds the wizard from the intent that touch started.
 * It keeps the controller for lifecycle steps and the intent for handing the wizard's result back.
 * The tests read the outcome from static fields of MainActivity and SettingsActivity and from
 * shared preferences.
 */
package com.zallerex.heatappdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BatteryPack;

public class WizardTest extends AppTest {

    /**
     * Set by openWizard, which each test calls once before using these.
     */
    ActivityController<StartWizAccuActivity> wizard;
    StartWizAccuActivity wiz;
    Intent wizIntent;

    void openWizard() {
        bluetoothOn();
        startMain();
        wizIntent = tapPacks();
        wizard = open(StartWizAccuActivity.class, wizIntent);
        wiz = wizard.get();
    }

    int visibility(int id) {
        return wiz.findViewById(id).getVisibility();
    }

    @Test
    public void scanSwitchShowsProgressAndCountsPacks() {
        openWizard();
        assertEquals(View.INVISIBLE, visibility(R.id.progressBar));
        assertEquals(View.INVISIBLE, visibility(R.id.TextView_Devices));

        wiz.findViewById(R.id.switch_StartScan).performClick();
        // Two packs advertise, but the count must read 1: LBP_01 is counted and LC_other is not.
        new BatteryPack("LBP_01", "00:11:22:33:44:01").advertise();
        new BatteryPack("LC_other", "00:11:22:33:44:02").advertise();
        // Runs the posted UI updates before the views are read.
        idle(0);
        assertTrue(MainActivity.m_fscanning);
        assertEquals(View.VISIBLE, visibility(R.id.progressBar));
        assertEquals("Scanning", text(wiz, R.id.switch_StartScan));
        assertEquals(app.getString(R.string.str_akku_search_count) + " 1", text(wiz, R.id.TextView_Devices));

        wiz.findViewById(R.id.switch_StartScan).performClick();
        assertFalse(MainActivity.m_fscanning);
        assertEquals(View.INVISIBLE, visibility(R.id.progressBar));
        assertEquals(View.INVISIBLE, visibility(R.id.TextView_Devices));

        // Leaving by the bar with the switch on stops the scan, and the left screen's timer stops.
        wiz.findViewById(R.id.switch_StartScan).performClick();
        // Touching the bar's bottom-left corner while scanning must stop the scan as the screen
        // goes away.
        touch(wiz.m_touch_view, 5, wiz.m_touch_view.getHeight() - 5);
        assertFalse(MainActivity.m_fscanning);
        wizard.pause().stop().destroy();
        // After destroy, slot 0's name is changed and two seconds pass; the old screen's address
        // label must stay empty, which shows its timer no longer updates it.
        SettingsActivity.m_accu_dev_name[0] = "LBP_09";
        idle(2000);
        assertEquals("", text(wiz, R.id.textView_Dev_Addr_Jacke_Links));
    }

    @Test
    public void addWithoutAFreePackSaysSo() {
        openWizard();
        // With the scan off, Add shows no dialog at all; with the scan on and no new pack found,
        // it shows the no-more-packs message.
        wiz.findViewById(R.id.button_Akku1_Add).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        wiz.findViewById(R.id.switch_StartScan).performClick();
        wiz.findViewById(R.id.button_Akku1_Add).performClick();
        assertEquals(app.getString(R.string.str_no_more_accus), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void delClearsASlotAndInfoOpensProductDetail() {
        storeSlot(0, "LBP_01", "00:11:22:33:44:01");
        storeSlot(1, "LAP_02", "00:11:22:33:44:02");
        openWizard();
        assertEquals(View.VISIBLE, visibility(R.id.imageView_Accu1));

        // Del on row 1 clears slot 0's address and hides that row's picture and Info button.
        wiz.findViewById(R.id.button_Akku1_Del).performClick();
        assertEquals("", SettingsActivity.m_accu_dev_addr[0]);
        assertEquals(View.INVISIBLE, visibility(R.id.imageView_Accu1));
        assertEquals(View.INVISIBLE, visibility(R.id.button_Akku1_Info));

        // Info on row 2 ends with code 10 and sets m_num_accu to 1, slot 2's index; the home
        // screen then opens the product detail, which shows that slot (see ProductTest).
        wiz.findViewById(R.id.button_Akku2_Info).performClick();
        assertEquals(10, shadowOf(wiz).getResultCode());
        assertEquals(1, StartWizAccuActivity.m_num_accu);
        Intent next = returnResult(wizIntent, wiz);
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void saveReturns100AndHomePicksOpModeResetsLevelsAndRescans() throws Exception {
        storeSlot(2, "LBP_03", "00:11:22:33:44:03");
        // Op mode 0 and levels 4 and 5 are stored first, so the changes the home screen makes
        // after Save can be seen.
        prefs().edit().putInt("m_op_mode", 0).putInt("m_stufe_out_jacke", 4).putInt("m_stufe_out_fuss", 5).commit();
        openWizard();
        wiz.findViewById(R.id.switch_StartScan).performClick();
        wiz.findViewById(R.id.button_Save).performClick();
        assertEquals(100, shadowOf(wiz).getResultCode());
        assertFalse(prefs().getBoolean("m_first_start", true));

        // The home screen handles code 100 without starting another screen: it sets op mode 1,
        // zeroes both levels and the seek bar, and scans again with an empty device list.
        assertNull(returnResult(wizIntent, wiz));
        assertEquals(1, SettingsActivity.m_op_mode);
        assertEquals(0, SettingsActivity.m_stufe_out_jacke);
        assertEquals(0, SettingsActivity.m_stufe_out_fuss);
        assertEquals(0, ((SeekBar) main.get().findViewById(R.id.seekBar_Stufe)).getProgress());
        assertTrue(MainActivity.m_fscanning);
        assertTrue(MainActivity.mLeDevices_Scan.isEmpty());
        // Save also starts the register thread; joining it keeps it from running on into the next
        // test.
        main.get().m_register_thread.join(10000);
    }

    @Test
    public void barCancelDiscardsChangesByReloadingTheSettings() {
        storeSlot(0, "LBP_01", "00:11:22:33:44:01");
        openWizard();
        wiz.findViewById(R.id.button_Akku1_Del).performClick();
        touch(wiz.m_touch_view, 5, wiz.m_touch_view.getHeight() - 5);
        // Cancel ends with code 1, and slot 0's name and address must be back, so the deletion
        // made in memory is undone by loading the saved settings again.
        assertEquals(1, shadowOf(wiz).getResultCode());
        assertTrue(wiz.isFinishing());
        assertEquals("LBP_01", SettingsActivity.m_accu_dev_name[0]);
        assertEquals("00:11:22:33:44:01", SettingsActivity.m_accu_dev_addr[0]);
    }
}
