/*
 * Bound service that wraps one GATT client connection to a BLE peripheral. A client binds, takes
 * the service from LocalBinder, calls initialize and then connect with a device address.
 * gattCallback reports each stage by broadcast and starts service discovery as soon as the link is
 * up. After ACTION_GATT_SERVICES_DISCOVERED the client can fetch services, switch on notifications
 * and write hex commands. Each notified value comes back as ACTION_DATA_AVAILABLE with its text in
 * EXTRA_DATA. bluetoothGatt is the shared state: null means no connection object, and close or
 * unbinding releases it.
 */
package com.talremex.asta360.helper;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Bound service that talks to the turntable over BLE as a GATT client: connects, discovers its
 * services, enables notifications and writes hex commands. Each GATT event is broadcast inside the
 * app under the actions CameraFragment.createGattIntentFilter lists.
 */
public class BluetoothLeService extends Service {

    public static final String TAG = "BluetoothLeService";

    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    // Client Characteristic Configuration descriptor, written to switch notifications on or off
    public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt bluetoothGatt;
    public String deviceAddress;

    /**
     * getService returns the service object itself, so this binder works only for clients in the
     * same process.
     */
    public final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // The connection ends when the last client unbinds
    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT client, so a later client has to call connect again.
        close();
        return super.onUnbind(intent);
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState is checked here. status is ignored, so a connection that drops with an
            // error still broadcasts a plain disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server");
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                // Discovery starts on every connection, reconnects included, so clients receive
                // ACTION_GATT_SERVICES_DISCOVERED again each time.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server");
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            } else {
                // A failed discovery is only logged. No broadcast is sent, so clients waiting for
                // discovery hear nothing.
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        // Before API 33 the value is read off the characteristic
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Both forms are overridden. Newer platforms call the three-argument one, which does
            // not call this one, so each notification is broadcast once.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic,
                                            byte[] value) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, value);
        }
    };

    // Sends the action within this app; data, when given, goes along as text
    public void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        // Setting the package limits delivery to this app's receivers.
        intent.setPackage(getPackageName());
        if (data != null) {
            // new String uses the platform default charset, which is UTF-8 on Android.
            intent.putExtra(EXTRA_DATA, new String(data));
        }
        sendBroadcast(intent);
    }

    // False when the device has no Bluetooth adapter
    public boolean initialize() {
        // Clients should call this once before connect, because connect refuses to run while
        // bluetoothAdapter is null.
        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    // The result comes later through ACTION_GATT_CONNECTED; a known device reconnects its GATT
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // For the address already in use, the existing GATT object reconnects rather than a new
        // one being made. The result only says the request was accepted.
        if (bluetoothGatt != null && address.equals(deviceAddress)) {
            return bluetoothGatt.connect();
        }
        // Closing first makes sure an earlier GATT client is released before it is replaced.
        close();
        // autoConnect false asks for a direct connection attempt rather than waiting in the
        // background for the device.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        deviceAddress = address;
        // true means the connection attempt began. The link exists only once ACTION_GATT_CONNECTED
        // is broadcast.
        return bluetoothGatt != null;
    }

    public void disconnect() {
        if (bluetoothGatt == null) {
            return;
        }
        // disconnect keeps bluetoothGatt, so connect with the same address can reuse it. Only
        // close releases the client.
        bluetoothGatt.disconnect();
    }

    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        // Clearing the field makes later calls see no connection. deviceAddress is kept, but
        // connect checks bluetoothGatt first and so builds a new client.
        bluetoothGatt = null;
    }

    // Null until a GATT connection has been made
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        // The list is filled by discovery, so it can be empty before
        // ACTION_GATT_SERVICES_DISCOVERED arrives.
        return bluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (bluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return;
        }
        // This only routes notifications to gattCallback on the phone's side. The peripheral
        // starts sending them once its CCC descriptor is written below.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        // A characteristic without a CCC descriptor gets only the local setting.
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    // Writes the bytes the hex string spells: "A44A" is 0xA4 0x4A
    public void sendCommand(BluetoothGattCharacteristic characteristic, String hex) {
        if (bluetoothGatt == null || characteristic == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return;
        }
        // Each pair of characters gives one byte. An odd-length string loses its last character,
        // so "ABC" gives only 0xAB. A non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt gives 0 to 255. The cast keeps the same bits, so "FF" is stored as the byte
            // -1.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        characteristic.setValue(bytes);
        bluetoothGatt.writeCharacteristic(characteristic);
    }
}
