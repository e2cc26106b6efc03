/*
 * Runs the Bluetooth plug-in as both advertiser and scanner on one Robolectric adapter. The Radio
 * shadow records every value the GATT server notifies, and subscribe plays a client writing a
 * characteristic's notification descriptor and returns what followed. For scanning,
 * advertisementOf builds a scan result carrying the service UUID, remote copies the offered
 * service as a client would discover it, and carry feeds the advertiser's notifications into the
 * scanner's GATT callback, so one instance's server supplies another's scan.
 */
package com.dorvezo.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

/** Bluetooth LE between an advertising and a scanning device (jobs 16 to 18). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothTest.Radio.class)
public class BluetoothTest {
    /**
     * The tests look up the service and its IP and NAME characteristics by these UUIDs, so they
     * must equal those the plug-in registers.
     */
    private static final UUID SERVICE = UUID.fromString("B4F2B453-DB11-40AC-A46B-8C8285A8C5C8");
    private static final UUID IP = UUID.fromString("6A10103F-5760-45D4-8DF8-8ACE80D723CF");
    private static final UUID NAME = UUID.fromString("B867DDB8-A9DB-466E-ADF5-5833923510B2");
    /**
     * The descriptor each characteristic carries, which a client writes to subscribe.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /** The radio's part of the GATT server: the values it notifies, in order. */
    @Implements(value = BluetoothGattServer.class, minSdk = Build.VERSION_CODES.O)
    public static class Radio extends ShadowBluetoothGattServer {
        /**
         * Static because Robolectric creates the shadow; cleared in setup and before each
         * subscription so it holds only the latest one.
         */
        static final List<byte[]> notified = new ArrayList<>();

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
            // Stored as a copy, so each recorded chunk keeps the bytes it had when notified.
            notified.add(characteristic.getValue().clone());
            return true;
        }
    }

    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The LE feature and adapter state are set before any Bluetooth object is created in a
        // test.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        Radio.notified.clear();
    }

    private Bluetooth initialized() {
        Bluetooth bluetooth = new Bluetooth(activity);
        bluetooth.Initialize();
        return bluetooth;
    }

    private Bluetooth advertising(String ip, String name) {
        Bluetooth bluetooth = initialized();
        bluetooth.setDataToSend(ip, name);
        bluetooth.StartAdvertising();
        // Idling runs the advertise-start callback before tests inspect the advertiser.
        shadowOf(Looper.getMainLooper()).idle();
        return bluetooth;
    }

    private static BluetoothGattServer server(Bluetooth bluetooth) {
        // Private gattServer read by reflection; it becomes null after StopAdvertising.
        return ReflectionHelpers.getField(bluetooth, "gattServer");
    }

    /** A client writes the notification descriptor of one characteristic; what the server notifies. */
    private static List<byte[]> subscribe(BluetoothGattServer server, BluetoothDevice client, UUID characteristic, byte[] value) {
        BluetoothGattDescriptor descriptor = server.getService(SERVICE).getCharacteristic(characteristic).getDescriptor(CCC);
        Radio.notified.clear();
        // Request id 1, not prepared, response needed, offset 0, with the given value as the
        // written bytes.
        shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(client, 1, descriptor, false, true, 0, value);
        // Copied so that clearing Radio.notified later cannot empty the returned list.
        return new ArrayList<>(Radio.notified);
    }

    private static List<String> texts(List<byte[]> chunks) {
        List<String> texts = new ArrayList<>();
        for (byte[] chunk : chunks) {
            texts.add(new String(chunk, StandardCharsets.UTF_8));
        }
        return texts;
    }

    private static ScanResult advertisementOf(BluetoothDevice device) {
        // One 18-byte advertising element: length 17 counts the type byte and 16 UUID bytes, and
        // the UUID follows little-endian, least significant half first, as
        // ScanRecord.parseFromBytes reads it.
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 17).put((byte) 0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        // Signal strength -50 and timestamp 0.
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
    }

    /** The service as a client discovers it: same UUIDs, its own objects. */
    private static BluetoothGattService remote(BluetoothGattService offered, UUID... characteristics) {
        // New objects stand in for the client side, so values carry sets there never touch the
        // server's characteristics.
        BluetoothGattService copy = new BluetoothGattService(offered.getUuid(), offered.getType());
        for (UUID uuid : characteristics) {
            BluetoothGattCharacteristic c = offered.getCharacteristic(uuid);
            BluetoothGattCharacteristic remote = new BluetoothGattCharacteristic(uuid, c.getProperties(), c.getPermissions());
            // The descriptor is copied along so the client can subscribe on the copy.
            remote.addDescriptor(new BluetoothGattDescriptor(CCC, c.getDescriptor(CCC).getPermissions()));
            copy.addCharacteristic(remote);
        }
        return copy;
    }

    /** The radio carries a subscription from the client to the server and its notifications back. */
    private static void carry(BluetoothGatt gatt, BluetoothGattService remote, BluetoothGattServer server, BluetoothDevice client, UUID characteristic) {
        BluetoothGattCharacteristic target = remote.getCharacteristic(characteristic);
        // The bytes the client last wrote through its GATT become the descriptor write, and each
        // notified chunk is set on the client's characteristic and delivered in order.
        for (byte[] chunk : subscribe(server, client, characteristic, shadowOf(gatt).getLatestWrittenBytes())) {
            target.setValue(chunk);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, target, chunk);
        }
    }

    @Test
    public void initialisesAndAsksToSwitchOn() {
        // Without the LE feature, both checks are false although the adapter is on.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Bluetooth unsupported = initialized();
        assertFalse(unsupported.IsBluetoothSupported());
        assertFalse(unsupported.IsBluetoothOn());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(false);
        Bluetooth bluetooth = initialized();
        assertTrue(bluetooth.IsBluetoothSupported());
        assertFalse(bluetooth.IsBluetoothOn());
        bluetooth.TurnOnBluetooth();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The enable request uses request code 1; once the adapter is on, TurnOnBluetooth starts
        // no second request.
        assertEquals(1, request.requestCode);

        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        assertTrue(bluetooth.IsBluetoothOn());
        bluetooth.TurnOnBluetooth();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // This adapter offers no offloaded filtering and nothing is advertised yet.
        assertFalse(bluetooth.IsBluetoothAdvertiseOnAndSupported());
    }

    @Test
    public void advertisesIpAndNameFromAGattServer() {
        Bluetooth bluetooth = advertising("127.0.0.1", "Player One");
        BluetoothGattServer server = server(bluetooth);
        assertNotNull(server.getService(SERVICE).getCharacteristic(IP).getDescriptor(CCC));
        assertNotNull(server.getService(SERVICE).getCharacteristic(NAME).getDescriptor(CCC));
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        assertTrue(bluetooth.IsBluetoothAdvertiseOnAndSupported());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered for one check and restored in finally, so later tests keep the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP);
        try {
            assertTrue(bluetooth.IsBluetoothAdvertiseOnAndSupported());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        BluetoothDevice client = adapter.getRemoteDevice("00:11:22:33:44:55");
        byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        // Subscribing to IP notifies the value, then "EOM"; the response sent back echoes the
        // written descriptor value.
        assertEquals(List.of("127.0.0.1", "EOM"), texts(subscribe(server, client, IP, enable)));
        assertArrayEquals(enable, shadowOf(server).getResponses().get(0));
        assertEquals(List.of("Player One", "EOM"), texts(subscribe(server, client, NAME, enable)));

        bluetooth.StopAdvertising();
        // StopAdvertising closes the server and clears the field.
        assertTrue(shadowOf(server).isClosed());
        assertNull(server(bluetooth));
    }

    @Test
    public void chunksOfAtMostTwentyBytesEndedByEom() {
        // Twenty bytes fit one chunk; forty-five split into 20, 20 and 5, each list ending with
        // "EOM", and an empty value sends "EOM" alone.
        String twenty = "12345678901234567890";
        String fortyFive = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRS";
        Bluetooth bluetooth = advertising(twenty, fortyFive);
        BluetoothDevice client = adapter.getRemoteDevice("00:11:22:33:44:55");
        byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        assertEquals(List.of(twenty, "EOM"), texts(subscribe(server(bluetooth), client, IP, enable)));
        assertEquals(List.of(fortyFive.substring(0, 20), fortyFive.substring(20, 40), fortyFive.substring(40), "EOM"),
                texts(subscribe(server(bluetooth), client, NAME, enable)));
        bluetooth.setDataToSend("", "");
        assertEquals(List.of("EOM"), texts(subscribe(server(bluetooth), client, IP, enable)));
    }

    @Test
    public void scansConnectsAndCollectsIpAndName() {
        // One instance advertises and a second one scans the advertised peer.
        BluetoothGattServer server = server(advertising("127.0.0.1", "Player One"));
        BluetoothDevice peer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        BluetoothDevice me = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(advertisementOf(peer));

        Bluetooth bluetooth = initialized();
        bluetooth.StartScanning();
        // No scan callback stays registered once the peer is found; the connection made to it is
        // the peer's first BluetoothGatt, read next.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        BluetoothGatt gatt = shadowOf(peer).getBluetoothGatts().get(0);
        BluetoothGattService remote = remote(server.getService(SERVICE), IP, NAME);
        shadowOf(gatt).addDiscoverableService(remote);
        shadowOf(gatt).notifyConnection(peer.getAddress());
        carry(gatt, remote, server, me, IP);
        carry(gatt, remote, server, me, NAME);

        // One entry after both IP and name arrived, and the connection is then closed.
        assertEquals(1, bluetooth.getInfoSize());
        assertEquals("127.0.0.1", bluetooth.getInfo(0));
        assertEquals("Player One", bluetooth.getName(0));
        assertTrue(shadowOf(gatt).isClosed());
        // Scanning again sees the same peer, which this scan has already connected.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        assertEquals(1, shadowOf(peer).getBluetoothGatts().size());

        // Stopping and starting the scan empties the collected info and connects the same peer
        // again through a second BluetoothGatt.
        bluetooth.StopScanning();
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        bluetooth.StartScanning();
        assertEquals(2, shadowOf(peer).getBluetoothGatts().size());
        assertEquals(0, bluetooth.getInfoSize());
    }

    @Test
    public void aPeerWithoutTheServiceOrACharacteristicIsCleanedUp() {
        BluetoothGattServer server = server(advertising("127.0.0.1", "Player One"));
        BluetoothDevice peer = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        BluetoothDevice me = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advertisementOf(peer));
        Bluetooth bluetooth = initialized();
        bluetooth.StartScanning();

        BluetoothGatt gatt = shadowOf(peer).getBluetoothGatts().get(0);
        // A service offering IP without NAME gets the connection closed while the peer stays in
        // peripherals.
        shadowOf(gatt).addDiscoverableService(remote(server.getService(SERVICE), IP));
        shadowOf(gatt).notifyConnection(peer.getAddress());
        assertTrue(shadowOf(gatt).isClosed());
        List<?> peripherals = ReflectionHelpers.getField(bluetooth, "peripherals");
        assertEquals(1, peripherals.size());

        // Removed from the peripherals, the peer is connected again by the restarted scan.
        gatt = shadowOf(peer).getBluetoothGatts().get(1);
        // A service with an unrelated random UUID is closed as well.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        shadowOf(gatt).notifyConnection(peer.getAddress());
        assertTrue(shadowOf(gatt).isClosed());

        gatt = shadowOf(peer).getBluetoothGatts().get(2);
        BluetoothGattService remote = remote(server.getService(SERVICE), IP, NAME);
        shadowOf(gatt).addDiscoverableService(remote);
        shadowOf(gatt).notifyConnection(peer.getAddress());
        carry(gatt, remote, server, me, IP);
        // A failure reported after only the IP arrived leaves info and names both empty.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTING);
        List<?> info = ReflectionHelpers.getField(bluetooth, "info");
        List<?> names = ReflectionHelpers.getField(bluetooth, "names");
        assertEquals(0, info.size());
        assertEquals(0, names.size());

        // A peer that goes away between its IP and its name leaves neither.
        gatt = shadowOf(peer).getBluetoothGatts().get(3);
        // The peer disconnects after sending its IP but before its name, and info stays empty.
        shadowOf(gatt).addDiscoverableService(remote);
        shadowOf(gatt).notifyConnection(peer.getAddress());
        carry(gatt, remote, server, me, IP);
        shadowOf(gatt).notifyDisconnection(peer.getAddress());
        assertEquals(0, info.size());
    }
}
