package app.camera.preview;

/**
 * UUIDs of the turntable's GATT characteristics, in the lower-case form
 * BluetoothGattCharacteristic.getUuid().toString() gives.
 */
public class GattUuids {

    // The turntable notifies "END" here after each step
    public static final String NOTIFY_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    // Hex commands are written here
    public static final String WRITE_UUID = "0000ffe2-0000-1000-8000-00805f9b34fb";
}
