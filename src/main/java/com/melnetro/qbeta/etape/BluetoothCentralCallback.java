// Stands in for the missing etape.* copy of a BLE central library; only the members BluetoothHandler uses.
package com.melnetro.qbeta.etape;

import android.bluetooth.le.ScanResult;

/**
 * Events of a BluetoothCentral, delivered on the central's callback handler.
 */
public abstract class BluetoothCentralCallback {

    /**
     * Every method here has an empty body, so a subclass overrides only the events it handles and
     * the rest are ignored.
     */
    public void onConnectedPeripheral(BluetoothPeripheral peripheral) {
    }

    public void onConnectionFailed(BluetoothPeripheral peripheral, int status) {
    }

    public void onDisconnectedPeripheral(BluetoothPeripheral peripheral, int status) {
    }

    /**
     * scanResult is the sighting that produced peripheral, carrying its advertisement data and
     * signal strength.
     */
    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }

    /**
     * state is one of BluetoothAdapter.STATE_OFF, STATE_TURNING_ON, STATE_ON, STATE_TURNING_OFF.
     */
    public void onBluetoothAdapterStateChanged(int state) {
    }
}
