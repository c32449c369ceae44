/*
 * Drives the Bluetooth LE layer. BatteryPack objects advertise, switch off and hold status and
 * percent readings. The home screen's scan matches them against stored slot addresses and connects
 * them, and its poll reads their status and writes the selected level. Two tests call BTLE pieces
 * directly by putting connections into the static MainActivity arrays themselves, and the last
 * test adds a pack through the wizard's dialog.
 */
package com.zallerex.heatappdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothGatt;

import standin.BatteryPack;

public class BluetoothTest extends AppTest {

    static final String A1 = "00:11:22:33:44:01", A2 = "00:11:22:33:44:02", A3 = "00:11:22:33:44:03";

    @Test
    public void scanConnectsThePackStoredInASlotAndDisconnectClearsIt() {
        bluetoothOn();
        BatteryPack stored = new BatteryPack("LBP_01", A1);
        BatteryPack other = new BatteryPack("LCP_02", A2);
        // The slot is stored before startMain, so the home screen has it when it starts.
        storeSlot(1, "LBP_01", A1);
        startMain();

        stored.advertise();
        other.advertise();
        idle(0);
        assertTrue(connected(1));
        assertEquals(stored.device, MainActivity.mLeDevices[1]);
        assertEquals(stored.gatt, MainActivity.mBluetoothGatt[1]);
        assertEquals(3, stored.gatt.getServices().size());
        // Listed, but no slot holds its address: the empty slots match nothing.
        assertEquals(Arrays.asList(stored.device, other.device), MainActivity.mLeDevices_Scan);
        assertNull(other.gatt);

        stored.switchOff();
        idle(0);
        assertFalse(connected(1));
        assertNull(MainActivity.mLeDevices[1]);
        assertNull(MainActivity.mBluetoothGatt[1]);
        assertTrue(shadowOf(stored.gatt).isClosed());
        // Losing the connection also drops the pack from the scan list, and its slot's percent
        // falls back to 0.
        assertEquals(Arrays.asList(other.device), MainActivity.mLeDevices_Scan);
        assertEquals("0%", text(main.get(), R.id.textView_Stufe_Rechts_Oben));
    }

    @Test
    public void scanListsPackNamesOnceEach() {
        bluetoothOn();
        BatteryPack insole = new BatteryPack("LAP_01", A1);
        BatteryPack phone = new BatteryPack("Phone", A2);
        BatteryPack nameless = new BatteryPack(null, A3);
        startMain();
        insole.advertise();
        insole.advertise();
        phone.advertise();
        nameless.advertise();
        // The second advert of the same pack, a device whose name is not a pack name and a device
        // without a name are all left out.
        assertEquals(Arrays.asList(insole.device), MainActivity.mLeDevices_Scan);

        // Stopped and started again within 5 s, the scan keeps a single restart pending.
        MainActivity.m_btle.startScan(false, true);
        MainActivity.m_btle.startScan(true, true);
        assertEquals(1, pending("callback=" + BTLE.class.getName() + "$"));
    }

    @Test
    public void pollShowsReadPercentAndWritesSelectedLevel() {
        bluetoothOn();
        BatteryPack torso = new BatteryPack("LBP_01", A1);
        torso.setPercent(55);
        BatteryPack feet = new BatteryPack("LBPA02", A2);
        feet.setStatus("xxB;3;80;12");
        storeSlot(0, "LBP_01", A1);
        storeSlot(2, "LBPA02", A2);
        prefs().edit().putInt("m_op_mode", 0).putInt("m_stufe_out_jacke", 6).commit();
        startMain();
        torso.advertise();
        feet.advertise();
        // Two seconds give the poll time to read both packs and write both levels.
        idle(2000);

        assertEquals("55%", text(main.get(), R.id.textView_Stufe_Links_Oben));
        assertEquals("80%", text(main.get(), R.id.textView_Stufe_Links_Unten));
        assertEquals(1, MainActivity.m_in_accu_mode[2]);
        // The status text splits on semicolons. The third character of the first field, B, gives
        // mode 1, and then come heat step 3, 80% and current 12.
        assertEquals(3, MainActivity.m_in_heat_step[2]);
        assertEquals(12, MainActivity.m_in_current[2]);
        // Torso is the selected pair in op mode 0, so its pack receives the torso level 6 as text.
        assertArrayEquals("6".getBytes(), torso.writtenLevel());
        assertArrayEquals("0,5,0".getBytes(), feet.writtenLevel());

        ((SeekBar) main.get().findViewById(R.id.seekBar_Stufe)).setProgress(3);
        torso.setPercent(20);
        idle(1000);
        // Moving the seek bar changes the selected pair's level, and the next poll writes the new
        // value and reads the new percent.
        assertArrayEquals("3".getBytes(), torso.writtenLevel());
        assertEquals("20%", text(main.get(), R.id.textView_Stufe_Links_Oben));
    }

