/*
 * Keeps one process-wide link to a Bluetooth LE peripheral that advertises a fixed service, and
 * turns its events into app-wide broadcasts. Building the singleton creates the central and starts
 * a scan at once. A discovered peripheral stops the scan and is connected; service discovery then
 * turns on notifications for one characteristic, and each notified value is scaled and broadcast
 * as a reading. Connection state is mirrored into the shared Common flag, which scanDevice reads
 * to decide whether to scan, and a disconnect schedules an automatic reconnect. Log text also
 * leaves this class only as broadcasts.
 */
package com.melnetro.qbeta;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.melnetro.qbeta.etape.BluetoothCentral;
import com.melnetro.qbeta.etape.BluetoothCentralCallback;
import com.melnetro.qbeta.etape.BluetoothPeripheral;
import com.melnetro.qbeta.etape.BluetoothPeripheralCallback;

import org.jetbrains.annotations.NotNull;

import java.util.UUID;

public class BluetoothHandler {

    /**
     * Set lazily by getInstance and kept for the life of the process.
     */
    private static BluetoothHandler objBluetoothHandler = null;
    private static final UUID ETAPE_SERVICE_UUID = UUID.fromString("23455100-8322-1805-a3da-78e4000c659c");
    private static final UUID ETAPE_CHARACTERISTIC_UUID = UUID.fromString("23455102-8322-1805-a3da-78e4000c659c");
    private Context objContext;

    private BluetoothCentral objBluetoothCentral;
    /**
     * A no-argument Handler binds to the looper of the thread that first builds the singleton; it
     * only runs the delayed reconnect.
     */
    private Handler objHandler = new Handler();

    private BluetoothHandler(@NonNull Context context) {
        objContext = context;
        // Field initializers run before this body, so both callback objects already exist when
        // they are handed to the central here.
        objBluetoothCentral = new BluetoothCentral(objContext, bluetoothCentralCallback, new Handler());
        scanDevice();
    }

    /**
     * Synchronized so that concurrent first calls build a single instance. Contexts passed on
     * later calls are ignored, and only the application context is stored, so no activity or
     * service is held.
     */
    public synchronized static BluetoothHandler getInstance(@NonNull Context context) {
        if (objBluetoothHandler == null) {
            objBluetoothHandler = new BluetoothHandler(context.getApplicationContext());
        }
        return objBluetoothHandler;
    }

    /**
     * Starts a scan only when the shared flag says no peripheral is linked, so repeated requests
     * while connected do nothing beyond logging.
     */
    public void scanDevice() {
        log("eTape Scan Request :: Connected Device: " + objBluetoothCentral.getConnectedPeripherals().size() + " :: Connection: " + Common.Companion.getBEtapeConnected());

        // Reset the connection flag when no peripheral is actually connected
        if (objBluetoothCentral.getConnectedPeripherals().size() == 0) {
            Common.Companion.setBEtapeConnected(false);
        }

        if (!Common.Companion.getBEtapeConnected()) {
            objBluetoothCentral.startPairingPopupHack();
            objBluetoothCentral.scanForPeripheralsWithServices(new UUID[]{ETAPE_SERVICE_UUID});
        }

    }

    private final BluetoothPeripheralCallback peripheralCallback = new BluetoothPeripheralCallback() {
        @Override
        public void onServicesDiscovered(@NotNull BluetoothPeripheral peripheral) {
            log("discovered services");
            // Asks for high connection priority once services are known, before subscribing.
            peripheral.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

            // Subscribes only when the expected service is present; otherwise the link stays up
            // but no readings arrive.
            if (peripheral.getService(ETAPE_SERVICE_UUID) != null) {
                peripheral.setNotify(peripheral.getCharacteristic(ETAPE_SERVICE_UUID, ETAPE_CHARACTERISTIC_UUID), true);
            }
        }

        @Override
        public void onNotificationStateUpdate(@NotNull BluetoothPeripheral peripheral, @NotNull BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (peripheral.isNotifying(characteristic)) {
                    log(String.format("SUCCESS: Notify set to 'on' for %s", characteristic.getUuid()));
                } else {
                    log(String.format("SUCCESS: Notify set to 'off' for %s", characteristic.getUuid()));
                }
            } else {
                log(String.format("ERROR: Changing notification state failed for %s", characteristic.getUuid()));
            }
        }

