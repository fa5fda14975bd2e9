// Stands in for the missing etape.* copy of a BLE central library; only the members BluetoothHandler uses.
package com.melnetro.qbeta.etape;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * One BLE device found by a BluetoothCentral. It holds the GATT connection and reports its
 * events to the BluetoothPeripheralCallback given when connecting, on the central's handler.
 */
@SuppressLint("MissingPermission")
public class BluetoothPeripheral {

    /**
     * Connection events the central needs to keep its list of connected peripherals.
     */
    interface InternalCallback {
        /**
         * Called straight from the GATT callback thread, not posted, and only after service
         * discovery succeeds, so the listener counts a peripheral as connected once its services
         * are usable.
         */
        void connected(BluetoothPeripheral peripheral);

        /**
         * Reported with GATT_FAILURE on the caller's thread when connectGatt returns null, or when
         * the link ends or errors before it ever reached STATE_CONNECTED.
         */
        void connectFailed(BluetoothPeripheral peripheral, int status);

        void disconnected(BluetoothPeripheral peripheral, int status);
    }

    /**
     * Standard Client Characteristic Configuration descriptor; writing it tells the remote device
     * to start or stop sending notifications or indications.
     */
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private final InternalCallback listener;
    /**
     * Every BluetoothPeripheralCallback event is posted here, while InternalCallback methods run
     * on whatever thread raised them.
     */
    private final Handler callbackHandler;
    /**
     * Replaced on every connect call, even one that returns early because a connection is already
     * open or opening.
     */
    private BluetoothPeripheralCallback peripheralCallback;
    private BluetoothGatt bluetoothGatt;
    /**
     * Only DISCONNECTED, CONNECTING and CONNECTED are used; CONNECTED is set at link-up, before
     * service discovery.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Holds characteristics whose last successful CCC write enabled them; emptied whenever the
     * connection ends or is closed.
     */
    private final Set<BluetoothGattCharacteristic> notifyingCharacteristics = new HashSet<>();

    BluetoothPeripheral(Context context, BluetoothDevice device, InternalCallback listener, Handler callbackHandler) {
        this.context = context;
        this.device = device;
        this.listener = listener;
        this.callbackHandler = callbackHandler;
    }

    public String getName() {
        return device.getName();
    }

    String getAddress() {
        return device.getAddress();
    }

    /**
     * Opens the GATT connection unless one is already open or being opened. With autoConnect the
     * system connects whenever the device comes in range, without a time limit.
     */
    void connect(BluetoothPeripheralCallback callback, boolean autoConnect) {
        peripheralCallback = callback;
        // A second call while connecting or connected only swaps the callback, so no second GATT
        // object is opened.
        if (state != BluetoothProfile.STATE_DISCONNECTED) return;
        state = BluetoothProfile.STATE_CONNECTING;
        bluetoothGatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (bluetoothGatt == null) {
            state = BluetoothProfile.STATE_DISCONNECTED;
            listener.connectFailed(this, BluetoothGatt.GATT_FAILURE);
        }
    }

    /**
     * Drops the connection without reporting it.
     */
    void close() {
        // Nothing is reported to the listener or the peripheral callback here, so the caller keeps
        // its own bookkeeping in step.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        notifyingCharacteristics.clear();
        state = BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean requestConnectionPriority(int priority) {
        return bluetoothGatt != null && bluetoothGatt.requestConnectionPriority(priority);
    }

    public BluetoothGattService getService(UUID serviceUUID) {
        return bluetoothGatt != null ? bluetoothGatt.getService(serviceUUID) : null;
    }

    public BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = getService(serviceUUID);
        return service != null ? service.getCharacteristic(characteristicUUID) : null;
    }

    public boolean isNotifying(BluetoothGattCharacteristic characteristic) {
        return notifyingCharacteristics.contains(characteristic);
    }

    /**
     * Turns notifications (or indications, when the characteristic only indicates) on or off by
     * writing its client configuration descriptor. The outcome arrives in
     * onNotificationStateUpdate. Returns false when the request could not be sent.
     */
    @SuppressWarnings("deprecation")
    public boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        // A characteristic without a CCC descriptor cannot be subscribed, so it is refused before
        // anything is registered.
        if (bluetoothGatt == null || characteristic == null) return false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
        if (descriptor == null) return false;
        // Registers locally so the system routes incoming values to onCharacteristicChanged; the
        // remote side is told by the descriptor write below.
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable)) return false;
        byte[] value;
        if (!enable) {
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        }
        descriptor.setValue(value);
        // Returns false while another GATT operation is pending, so back-to-back setNotify calls
        // each need the previous onNotificationStateUpdate first.
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Runs on a system thread; it updates this object's fields directly and posts every
     * BluetoothPeripheralCallback event to callbackHandler.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Link-up only records the state and starts discovery; listener.connected waits for
            // onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                state = BluetoothProfile.STATE_CONNECTED;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // Read before state is reset: an attempt that never reached STATE_CONNECTED
                // reports connectFailed, a link that did reports disconnected, including one
                // dropped after failed discovery.
                final boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED;
                gatt.close();
                // Cleared only if it still refers to this GATT, so another one opened meanwhile is
                // kept.
                if (bluetoothGatt == gatt) bluetoothGatt = null;
                notifyingCharacteristics.clear();
                state = BluetoothProfile.STATE_DISCONNECTED;
                if (wasConnected) {
                    listener.disconnected(BluetoothPeripheral.this, status);
                } else {
                    listener.connectFailed(BluetoothPeripheral.this, status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // The disconnect below comes back through onConnectionStateChange, which reports
            // disconnected since state is already STATE_CONNECTED.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // Without services the tape cannot be used, so the connection is dropped.
                gatt.disconnect();
                return;
            }
            // Called before the post, so the listener already knows the peripheral is connected
            // when user code sees onServicesDiscovered.
            listener.connected(BluetoothPeripheral.this);
            // Captured now so the posted task uses the callback set at this moment even if connect
            // replaces it first.
            final BluetoothPeripheralCallback callback = peripheralCallback;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onServicesDiscovered(BluetoothPeripheral.this);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (!descriptor.getUuid().equals(CCC_DESCRIPTOR_UUID)) return;
            final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            // A failed write leaves the set as it was, but the update is still posted with the
            // error status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                @SuppressWarnings("deprecation") byte[] value = descriptor.getValue();
                // Any value other than the disable value, notification or indication, counts as
                // notifying.
                if (value == null || Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    notifyingCharacteristics.remove(characteristic);
                } else {
                    notifyingCharacteristics.add(characteristic);
                }
            }
            final BluetoothPeripheralCallback callback = peripheralCallback;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNotificationStateUpdate(BluetoothPeripheral.this, characteristic, status);
                }
            });
        }

        // The system stores the new value in the characteristic before this call on every API
        // level (from API 33 through the three-argument form), so the value is read from it.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Read before posting so the task delivers this notification's value rather than
            // whatever the characteristic holds when the task runs.
            final byte[] value = characteristic.getValue();
            final BluetoothPeripheralCallback callback = peripheralCallback;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Notifications carry no status, so GATT_SUCCESS is always passed.
                    callback.onCharacteristicUpdate(BluetoothPeripheral.this, value, characteristic, BluetoothGatt.GATT_SUCCESS);
                }
            });
        }
    };
}
