/*
 * Lets a Unity app use Bluetooth LE both to publish an IP and a name and to collect the same pair
 * of strings from nearby devices. On the peripheral side, setDataToSend splits the two strings
 * into 20-byte chunks and StartAdvertising opens a GATT server with one service that holds two
 * notify characteristics. When a client writes a characteristic's configuration descriptor, the
 * server sends that string's chunks and then "EOM". On the central side, StartScanning looks for
 * the same service UUID and connects to each new device in turn. It subscribes first to the IP and
 * then to the name, and appends the joined strings to info and names, which Unity reads through
 * getInfoSize, getInfo and getName. Initialize must run before the scan and advertise calls,
 * because they use the adapter it sets.
 */
package com.dorvezo.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Bluetooth 
{
	/**
	 * Set by Initialize. It stays null when LE is unsupported or no manager is returned, and
	 * IsBluetoothOn then reports Bluetooth as off.
	 */
	private BluetoothAdapter bluetoothAdapter; 
	private BluetoothGattServer gattServer;
	/**
	 * One callback instance is shared by every client connection, so its partial strings and name
	 * descriptor belong to whichever device is being read. Scanning stops before each connect.
	 */
	GetStringGattCallback gattCallback;
	private BluetoothLeScanner bluetoothLeScanner;
	private BluetoothManager bluetoothManager;
	private BluetoothLeAdvertiser bluetoothLeAdvertiser;
	/**
	 * Devices already handled in this scan session. The contains check makes each device get one
	 * connection, unless cleanup drops it after a failed transfer.
	 */
	private List<BluetoothDevice> peripherals;
	/**
	 * Parallel lists filled by the client. info gets a device's IP first and names gets its name
	 * later, so info can lead names by one entry while a transfer runs.
	 */
	private List<String> names, info;
	/**
	 * Chunks made by setDataToSend. They must be set before a client writes a notification
	 * descriptor, because the server callback sends them.
	 */
	byte[][] nameToSend, ipToSend;
	
	private Activity localActivity;
	
	// for advertising
	AdvertiseCallbackLollipop advertiseCallback; 
	SendStringServerCallback gattServerCallback; 
	/**
	 * Changed only by the advertise callbacks and stopAdvertise, and read by
	 * IsBluetoothAdvertiseOnAndSupported.
	 */
	private boolean isAdvertising = false;
	
	
	// for scanning
	boolean unityInitiatedScan = false;
	private LeScanCallback leScanCallback;
	/**
	 * Non-null while a scan runs. startScanning and stopScanning treat null as not scanning, so a
	 * second start is ignored and a repeated stop does nothing.
	 */
	private ScanCallback scanCallback;
	

	// Misc.
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void Initialize()
	{
		// Looks up the adapter through the system BluetoothManager on API 18 and later, or the
		// default adapter otherwise. The manager is kept because startAdvertising opens the GATT
		// server from it.
		if(!IsBluetoothSupported())
		{
			return;
		}

		// Reset first, so a repeated call that finds no manager leaves no stale adapter behind.
		bluetoothAdapter = null;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			bluetoothManager = (BluetoothManager) localActivity.getSystemService(Context.BLUETOOTH_SERVICE);
			if(bluetoothManager != null)
			{
				bluetoothAdapter = bluetoothManager.getAdapter();
			}
		}else
		{
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean IsBluetoothSupported()
	{
		// Checks the LE feature rather than classic Bluetooth and needs no adapter, so it works
		// before Initialize.
		return localActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	/**
	 * Returns true when the chip supports multiple advertisements, offloaded filtering and
	 * offloaded scan batching, or when an advertisement is already running.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean IsBluetoothAdvertiseOnAndSupported() 
	{
		// The adapter can be null, and IsBluetoothOn checks for null. Its result must therefore be
		// tested before any bluetoothAdapter call below. Advertising starts at Lollipop.
		if(!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && IsBluetoothOn())) // <--- ⚠️ important not to invert this - ensure wont get called when unapplicable
		{
			Log.i("Unity dorveZo", "Advert not possible");
			return false;
		}
		// ✔️ now we know its compatible with LE. 
		else if ((bluetoothAdapter.isMultipleAdvertisementSupported() 	// whether multiple advert instances are allowed
				&& bluetoothAdapter.isOffloadedFilteringSupported() 	// whether on-chip filtering is supported
				&& bluetoothAdapter.isOffloadedScanBatchingSupported()) // whether batching is supported
				|| isAdvertising) 										// whether we're already advertising.
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public boolean IsBluetoothOn()
	{
		// The null test must come first, so the two adapter calls are reached only when an adapter
		// exists.
		return (bluetoothAdapter!= null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
	}
	
	public void TurnOnBluetooth() 
	{
		if(!IsBluetoothOn())
		{
			// Asks the system to show its enable dialog, and the Activity's result callback
			// receives request code 1. Bluetooth may still be off when this call returns.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			localActivity.startActivityForResult(enableBtIntent, 1);

			// Initialize runs again when no adapter was found earlier.
			if(bluetoothAdapter == null)
			{
				Initialize();
			}
		}
	}

	// Advertise.
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void StartAdvertising()
	{
		// advertise (creates and manages a GATT server instance) 
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// getBluetoothLeAdvertiser returns null when Bluetooth is off or advertising is
			// unsupported, hence the check below.
			bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
			if(bluetoothLeAdvertiser != null)
			{
				startAdvertising();
			}else
			{
				Log.i("Unity dorveZo", "Advertiser is null.");
			}
		}
	}
	public void StopAdvertising()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			stopAdvertise();
		}
	}
	

	// Scan.
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void StartScanning()
	{
		// The flag makes repeated calls harmless: a second StartScanning during an active session
		// does nothing and keeps the lists already collected.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && !unityInitiatedScan)
		{
			unityInitiatedScan = true;
			// Each new session starts with empty lists, so indices read earlier through getName
			// and getInfo no longer refer to the same devices.
			names = new ArrayList<String>();
			info = new ArrayList<String>();
			peripherals = new ArrayList<BluetoothDevice>();

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				// Before Lollipop the scanner stays null, and startScanning uses the adapter's
				// older LE scan instead.
				bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
			}

			startScanning();
		}
	}

	public void StopScanning()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && unityInitiatedScan)
		{
			// Cleared before stopping, so the GATT disconnects that follow no longer restart
			// scanning.
			unityInitiatedScan = false;
			stopScanning();
		}
	}

	public int getInfoSize()
	{
		// Returns the smaller size so Unity reads only complete pairs. For example, with 3 IPs and
		// 2 names it returns 2, because the third name is still arriving. Both lists exist only
		// after StartScanning.
		return (info.size() < names.size() ? info.size() : names.size());
	}

	public String getName(int index)
	{
		// index must be below getInfoSize, or the list throws.
		return names.get(index);
	}

	public String getInfo(int index)
	{
		return info.get(index);
	}

	public void setDataToSend(String ip, String name)
	{
		// Both strings are split again on each call, so a client that subscribes later gets the
		// latest values.
		ipToSend = StringToByte2DArray(ip);
		nameToSend = StringToByte2DArray(name);
	}

	/**
	 * Splits the string's bytes, in the platform default charset, into pieces of messageByteSize
	 * with a shorter last piece. For example, 45 bytes gives 45/20 = 2 plus one for the remainder
	 * of 5, so three pieces of 20, 20 and 5 bytes. An empty string gives no pieces, so the server
	 * sends only EOM.
	 */
	private byte[][] StringToByte2DArray(String string)
	{
		byte[] byteArray = string.getBytes();
		int arrayLen = byteArray.length/messageByteSize;

		if((byteArray.length%messageByteSize) != 0)
		{
			arrayLen++;
		}

		// split into byte array of byte arrays
		byte[][] array2D = new byte[arrayLen][];
		for(int i = 0; i < arrayLen; i++)
		{
			int end = (i+1)*messageByteSize;
			// Clamps the last piece so that copyOfRange does not pad it with zeros past the end of
			// the string.
			if(end > byteArray.length)
			{
				end = byteArray.length;
			}

			byte[] t = Arrays.copyOfRange(byteArray, i*messageByteSize, end);
			array2D[i] = t;
		}

		return array2D;
	}

	//========================================================= Scan =========================================================
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void startScanning()
	{
		// Lollipop and later use the scanner with a service UUID filter in low-power mode. Older
		// versions pass the same UUID to startLeScan.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// A non-null callback means a scan is already running, so restarts from disconnect
			// callbacks do not start a second one.
			if(scanCallback == null)
			{
				scanCallback = new ScanCallbackLollipop();
				bluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), scanCallback);
			}
		}else
		{
			if(leScanCallback == null)
			{
				leScanCallback = new LeScanCallback();
				bluetoothAdapter.startLeScan(new UUID[] {UUID.fromString(serviceUUID)}, leScanCallback);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void stopScanning()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if(scanCallback != null)
			{
				bluetoothLeScanner.stopScan(scanCallback);
				// Nulled so that the next startScanning begins a new scan.
				scanCallback = null;
			}
		}
		else
		{
			if(leScanCallback != null)
			{
				bluetoothAdapter.stopLeScan(leScanCallback);
				leScanCallback = null;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private List<ScanFilter> buildScanFilters()
	{
		List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

		ScanFilter.Builder builder = new ScanFilter.Builder();
		builder.setServiceUuid(ParcelUuid.fromString(serviceUUID));
		scanFilters.add(builder.build());

		return scanFilters;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanSettings buildScanSettings()
	{
		ScanSettings.Builder builder = new ScanSettings.Builder();
		// Low-power mode uses the least power but finds devices more slowly than the other modes.
		builder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
		return builder.build();
	}

	/**
	 * Handles each advertisement that matches the service filter. A device not yet in peripherals
	 * stops the scan, is recorded and gets a GATT connection, and the shared callback takes over
	 * from there.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class ScanCallbackLollipop extends ScanCallback
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			super.onScanResult(callbackType, result);

			BluetoothDevice device = result.getDevice();

			if(!peripherals.contains(device))
			{
				// Scanning stops so only this device is read. The disconnect handler restarts it
				// while unityInitiatedScan is set.
				stopScanning();
				peripherals.add(device);
				Log.i("Unity dorveZo", "New device: " + device.toString());
				
				if(gattCallback == null)
				{
					// init
					gattCallback = new GetStringGattCallback();
				}

				// autoConnect false asks for a direct connection now, instead of waiting for the
				// device to appear later.
				device.connectGatt(localActivity, false, gattCallback);
			}
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			Log.i("Unity dorveZo", "scan failed");
			super.onScanFailed(errorCode);
		}
	}

	/**
	 * Pre-Lollipop counterpart of ScanCallbackLollipop, with the same stop, record and connect
	 * steps.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private class LeScanCallback implements BluetoothAdapter.LeScanCallback
	{
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) 
		{
			if(!peripherals.contains(device))
			{
				stopScanning();
				peripherals.add(device);
				Log.i("Unity dorveZo", "New device: " + device.toString());

				bluetoothAdapter.stopLeScan(this);
				
				if(gattCallback == null){ gattCallback = new GetStringGattCallback(); }
				device.connectGatt(localActivity, false, gattCallback);
			}
		}
	}

	/**
	 * Runs one read per connection: discover services, subscribe to the IP, collect chunks until
	 * EOM, subscribe to the name, collect until EOM, then disconnect. nameDescriptor is kept for
	 * the second subscribe.
	 */
	@SuppressLint("Override")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private class GetStringGattCallback extends BluetoothGattCallback
	{
		BluetoothGattDescriptor nameDescriptor;
		String receivedIP, receivedName; 
		
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
		{           
			// Closing releases the client handle, and a transfer left half done is dropped.
			// Scanning restarts only while StartScanning is in effect, because stopScanning leaves
			// unityInitiatedScan set.
			if(newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				gatt.close();
				cleanup(gatt);
				Log.i("Unity dorveZo", "Disconnected from: " + gatt.toString());
				if(unityInitiatedScan)
				{
					startScanning();
				}
			}
			else if(newState == BluetoothProfile.STATE_CONNECTED)
			{
				Log.i("Unity dorveZo", "Connected to: " + gatt.toString());

				// attempt to discover services after succesfully connecting
				receivedIP = ""; receivedName = "";
				// The strings are reset before discovery so that chunks from a previous device
				// never prefix this one.
				gatt.discoverServices();
			}else
			{
				// States other than connected and disconnected drop the partial results and
				// disconnect.
				cleanup(gatt);
			}
		}

		public void onServicesDiscovered(BluetoothGatt gatt, int status) 
		{
			// Only GATT_FAILURE aborts here. A missing service or characteristic below also ends the
			// connection.
			if(status == BluetoothGatt.GATT_FAILURE)
			{ 
				cleanup(gatt); 
			}
			else
			{
				// check that the requested service is available
				BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
				if(service == null)
				{
					cleanup(gatt);
				}
				else
				{
					BluetoothGattCharacteristic ipCharacteristic = service.getCharacteristic(UUID.fromString(ipCharacteristicUUID));
					BluetoothGattCharacteristic nameCharacteristic = service.getCharacteristic(UUID.fromString(nameCharacteristicUUID));
					if(ipCharacteristic == null || nameCharacteristic == null)
					{
						// if a null value appears, we need to clean up (disconnect).
						cleanup(gatt); 
					}
					else
					{
						// tell gatt server we want to receive notifications about these characteristics.
						gatt.setCharacteristicNotification(ipCharacteristic, true);
						gatt.setCharacteristicNotification(nameCharacteristic, true);
				
						// set the client characteristic configuration descriptor for enabling notifications on server.        
						BluetoothGattDescriptor ipDescriptor = ipCharacteristic.getDescriptor(UUID.fromString(notifDescriptorUUID));
						nameDescriptor = nameCharacteristic.getDescriptor(UUID.fromString(notifDescriptorUUID));
						// setValue only stages the value locally. The server learns of it through
						// writeDescriptor.
						ipDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						nameDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

						// Only the IP descriptor is written now. The name descriptor waits until
						// the IP string ends, so the server sends one string at a time and the
						// client never has two descriptor writes pending.
						if(!gatt.writeDescriptor(ipDescriptor))
						{
							cleanup(gatt);
						}     
					}
				}
			} 
		}

		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			// new value available
			String data = characteristic.getStringValue(0);
			// Chunks arrive in order on the same characteristic, and a value of exactly "EOM" ends
			// the string.
			if(data.equals("EOM"))
			{
				// add string and handle
				if(characteristic.getUuid().toString().equalsIgnoreCase(ipCharacteristicUUID))
				{
					info.add(receivedIP);
					// Writing the name descriptor starts the second transfer. From here until the
					// name's EOM arrives, info holds one more entry than names.
					if(!gatt.writeDescriptor(nameDescriptor))
					{
						cleanup(gatt);
					}
				}else if (characteristic.getUuid().toString().equalsIgnoreCase(nameCharacteristicUUID))
				{
					names.add(receivedName);
				}else
				{
					cleanup(gatt); 
					return;
				}

				// Notifications for the finished characteristic are turned off locally so that
				// later chunks are not appended.
				gatt.setCharacteristicNotification(characteristic, false);
				// Equal sizes mean both strings for this device are stored. After the IP's EOM
				// info is one ahead, so only the name's EOM disconnects, and the disconnect
				// handler then restarts scanning.
				if(info.size() == names.size())
				{
					gatt.disconnect();
				}
			}
			else // append to string
			{
				if(characteristic.getUuid().toString().equalsIgnoreCase(ipCharacteristicUUID))
				{
					receivedIP += data;
				}else if (characteristic.getUuid().toString().equalsIgnoreCase(nameCharacteristicUUID))
				{
					receivedName += data;
				}
			}
		}
	}
	
	/**
	 * Restores equal lengths after a failed or partial transfer by dropping the last half-stored
	 * entry, then disconnects. For example, peripherals 3, info 3 and names 2 becomes info 2 and
	 * then peripherals 2, so the dropped device can be found and read again. After a finished
	 * transfer the sizes already match, and only the disconnect happens.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void cleanup(BluetoothGatt gatt)
	{
		if(names.size() > info.size())
		{
			names.remove(names.size()-1);
		}else if(names.size() < info.size())
		{
			info.remove(info.size()-1);
		}

		if(peripherals.size() > info.size())
		{
			peripherals.remove(peripherals.size()-1);
		}

		gatt.disconnect();
	}
	
	//========================================================= Advertise =========================================================
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void startAdvertising()
	{
		// advertiseCallback also serves as the started marker, so a second call does nothing until
		// stopAdvertise clears it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && advertiseCallback == null && bluetoothLeAdvertiser != null)
		{
			gattServerCallback = new SendStringServerCallback();
			// The server is opened and its service added before advertising starts, so clients
			// that connect from the advertisement meet the characteristics.
			gattServer = bluetoothManager.openGattServer(localActivity, gattServerCallback);
			
			// add the different BluetoothGattCharacteristics to be offered by the server.
			initServer();
			
			// then start advertising.
			advertiseCallback = new AdvertiseCallbackLollipop();
			bluetoothLeAdvertiser.startAdvertising(buildAdvertisementSettings(), buildAdvertisementData(), advertiseCallback);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void stopAdvertise()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			if(advertiseCallback != null)
			{
				bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
				advertiseCallback = null;
				isAdvertising = false;
			}

			if(gattServer != null)
			{
				gattServer.close();
				// Nulled so a later startAdvertising opens a new server and callback.
				gattServer = null;
				gattServerCallback = null;
			}
		}
	}

	@SuppressLint("Override")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private class SendStringServerCallback extends BluetoothGattServerCallback
	{
		@SuppressWarnings("deprecation")
		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
		{
			super.onConnectionStateChange(device, status, newState);

			if(newState == BluetoothProfile.STATE_CONNECTED) // we are now connected as peripheral!
			{
				Log.i("Unity dorveZo", "connect as peripheral");
				// Scanning pauses while another device reads from this server. unityInitiatedScan
				// stays set so that the disconnect branch can resume it.
				stopScanning();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				Log.i("Unity dorveZo", "disconnect as peripheral");
				
				if(unityInitiatedScan)
				{
					startScanning();
				}
			}
		}

		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) 
		{
			super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

			descriptor.setValue(value);
			// The response goes out before the notifications, so the client's descriptor write
			// completes first.
			gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
			if (descriptor.getUuid().toString().equalsIgnoreCase(notifDescriptorUUID)) 
			{
				byte[][] bytesToSend;
				if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase(ipCharacteristicUUID))
				{
					bytesToSend = ipToSend;
				}
				else if (descriptor.getCharacteristic().getUuid().toString().equalsIgnoreCase(nameCharacteristicUUID))
				{
					bytesToSend = nameToSend;
				}else
				{
					return;
				}

				// Each chunk is sent as one notification. For example, a 45-byte name goes out as
				// 20, 20 and 5 bytes and then EOM, which takes about 600 ms in this callback.
				int len = bytesToSend.length;
				BluetoothGattCharacteristic charact = descriptor.getCharacteristic();
				for (int i = 0; i < len; i++) // Note: must be sent in chunks smaller or equal to the MTU
				{
					descriptor.getCharacteristic().setValue(bytesToSend[i]);
					gattServer.notifyCharacteristicChanged(device, charact, false); 
					
					// pause between notifications
					try 
					{
						// The pause spaces out the notifications and blocks this callback's thread
						// for 200 ms per chunk.
						Thread.sleep(200);
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}

				// send END
				descriptor.getCharacteristic().setValue(("EOM").getBytes());
				gattServer.notifyCharacteristicChanged(device, charact, false);
			}
		}
	}

	/**
	 * Builds the service that both sides agree on: two notify characteristics for the IP and the
	 * name, each with its own readable and writable configuration descriptor so that clients can
	 * subscribe.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void initServer()
	{
		BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);

		BluetoothGattCharacteristic IPcharacteristic = new BluetoothGattCharacteristic(UUID.fromString(ipCharacteristicUUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		BluetoothGattCharacteristic namecharacteristic = new BluetoothGattCharacteristic(UUID.fromString(nameCharacteristicUUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

		BluetoothGattDescriptor notifDescriptor = new BluetoothGattDescriptor(UUID.fromString(notifDescriptorUUID), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
		// Each characteristic needs its own descriptor object even though both share the UUID. The
		// server callback finds the string to send through descriptor.getCharacteristic().
		BluetoothGattDescriptor descriptor2 = new BluetoothGattDescriptor(UUID.fromString(notifDescriptorUUID), BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

		IPcharacteristic.addDescriptor(notifDescriptor);
		namecharacteristic.addDescriptor(descriptor2);

		service.addCharacteristic(IPcharacteristic);
		service.addCharacteristic(namecharacteristic);

		gattServer.addService(service);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private AdvertiseData buildAdvertisementData() 
	{
		ParcelUuid uuid = new ParcelUuid(UUID.fromString(serviceUUID));
		AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
		// Only the service UUID is advertised, and that is what the client's scan filter matches.
		dataBuilder.addServiceUuid(uuid);
		AdvertiseData data = dataBuilder.build();

		return data;
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private AdvertiseSettings buildAdvertisementSettings() 
	{
		AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();

		settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
		settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
		settingsBuilder.setConnectable(true);
		// A timeout of 0 keeps advertising until stopAdvertise. The advertisement is connectable
		// because clients read the strings over a GATT connection.
		settingsBuilder.setTimeout(0);

		AdvertiseSettings settings = settingsBuilder.build();

		return settings;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private class AdvertiseCallbackLollipop extends AdvertiseCallback
	{
		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) 
		{
			super.onStartSuccess(settingsInEffect);
			// IsBluetoothAdvertiseOnAndSupported reads this flag to know that advertising works.
			isAdvertising = true;
		}

		@Override
		public void onStartFailure(int errorCode) 
		{
			Log.e( "Unity dorveZo", "Advertising onStartFailure: " + errorCode );
			super.onStartFailure(errorCode);
			isAdvertising = false;
			// lets a later StartAdvertising open the server and try again
			stopAdvertise();
		}
	};

	/**
	 * Constructor for Bluetooth class; constructs plugin
	 * @param unityActivity 	Parent Activity in Unity
	 */
	public Bluetooth(Activity unityActivity)
	{			
		// The Activity supplies system services, the package manager and the context for GATT
		// calls. Initialize must follow before any adapter call.
		localActivity = unityActivity;
	}
	
	// UUIDs
	private final String serviceUUID 					= "B4F2B453-DB11-40AC-A46B-8C8285A8C5C8"; 	// GATT service
	/**
	 * Both sides compare characteristic UUIDs with these strings ignoring case, because
	 * UUID.toString gives lowercase hex.
	 */
	private final String ipCharacteristicUUID 			= "6A10103F-5760-45D4-8DF8-8ACE80D723CF";
	private final String nameCharacteristicUUID 		= "B867DDB8-A9DB-466E-ADF5-5833923510B2";
	private final String notifDescriptorUUID 			= "00002902-0000-1000-8000-00805F9B34FB"; 	// Client Characteristic Configuration (CCC) Descriptor
	
	private final String TAG = "Unity dorveZo"; 					// for logging
	/**
	 * 20 bytes is the notification payload of the default 23-byte ATT MTU after its 3-byte header,
	 * so each chunk fits in one notification.
	 */
	private final int messageByteSize = 20;							// maximum size in characters (bytes) of message that shall be passed
}
