/*
 * Polls up to four Bluetooth LE devices held in MainActivity's slot arrays, and scans for them,
 * connects them and disconnects them. Create starts a repeating timer whose ticks alternate
 * between a read step and a write step. Each step works on one connected slot and then moves on
 * through nextGattService. readCharacteristic raises the shared static pending count and
 * onCharacteristicRead lowers it, so the read step waits for a reply before it moves to another
 * slot. Scan results and GATT events go back to MainActivity as m_handler messages, and the
 * connection callbacks fill or clear slots by matching device addresses against
 * SettingsActivity.m_accu_dev_addr.
 */
package com.zallerex.heatappdemo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BTLE {

    /**
     * Tick length in milliseconds. Reads and writes alternate, so each kind of step runs every 200
     * ms.
     */
    public static final int INTERVALL_READ_WRITE = 100;

    /**
     * Both writeRXCharacteristic overloads look up this service and characteristic, and they
     * return false if the device lacks either one.
     */
    public static final UUID TX_SERVICE_UUID_STUFE				= UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHARACTERISTIC_UUID_STUFE			= UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /**
     * read() picks this target for slots whose stored name does not have 'A' as its fourth
     * character.
     */
    public static final UUID RX_SERVICE_UUID_BATTERIE			= UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_CHARACTERISTIC_UUID_BATTERIE_LEVEL	    = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * read() picks this target for slots whose stored name has 'A' as its fourth character.
     */
    public static final UUID RX_SERVICE_UUID_INFO			    = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_CHARACTERISTIC_UUID_INFO_STATUS	    = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

	/**
	 * Counts reads that were started but not yet answered, across all slots. read() issues a new
	 * read only when the count is zero. disconnect() and the timeout in read() reset it.
	 */
	public static  int m_gatt_services_read_pending = 0; // == 0 read ist fertig !
	/**
	 * Holds the last characteristic with notifications enabled. readCharacteristic switches it off
	 * before enabling another, so at most one is enabled through this field.
	 */
	public static BluetoothGattCharacteristic mNotifyCharacteristic = null;
	/**
	 * Static, so that Create can cancel a timer started through any BTLE instance.
	 */
	public static TimerReadWrite m_timer_read_write = null;

	public void Create()
	{
		// The count-down length equals the tick interval, so each run gives about one tick before
		// onFinish restarts it. A timer from an earlier call is cancelled first.
		if (m_timer_read_write != null) m_timer_read_write.cancel();
		m_timer_read_write = new TimerReadWrite(INTERVALL_READ_WRITE, INTERVALL_READ_WRITE);
		m_timer_read_write.start();
	}

	/**
	 * The read cursor (m_read_device) and the write cursor (m_write_device) go round the slots
	 * independently of each other.
	 */
	public class TimerReadWrite extends CountDownTimer {
		/**
		 * 0 means issue a read on the current slot; 1 means wait until the pending count is zero,
		 * then move to the next slot.
		 */
		int m_read_step = 0;
		int m_read_device = 0;
		/**
		 * Counts read ticks spent waiting for a reply, and drives the timeout below.
		 */
		int m_failed_read = 0;
		int m_write_device = 0;
		boolean m_ftoggle = false;
		boolean m_bluetooth_adapter_enabled = true;

		public TimerReadWrite(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			// restart so the timer runs continuously
			start();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// alternate between reading and writing while an activity is visible
			if(MainActivity.m_activity_visible == null) return;

			// Odd ticks read and even ticks write, so each cursor moves at most once every two
			// ticks.
			m_ftoggle = !m_ftoggle;
			if(m_ftoggle)
				read();
			else
				write();
		}

		public void read()
		{
			// Waits up to 10 read ticks (about 2 s) for a reply, counted from the read's start. After
			// that the pending count is dropped and the next slot is polled, so a lost reply cannot
			// stall the loop.
			if(m_gatt_services_read_pending > 0)
			{
				m_failed_read++;
				if(m_failed_read < 10) return;
				m_gatt_services_read_pending = 0;
				m_failed_read = 0;
				m_read_step   = 0;
				// Example: the cursor is stuck on slot 1 and slot 2 is connected. On the tenth
				// waiting tick the cursor moves to slot 2 at step 0, and the switch below issues
				// its read on the same tick.
				m_read_device = nextGattService(m_read_device);
			}

			// No read is issued while the visible activity is StartWizAccuActivity.m_dlg.
			if(MainActivity.m_activity_visible == StartWizAccuActivity.m_dlg) return;

			BluetoothGatt gatt = MainActivity.mBluetoothGatt[m_read_device];

			switch (m_read_step) {
				case 0:
					// An unconnected slot still advances to step 1, so the next read tick moves
					// the cursor on.
					if(MainActivity.m_connected[m_read_device] == BluetoothGatt.STATE_CONNECTED)
					{
						if(m_gatt_services_read_pending == 0) {
							m_failed_read = 0;
							if(SettingsActivity.m_accu_dev_name[m_read_device].charAt(3) == 'A') {
								readCharacteristic(gatt, RX_SERVICE_UUID_INFO.toString(), RX_CHARACTERISTIC_UUID_INFO_STATUS.toString());
							}
							else {
								readCharacteristic(gatt, RX_SERVICE_UUID_BATTERIE.toString(), RX_CHARACTERISTIC_UUID_BATTERIE_LEVEL.toString());
							}
						}
					}
					// If readCharacteristic found no matching characteristic, the pending count is
					// still zero, so step 1 advances at once.
					m_read_step++;
					break;
				case 1:
					// Becomes true when onCharacteristicRead has lowered the count, or when the
					// timeout above has reset it.
					if(m_gatt_services_read_pending == 0) {
						m_read_device = nextGattService(m_read_device);
						m_read_step = 0;
					}
					break;
			}
		}

		public void write()
		{
			BluetoothGatt gatt = null;

			if(MainActivity.m_activity_visible == StartWizAccuActivity.m_dlg) return;
			// An unconnected slot uses up this write tick without sending anything.
			if(MainActivity.m_connected[m_write_device] != BluetoothGatt.STATE_CONNECTED)
			{
				m_write_device = nextGattService(m_write_device);
				return;
			}

			gatt = MainActivity.mBluetoothGatt[m_write_device];

			// Heizstufe senden
			byte []b = new byte[1];
			// Slots 0 and 1 send m_stufe_out_jacke and slots 2 and 3 send m_stufe_out_fuss. Names
			// with 'A' as the fourth character get a text message instead.
			switch(m_write_device)
			{
				case 0:
				case 1:
					if(SettingsActivity.m_accu_dev_name[m_write_device].charAt(3) == 'A')
					{
						// akku
						String s = String.format("0,%d,%d",5,SettingsActivity.m_hunter_mode ? 1 : 0);
						// With hunter mode on the text is "0,5,1"; with it off the text is
						// "0,5,0".
						writeRXCharacteristic(gatt, s);
					} else {
						// Sends the level as one ASCII digit. For example, level 3 becomes '0' +
						// 3, the byte for '3'. Only levels 0 to 9 give a digit.
						b[0] = (byte) (SettingsActivity.m_stufe_out_jacke + '0');
						writeRXCharacteristic(gatt, b);
					}
					break;
				case 2:
				case 3:
					if(SettingsActivity.m_accu_dev_name[m_write_device].charAt(3) == 'A')
					{
						// akku
						String s = String.format("0,%d,%d",5,SettingsActivity.m_hunter_mode ? 1 : 0);
						writeRXCharacteristic(gatt, s);
					} else {
						b[0] = (byte) (SettingsActivity.m_stufe_out_fuss + '0');
						writeRXCharacteristic(gatt, b);
					}
					break;
			}
			// Moves the write cursor on after every write attempt, whether or not it succeeded.
			m_write_device = nextGattService(m_write_device);
		}
	};

	/**
	 * Looks for a slot that has a gatt and is connected. It first checks the slots after num_akt
	 * up to 3, then wraps round and checks 0 to 3. Example: num_akt 2 with slots 0 and 2
	 * connected; slot 3 fails, so the second loop returns 0. If only num_akt is connected, it
	 * returns num_akt.
	 */
	public int nextGattService(int num_akt) {
		int num;
		for(num = num_akt+ 1; num < 4; num++)
		{
			if(MainActivity.mBluetoothGatt[num] != null && MainActivity.m_connected[num] == BluetoothGatt.STATE_CONNECTED) return num;
		}
		for(num = 0; num < 4; num++)
		{
			if(MainActivity.mBluetoothGatt[num] != null && MainActivity.m_connected[num] == BluetoothGatt.STATE_CONNECTED) return num;
		}
		return 0; // wenn es keinen verbundenen Nachfolger gibt 0 zurückgeben
	}

	/**
	 * Connects a scanned device through mGattCallback when its address is stored in a slot, and
	 * keeps it in that slot of MainActivity.mLeDevices. Other devices are left alone.
	 */
	public void connectGatt(BluetoothDevice device) {
		String str_addr = device.getAddress();
		for(int num = 0; num < 4; num++)
		{
			// The length check keeps empty stored addresses out, because contains("") is true for
			// any address.
			if (str_addr.contains(SettingsActivity.m_accu_dev_addr[num]) && SettingsActivity.m_accu_dev_addr[num].length() > 0)
			{
				MainActivity.mLeDevices[num] = device;
				// The returned BluetoothGatt is not kept here; onConnectionStateChange stores it
				// in the slot once the link is up.
				device.connectGatt(MainActivity.m_dlg_main, true, mGattCallback);
				return;
			}
		}
	}

	/**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect()
    {
		for(int num = 0; num < 4; num++)
		{
			if(MainActivity.mBluetoothGatt[num] != null)
			{
				if (MainActivity.mBluetoothGatt[num] != null)
					MainActivity.mBluetoothGatt[num].disconnect();
				if (MainActivity.mBluetoothGatt[num] != null)
					MainActivity.mBluetoothGatt[num].close();
			}
			MainActivity.m_connected[num] = BluetoothGatt.STATE_DISCONNECTED;
		}
		// Reset so that the read loop does not wait for replies from links that were just closed.
		m_gatt_services_read_pending = 0;
    }

    public BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Each device is listed once. Only names containing "LA", "LB" or "LC" are kept and
            // posted to the handler as MSG_BT_SCAN_CALLBACK.
            if (MainActivity.mLeDevices_Scan.contains(device) == false) {
				// Results that arrive after m_fscanning was cleared are ignored.
				if(MainActivity.m_fscanning) {
					String str_name = device.getName();
					if (str_name != null) {
						if (str_name.contains("LA") || str_name.contains("LB") || str_name.contains("LC")) {
							MainActivity.mLeDevices_Scan.add(device);
							final Message msg = Message.obtain(MainActivity.m_handler, MainActivity.MSG_BT_SCAN_CALLBACK);
							msg.obj = device;
							MainActivity.m_handler.sendMessage(msg);
						}
					}
				}
			}
        }
    };

	
    public void startScan(boolean enable, boolean fclear) {

    	// A new list means devices seen before can be reported again.
    	if(fclear)  MainActivity.mLeDevices_Scan = new ArrayList<>();
    	
    	if(MainActivity.m_bluetooth_adapter == null)
    		return;

        if(MainActivity.m_bluetooth_adapter != null)
        {
        	// Stops any running scan with this callback before the start or stop below.
        	MainActivity.m_bluetooth_adapter.stopLeScan(mLeScanCallback);
        	MainActivity.m_fscanning = false;
        }

        if (enable) {
            // Restarts the scan every 5 s while scanning stays on. A later call with enable false
            // clears m_fscanning, so the pending restart does nothing; one with enable true drops
            // it, so only one restart is pending.
            MainActivity.m_handler.removeCallbacksAndMessages(this);
            // The token this lets removeCallbacksAndMessages(this) find and drop this runnable.
            MainActivity.m_handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                	if(MainActivity.m_fscanning)
                	{
                		startScan(true, false);
                	}
                }
            }, this, SystemClock.uptimeMillis() + 5000);
            // The flag is set before startLeScan, so results delivered right after the start pass
            // the m_fscanning check in onLeScan.
            MainActivity.m_fscanning = true;
        	MainActivity.m_bluetooth_adapter.startLeScan(mLeScanCallback);
        } else {
        	MainActivity.m_fscanning = false;
        	MainActivity.m_bluetooth_adapter.stopLeScan(mLeScanCallback);            
        }        
    }
    
      
    /**
     * Implements callback methods for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String str_addr = gatt.getDevice().getAddress();

        	if (newState == BluetoothGatt.STATE_CONNECTED) {
        		// A connection made while StartWizAccuActivity.m_dlg is visible is dropped and
        		// closed at once.
        		if(MainActivity.m_activity_visible != StartWizAccuActivity.m_dlg) {
					for(int num = 0; num < 4; num++)
					{
						// The loop does not break, so every slot whose stored address matches gets
						// this gatt and a MSG_BT_CONNECTED message.
						if (str_addr.contains(SettingsActivity.m_accu_dev_addr[num]) && SettingsActivity.m_accu_dev_addr[num].length() > 0)
						{
							MainActivity.mBluetoothGatt[num] = gatt;
							MainActivity.m_connected[num] = BluetoothGatt.STATE_CONNECTED;
							// MSG_BT_CONNECTED passes the gatt to the handler.
							final Message msg_discover = Message.obtain(MainActivity.m_handler, MainActivity.MSG_BT_CONNECTED);
							msg_discover.obj = gatt;
							MainActivity.m_handler.sendMessage(msg_discover);
						}
						if ((SettingsActivity.m_accu_dev_addr[num].length() > 0) && (MainActivity.m_connected[num] != BluetoothGatt.STATE_CONNECTED))
						{
						}
					}
				}
				else
				{
					gatt.disconnect();
					gatt.close();
				}
            }
            else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
        		if(str_addr != null)
        		{
					// The slot is cleared so the poll loop skips it, and the client is closed. The
					// device also leaves the scan list, so a new scan can report it again.
					gatt.close();
					for(int num = 0; num < 4; num++)
					{
						if (str_addr.contains(SettingsActivity.m_accu_dev_addr[num]) && SettingsActivity.m_accu_dev_addr[num].length() > 0)
						{
							MainActivity.m_connected[num] = BluetoothGatt.STATE_DISCONNECTED;
							MainActivity.mLeDevices[num] = null;
							MainActivity.mBluetoothGatt[num] = null;
						}
					}
        		}
				// Removes only the first scan-list entry whose address matches.
				for(int num_dev = 0; num_dev < MainActivity.mLeDevices_Scan.size(); num_dev++)
				{
					BluetoothDevice d = MainActivity.mLeDevices_Scan.get(num_dev);
					if(str_addr.contains(d.getAddress()))
					{
						MainActivity.mLeDevices_Scan.remove(d);
						break;
					}
				}

    			// Sent on every disconnect, so the view can show the cleared slot.
    			final Message msg = Message.obtain(MainActivity.m_handler, MainActivity.MSG_UPDATE_VIEW);
    			MainActivity.m_handler.sendMessage(msg);
        		
        		
        		return;
            }
        }
        
    	@Override
    	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
    		// Marks every matching slot as connected, even one not yet set by
    		// onConnectionStateChange.
    		if (status == BluetoothGatt.GATT_SUCCESS) {
        		String str_addr = gatt.getDevice().getAddress();

				for(int num = 0; num < 4; num++)
				{
					if (str_addr.contains(SettingsActivity.m_accu_dev_addr[num]) && SettingsActivity.m_accu_dev_addr[num].length() > 0) MainActivity.m_connected[num] = BluetoothGatt.STATE_CONNECTED;
				}
    		} 
    	}
        
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
        	
    		if (status == BluetoothGatt.GATT_SUCCESS) {
    			byte[] data = characteristic.getValue();
    			if(data != null && data.length > 0)
    			{
    				int num;
					int num_var = 0;
					int read_device = -1;
	    			for(num = 0; num < 4; num++ )
					{
						// Finds the slot by object identity with the stored gatt. A reply from a
						// gatt in no slot returns before the pending count is lowered, so read()
						// then waits for its timeout.
						if(gatt == MainActivity.mBluetoothGatt[num])
						{
							read_device = num;
							break;
						}
					}
					if(read_device < 0) return;
					
	    			UUID uuid = characteristic.getUuid();
	    			if(uuid.toString().contains(RX_CHARACTERISTIC_UUID_BATTERIE_LEVEL.toString()))
	    			{
						// The first byte of the value is taken as the percentage.
						MainActivity.m_in_prozent[read_device] = data[0];
	    			} 

	    			if(uuid.toString().contains(RX_CHARACTERISTIC_UUID_INFO_STATUS.toString()))
					{
						// Each byte becomes one char, so only single-byte text decodes as it was
						// sent.
						String str_data = "";
						for (byte byteChar : data) {
							str_data += (char)byteChar;
						}
						// Fields are split on ';' and trimmed. Example "xxB; 3; 80; 2" gives accu
						// mode 1 (third char 'B'), heat step 3, percentage 80 and current 2.
						// Fields after the fourth are skipped.
						String[] parts = str_data.split(";");
						for(String s : parts)
						{
							s = s.trim();
							switch(num_var) {
								case 0: // accu mode from the third character
									if(s.charAt(2) == 'B')
										MainActivity.m_in_accu_mode[read_device] =1;
									else if(s.charAt(2) == 'L')
										MainActivity.m_in_accu_mode[read_device] = 2;
									else
										MainActivity.m_in_accu_mode[read_device] = 0;
									break;
								case 1: // current Heat Step
									MainActivity.m_in_heat_step[read_device] = Integer.parseInt(s);
									break;
								case 2: // Batteriestatus
									MainActivity.m_in_prozent[read_device] = Integer.parseInt(s);
									break;
								case 3: // Amperes
									MainActivity.m_in_current[read_device] = Integer.parseInt(s);
									break;
							}
							num_var++;
						}
					}
    			
          			// Sent after every non-empty successful read from a known slot.
          			final Message msg = Message.obtain(MainActivity.m_handler, MainActivity.MSG_UPDATE_VIEW);
        			MainActivity.m_handler.sendMessage(msg);
        			
					}
    			}

			// Lowered for any status, including failures, so a failed read does not hold up the
			// loop. The count is clamped because disconnect or the timeout may already have set it
			// to zero.
			m_gatt_services_read_pending--;
			if(m_gatt_services_read_pending < 0) m_gatt_services_read_pending = 0;
        }
        
        // Notification values are ignored; data arrives only through reads.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
        }  
    };
        
    /**
     * Returns the result of writeCharacteristic, which only says whether the write was started.
     */
    public boolean writeRXCharacteristic(BluetoothGatt gatt, byte[] value)
    {
        if (gatt == null) {
            return false;
        }
        /* check the RX characteristic */
        BluetoothGattService RxService = gatt.getService(TX_SERVICE_UUID_STUFE);
        if (RxService == null) {
            return false;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(TX_CHARACTERISTIC_UUID_STUFE);
        if (RxChar == null) {
            return false;
        }
        
        RxChar.setValue(value);
        return gatt.writeCharacteristic(RxChar);
    }
    
    /**
     * Same lookup as the byte[] overload, but setValue stores the string's bytes.
     */
    public boolean writeRXCharacteristic(BluetoothGatt gatt, String value)
    {
        if (gatt == null) {
            return false;
        }
        /* check the RX characteristic */
        BluetoothGattService RxService = gatt.getService(TX_SERVICE_UUID_STUFE);
        if (RxService == null) {
            return false;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(TX_CHARACTERISTIC_UUID_STUFE);
        if (RxChar == null) {
            return false;
        }
        
        RxChar.setValue(value);
        return gatt.writeCharacteristic(RxChar);
    }
    
  	/**
  	 * UUIDs are matched as substrings of their strings. The first matching characteristic in the
  	 * first matching service is used, and false is returned if there is none.
  	 */
  	public Boolean readCharacteristic(BluetoothGatt gatt, String  guid_service, String guid_characteristic ) {
        boolean fok = false;
		if (gatt != null) {
			List<BluetoothGattService> gattServices = gatt.getServices();
			for (BluetoothGattService gattService : gattServices) {
				String uuid = gattService.getUuid().toString();
				if (uuid.contains(guid_service))
				{
					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
					for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
						if (gattCharacteristic.getUuid().toString().contains(guid_characteristic)) {
							// The count goes up as soon as the characteristic is found, whether or
							// not a read is started. Without a reply, read() waits for its
							// timeout.
							m_gatt_services_read_pending++;
							fok = false;
							int charaProp = gattCharacteristic.getProperties();
							if (mNotifyCharacteristic != null) {
								gatt.setCharacteristicNotification(mNotifyCharacteristic, false);
								mNotifyCharacteristic = null;
							}
							// fok is true only when the characteristic allows reading and
							// readCharacteristic started the read.
							if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
								fok = gatt.readCharacteristic(gattCharacteristic);
							}
							if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
								gatt.setCharacteristicNotification(gattCharacteristic, true);
								mNotifyCharacteristic = gattCharacteristic;
							}
							return fok;
						}
					}
				}
			}
			return false;
		}
		return false;
	}      
}
