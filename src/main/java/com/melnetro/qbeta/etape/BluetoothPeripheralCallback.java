// Stands in for the missing etape.* copy of a BLE central library; only the members BluetoothHandler uses.
package com.melnetro.qbeta.etape;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Events of one connected BluetoothPeripheral, delivered on the central's callback handler.
 */
public abstract class BluetoothPeripheralCallback {

    /**
     * Posted once per successful discovery, after the central has been told the peripheral is
     * connected; services can be looked up from here on.
     */
    public void onServicesDiscovered(BluetoothPeripheral peripheral) {
    }

    /**
     * On success, isNotifying already reflects the written value when this runs.
     */
    public void onNotificationStateUpdate(BluetoothPeripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * status is always GATT_SUCCESS.
     */
    public void onCharacteristicUpdate(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * This copy writes no characteristics, so it never calls this.
     */
    public void onCharacteristicWrite(BluetoothPeripheral peripheral, byte[] value, BluetoothGattCharacteristic characteristic, int status) {
    }
}
