/*
 * Stand-in for the e-tape, a Bluetooth LE measuring tape that can't be had here: the device's side
 * of what BluetoothHandler talks to. It advertises the tape service, offers the reading
 * characteristic (notify, with its client configuration descriptor) and sends a length in inches
 * as an unsigned 16-bit count of 1/64 inch. A run hands these to the Bluetooth stack it runs on
 * (in the tests, Robolectric's Bluetooth shadows), so a reading takes the app's own path.
 */
package device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class ETape {

    public static final UUID SERVICE = UUID.fromString("23455100-8322-1805-a3da-78e4000c659c");
    public static final UUID READING = UUID.fromString("23455102-8322-1805-a3da-78e4000c659c");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic reading = new BluetoothGattCharacteristic(READING,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

    public ETape() {
        reading.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(reading);
    }

    /** What a scan sees of the tape: its advertisement (flags, the service's 128-bit UUID). */
    public ScanResult advertisement(BluetoothDevice device) {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        ByteBuffer adv = ByteBuffer.allocate(3 + 18);
        adv.put(new byte[]{2, 0x01, 0x06});
        adv.put((byte) 17).put((byte) 0x07).put(uuid.array());
        return new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, System.nanoTime());
    }

    /** Puts a measured length on the reading characteristic, as the tape notifies it. */
    @SuppressWarnings("deprecation")
    public BluetoothGattCharacteristic measure(double inches) {
        reading.setValue((int) Math.round(inches * 64), BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        return reading;
    }
}
