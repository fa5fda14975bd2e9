/*
 * Runs as a sticky, bindable service that creates the Bluetooth handler singleton when started and
 * listens for a "CONNECT_ETAPE" broadcast that asks for a new scan. Binding returns a local binder
 * that exposes the service object itself.
 */
package com.melnetro.qbeta;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

public class BluetoothService extends Service {
    private final IBinder mBinder = new BluetoothService.LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        BluetoothService getService() {
            // Return this service instance so clients can call its public methods
            return BluetoothService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The not-exported flag limits delivery to broadcasts sent from this app.
            registerReceiver(brConnectTape, new IntentFilter("CONNECT_ETAPE"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(brConnectTape, new IntentFilter("CONNECT_ETAPE"));
        }

        BluetoothHandler.getInstance(getApplicationContext());
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again with a null intent.
        return START_STICKY;
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped because unregisterReceiver throws if onStartCommand never registered the
            // receiver.
            unregisterReceiver(brConnectTape);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final BroadcastReceiver brConnectTape = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // scanDevice itself skips scanning while the shared flag says a peripheral is
            // connected.
            BluetoothHandler.getInstance(getApplicationContext()).scanDevice();
        }
    };
}
