// Stands in for the missing etape.* copy of a BLE central library; only the members BluetoothHandler uses.
package com.melnetro.qbeta.etape;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * BLE central on Android's BluetoothAdapter / BluetoothLeScanner / BluetoothGatt: scans for
 * peripherals advertising given services, connects to them and reports through
 * BluetoothCentralCallback, always on the handler given here.
 */
@SuppressLint("MissingPermission")
public class BluetoothCentral {

    private final Context context;
    private final BluetoothCentralCallback bluetoothCentralCallback;
    /**
     * Every callback to the app is posted on this handler; the delayed cancel of the pairing
     * discovery runs here too.
     */
    private final Handler callbackHandler;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null only while a scan started by this object is running; it also serves as the flag
     * that drops late results.
     */
    private ScanCallback currentScanCallback;
    // Peripherals are kept per address, so the same device found twice is one object.
    private final Map<String, BluetoothPeripheral> peripherals = new ConcurrentHashMap<>();
    /**
     * Updated by the internal callback: added on connect, removed on disconnect, cleared when the
     * adapter turns off.
     */
    private final Map<String, BluetoothPeripheral> connectedPeripherals = new ConcurrentHashMap<>();

    public BluetoothCentral(Context context, BluetoothCentralCallback bluetoothCentralCallback, Handler handler) {
        this.context = context;
        this.bluetoothCentralCallback = bluetoothCentralCallback;
        this.callbackHandler = handler;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null on a device without Bluetooth; the scan and pairing methods then return at once.
        this.bluetoothAdapter = manager != null ? manager.getAdapter() : null;

        // Registered for the whole life of this object, so it hears the adapter turning on and
        // off.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 added the export flag to registerReceiver; RECEIVER_NOT_EXPORTED keeps
            // other apps from sending to it, while system broadcasts such as this one still
            // arrive.
            context.registerReceiver(adapterStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(adapterStateReceiver, filter);
        }
    }

    public List<BluetoothPeripheral> getConnectedPeripherals() {
        // A snapshot copy, so callers can iterate over it while connections change.
        return new ArrayList<>(connectedPeripherals.values());
    }

    /**
     * A short classic discovery makes Android show its pairing dialog in front instead of as a
     * notification when a device asks to pair. Samsung devices show it in front anyway.
     */
    public void startPairingPopupHack() {
        if (bluetoothAdapter == null || "samsung".equalsIgnoreCase(Build.MANUFACTURER)) return;
        try {
            bluetoothAdapter.startDiscovery();
            // Discovery is cancelled after 1000 ms, on the callback handler.
            callbackHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        bluetoothAdapter.cancelDiscovery();
                    } catch (SecurityException e) {
                        // Without the needed permission the call throws SecurityException, which
                        // is printed and otherwise ignored.
                        e.printStackTrace();
                    }
                }
            }, 1000);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans until stopScan for peripherals advertising any of the services; each result is
     * reported with onDiscoveredPeripheral. Nothing is scanned while Bluetooth is off or the scan
     * permission is missing.
     */
    public void scanForPeripheralsWithServices(UUID[] serviceUUIDs) {
        if (bluetoothAdapter == null) return;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) return;
        // Only one scan runs at a time; a new call replaces the running one.
        stopScan();
        List<ScanFilter> filters = new ArrayList<>();
        // A device matches when it advertises any one of the UUIDs; an empty array gives no
        // filters, so every device found is reported.
        for (UUID serviceUUID : serviceUUIDs) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUUID)).build());
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // Looked up before posting, so repeated results for one device reuse the same
                // peripheral object.
                final BluetoothPeripheral peripheral = getPeripheral(result.getDevice());
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Results still queued after stopScan are dropped.
                        if (currentScanCallback == null) return;
                        bluetoothCentralCallback.onDiscoveredPeripheral(peripheral, result);
                    }
                });
            }
        };
        try {
            scanner.startScan(filters, settings, scanCallback);
            // Set only after startScan succeeds, so a failed start records no scan and a later
            // stopScan does nothing.
            currentScanCallback = scanCallback;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void stopScan() {
        if (currentScanCallback == null) return;
        ScanCallback scanCallback = currentScanCallback;
        // Cleared first, so results already queued are dropped by the check in onScanResult.
        currentScanCallback = null;
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) return;
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void connectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(peripheralCallback, false);
    }

    /**
     * Connects whenever the peripheral comes in range, however long that takes.
     */
    public void autoConnectPeripheral(BluetoothPeripheral peripheral, BluetoothPeripheralCallback peripheralCallback) {
        peripheral.connect(peripheralCallback, true);
    }

    private BluetoothPeripheral getPeripheral(BluetoothDevice device) {
        // Keyed by the device's MAC address.
        BluetoothPeripheral peripheral = peripherals.get(device.getAddress());
        if (peripheral == null) {
            // Each new peripheral reports back through internalCallback, which keeps the connected
            // map and the app's callbacks in step.
            peripheral = new BluetoothPeripheral(context, device, internalCallback, callbackHandler);
            peripherals.put(device.getAddress(), peripheral);
        }
        return peripheral;
    }

    private final BluetoothPeripheral.InternalCallback internalCallback = new BluetoothPeripheral.InternalCallback() {
        @Override
        public void connected(final BluetoothPeripheral peripheral) {
            // The map changes before the app is told, so getConnectedPeripherals already includes
            // the peripheral inside onConnectedPeripheral.
            connectedPeripherals.put(peripheral.getAddress(), peripheral);
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothCentralCallback.onConnectedPeripheral(peripheral);
                }
            });
        }

        @Override
        public void connectFailed(final BluetoothPeripheral peripheral, final int status) {
            // A failed connection never entered connectedPeripherals, so only the app is told.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothCentralCallback.onConnectionFailed(peripheral, status);
                }
            });
        }

        @Override
        public void disconnected(final BluetoothPeripheral peripheral, final int status) {
            // Removed before posting, so inside onDisconnectedPeripheral the peripheral is already
            // gone from getConnectedPeripherals.
            connectedPeripherals.remove(peripheral.getAddress());
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothCentralCallback.onDisconnectedPeripheral(peripheral, status);
                }
            });
        }
    };

    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ERROR is the default when the extra is missing; that value is still passed on to the
            // app.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF) {
                // Scans and connections end with the adapter, so they are dropped here and a
                // later scan starts afresh.
                currentScanCallback = null;
                for (BluetoothPeripheral peripheral : peripherals.values()) {
                    // Every known peripheral is closed, connected or not; all stay in peripherals,
                    // so later scans reuse the same objects.
                    peripheral.close();
                }
                connectedPeripherals.clear();
            }
            // Every state change, not only off, is passed on to the app.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothCentralCallback.onBluetoothAdapterStateChanged(state);
                }
            });
        }
    };
}