        @Override
        public void onCharacteristicUpdate(@NotNull BluetoothPeripheral peripheral, @NotNull byte[] value, @NotNull BluetoothGattCharacteristic characteristic, int status) {
            // Failed updates are dropped without any broadcast.
            if (status != BluetoothGatt.GATT_SUCCESS) return;

            UUID characteristicUUID = characteristic.getUuid();

            if (characteristicUUID.equals(ETAPE_CHARACTERISTIC_UUID)) {
                // The raw value is an unsigned 16-bit little-endian integer at offset 0, divided
                // by 64. For example, raw 320 gives 5.0, which is sent as the string "5.0".
                double reading = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0) / 64.0;
                Intent intent = new Intent("ETAPE_READING");
                intent.putExtra("Reading", String.valueOf(reading));
                objContext.sendBroadcast(intent);
            }
        }

        @Override
        public void onCharacteristicWrite(@NotNull BluetoothPeripheral peripheral, @NotNull byte[] value, @NotNull BluetoothGattCharacteristic characteristic, int status) {
        }

    };

    private final BluetoothCentralCallback bluetoothCentralCallback = new BluetoothCentralCallback() {
        @Override
        public void onConnectedPeripheral(@NotNull BluetoothPeripheral peripheral) {
            log(String.format("connected to '%s'", peripheral.getName()));
            Intent intent = new Intent("ETAPE_STATUS");
            intent.putExtra("Status", "Connected");
            objContext.sendBroadcast(intent);
            Common.Companion.setBEtapeConnected(true);
        }

        @Override
        public void onConnectionFailed(@NotNull BluetoothPeripheral peripheral, final int status) {
            log(String.format("connection '%s' failed with status %d", peripheral.getName(), status));
            Intent intent = new Intent("ETAPE_STATUS");
            intent.putExtra("Status", "Failed");
            objContext.sendBroadcast(intent);
            Common.Companion.setBEtapeConnected(false);
        }

        @Override
        public void onDisconnectedPeripheral(@NotNull final BluetoothPeripheral peripheral, final int status) {
            log(String.format("disconnected '%s' with status %d", peripheral.getName(), status));
            Intent intent = new Intent("ETAPE_STATUS");
            intent.putExtra("Status", "Disconnected");
            objContext.sendBroadcast(intent);
            Common.Companion.setBEtapeConnected(false);
            // Reconnects to the same peripheral after 5000 ms through autoConnect rather than a
            // new scan, reusing the same peripheral callback.
            objHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    objBluetoothCentral.autoConnectPeripheral(peripheral, peripheralCallback);
                }
            }, 5000);
        }

        @Override
        public void onDiscoveredPeripheral(@NotNull BluetoothPeripheral peripheral, ScanResult scanResult) {
            log(String.format("Found peripheral '%s'", peripheral.getName()));
            // The scan filter already limits results to the service UUID, so the first match is
            // taken and scanning stops before connecting.
            objBluetoothCentral.stopScan();
            objBluetoothCentral.connectPeripheral(peripheral, peripheralCallback);
        }

        @Override
        public void onBluetoothAdapterStateChanged(int state) {
            log(String.format("bluetooth adapter changed state to %d", state));
            // Turning the adapter on restarts scanning without checking the connection flag,
            // unlike scanDevice.
            if (state == BluetoothAdapter.STATE_ON) {
                // Bluetooth is on now, start scanning again
                // Scan for peripherals with a certain service UUIDs
                Intent intent = new Intent("BLUETOOTH_STATUS");
                intent.putExtra("Status", "ON");
                objContext.sendBroadcast(intent);
                objBluetoothCentral.startPairingPopupHack();
                objBluetoothCentral.scanForPeripheralsWithServices(new UUID[]{ETAPE_SERVICE_UUID});
            } else if (state == BluetoothAdapter.STATE_OFF) {
                // Bluetooth is off now
                Common.Companion.setBEtapeConnected(false);
                Intent intent = new Intent("BLUETOOTH_STATUS");
                intent.putExtra("Status", "OFF");
                objContext.sendBroadcast(intent);
            }
        }
    };

    /**
     * Every log line goes out as an "ETAPE_LOG" broadcast with the text under "Log"; nothing is
     * written to logcat here.
     */
    private void log(String message) {
        Intent intent = new Intent("ETAPE_LOG");
        intent.putExtra("Log", message);
        objContext.sendBroadcast(intent);
    }
}