    @Test
    public void infoStatusGivesModeByThirdCharacter() {
        bluetoothOn();
        startMain();
        BatteryPack pack = new BatteryPack("LBPA01", A1);
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(pack.device);
        MainActivity.mBluetoothGatt[3] = gatt;
        BluetoothGattCharacteristic status = new BluetoothGattCharacteristic(BTLE.RX_CHARACTERISTIC_UUID_INFO_STATUS, 0, 0);
        String[] texts = {"xxL; 0 ;45;0", "xxB;1;50;2", "xxC;2;55;0"};
        // Third characters L, B and C give modes 2, 1 and 0. The spaces around 0 in the first text
        // still read as step 0.
        int[] modes = {2, 1, 0};
        for (int i = 0; i < texts.length; i++) {
            status.setValue(texts[i].getBytes(StandardCharsets.US_ASCII));
            // The callback is called directly, so no poll or connection is needed. The reply lands
            // in slot 3 because that slot holds the same gatt object.
            MainActivity.m_btle.mGattCallback.onCharacteristicRead(gatt, status, BluetoothGatt.GATT_SUCCESS);
            assertEquals(modes[i], MainActivity.m_in_accu_mode[3]);
            assertEquals(i, MainActivity.m_in_heat_step[3]);
            assertEquals(45 + 5 * i, MainActivity.m_in_prozent[3]);
        }
        // A reply from a connection that no slot holds changes nothing.
        MainActivity.mBluetoothGatt[3] = null;
        status.setValue("xxL;9;99;9".getBytes(StandardCharsets.US_ASCII));
        MainActivity.m_btle.mGattCallback.onCharacteristicRead(gatt, status, BluetoothGatt.GATT_SUCCESS);
        assertEquals(55, MainActivity.m_in_prozent[3]);
    }

    @Test
    public void nextGattServiceWrapsAroundTheConnectedSlots() {
        BTLE btle = new BTLE();
        assertEquals(0, btle.nextGattService(2));
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(new BatteryPack("LBP_01", A1).device);
        // Slots 1 and 3 get both a connection and the connected state. Dropping the state of slot
        // 3 below takes it out of the search.
        MainActivity.mBluetoothGatt[1] = MainActivity.mBluetoothGatt[3] = gatt;
        MainActivity.m_connected[1] = MainActivity.m_connected[3] = BluetoothGatt.STATE_CONNECTED;
        assertEquals(3, btle.nextGattService(1));
        assertEquals(1, btle.nextGattService(3));
        // From 3 the search wraps to 1, and from 0 the next connected slot is 1. With only slot 1
        // left, the search comes back to slot 1 itself.
        assertEquals(1, btle.nextGattService(0));
        MainActivity.m_connected[3] = BluetoothGatt.STATE_DISCONNECTED;
        assertEquals(1, btle.nextGattService(1));
    }

    @Test
    public void wizardAddListsFreePacksWithIconsAndConnectsThePick() {
        bluetoothOn();
        storeSlot(0, "LBP_01", A1);
        BatteryPack stored = new BatteryPack("LBP_01", A1);
        BatteryPack free = new BatteryPack("LCP_02", A2);
        startMain();
        // The right side of the bottom bar starts the wizard, and open pauses the home screen
        // while the wizard runs.
        StartWizAccuActivity wiz = open(StartWizAccuActivity.class, tapPacks()).get();
        wiz.findViewById(R.id.switch_StartScan).performClick();
        stored.advertise();
        free.advertise();
        idle(0);

        // Akku2 is slot 1. The dialog lists only packs seen in the scan that no slot holds, so the
        // pack stored in slot 0 is left out.
        wiz.findViewById(R.id.button_Akku2_Add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter list = dialog.getListView().getAdapter();
        assertEquals(1, list.getCount());
        assertEquals("rcB 1800", list.getItem(0));
        TextView row = (TextView) list.getView(0, null, dialog.getListView());
        // Element 0 of the compound drawables is the left one, where the icon adapter puts each
        // row's icon.
        assertEquals(R.drawable.icon_1800rcb, shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());

        shadowOf(dialog).clickOnItem(0);
        assertEquals("LCP_02", SettingsActivity.m_accu_dev_name[1]);
        assertEquals(A2, SettingsActivity.m_accu_dev_addr[1]);
        assertEquals("LCP_02", text(wiz, R.id.textView_Dev_Addr_Jacke_Rechts));
        assertNotNull(free.gatt);
        // Picking the row fills slot 1, shows its name and opens exactly one GATT connection to
        // the pack.
        assertEquals(1, shadowOf(free.device).getBluetoothGatts().size());
    }
}
