/*
 * Stand-in for a heated clothing battery pack, which can't be had here. It plays the pack's side
 * of Bluetooth LE on Robolectric's Bluetooth shadows: it advertises to the app's LE scan, accepts
 * a GATT connection, offers the services the app uses (battery 180F/2A19, info 180A/2A29, level
 * 180D/2A37), answers reads with its own values and keeps the bytes the app writes.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

public class BatteryPack {

    static UUID uuid(String short_uuid) {
        return UUID.fromString("0000" + short_uuid + "-0000-1000-8000-00805f9b34fb");
    }

    public final BluetoothDevice device;
    public BluetoothGatt gatt = null;
    final BluetoothAdapter adapter;
    final BluetoothGattCharacteristic battery_level;
    final BluetoothGattCharacteristic info_status;
    final BluetoothGattCharacteristic level;

    /**
     * A pack in range with the given advertised name and address.
     */
    public BatteryPack(String name, String address) {
        Context context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);

        battery_level = characteristic("180f", "2a19", BluetoothGattCharacteristic.PROPERTY_READ);
        info_status = characteristic("180a", "2a29", BluetoothGattCharacteristic.PROPERTY_READ);
        level = characteristic("180d", "2a37", BluetoothGattCharacteristic.PROPERTY_WRITE);
        setPercent(100);

        // Every GATT connection the app opens is accepted at once, with the pack's services.
        shadowOf(device).setGattConnectionInterceptor(new_gatt -> {
            gatt = new_gatt;
            for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[]{battery_level, info_status, level})
                shadowOf(new_gatt).addDiscoverableService(c.getService());
            shadowOf(new_gatt).notifyConnection(address);
        });
    }

    static BluetoothGattCharacteristic characteristic(String service_uuid, String char_uuid, int properties) {
        BluetoothGattService service = new BluetoothGattService(uuid(service_uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(char_uuid), properties, 0);
        service.addCharacteristic(c);
        return c;
    }

    /**
     * Sends one advertisement to every LE scan that is running.
     */
    public void advertise() {
        // Each callback gets a fixed RSSI of -60 and an empty scan record, unlike a real LE
        // advertisement, whose callback carries the measured signal strength and the advertised
        // bytes.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            callback.onLeScan(device, -60, new byte[0]);
    }

    /**
     * Charge in percent, as the battery level characteristic reports it.
     */
    public void setPercent(int percent) {
        battery_level.setValue(new byte[]{(byte) percent});
        setStatus("xxB;0;" + percent + ";0");
    }

    /**
     * The info status text, "mode;heat step;percent;current".
     */
    public void setStatus(String status) {
        info_status.setValue(status.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The bytes the app wrote last to the level characteristic, or null.
     */
    public byte[] writtenLevel() {
        return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
    }

    /**
     * The pack goes out of range or is switched off.
     */
    public void switchOff() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }
}
