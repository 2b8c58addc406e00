/*
 * Classic Bluetooth discovery as a location source for definitions whose type list includes BT2.
 * taskUpdate calls scan, which starts a discovery and schedules its cancellation after 3.9 s. The
 * receiver collects found devices with their RSSI. On the finished broadcast it averages them per
 * MAC, posts them to scanResult, and schedules the next scan after 1 s. loopUpdater stays 0, so
 * the cycle continues only through that broadcast or through the retry when scan fails.
 */
package com.evdadex.location.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.evdadex.location.model.GeoLocation;

import java.util.ArrayList;
import java.util.Arrays;

class DiscoverBT2 extends Discover {

    /**
     * Pause before the next scan, both after a finished discovery and after a failed start.
     */
    final static private int scanIdleIntervalMS = 1000;
    /**
     * A discovery still running after this many ms is cancelled.
     */
    final static private int discoveryTimeout = 3900;

    private BluetoothAdapter _bluetoothAdapter;

    public DiscoverBT2(Context context, int priority,BluetoothAdapter bluetoothAdapter, LocationThread callback){
        super(context, priority, callback);
        _bluetoothAdapter = bluetoothAdapter;
    }

    /**
     * Type is split on '/', so "WiFi/BT2" is accepted.
     */
    protected boolean verifyBeacon(BeaconDef b) {
        return Arrays.asList(b.getType().split("/")).contains(BeaconDef.BeaconTypeBT2);
    }
    /**
     * Single-element array used both as the lock and as a counter that timeout runnables compare
     * against.
     */
    final long discoveryId[] = new long[] {0};
    public void scan() {
        try {
            // A missing or disabled adapter, or a refused start, ends in the catch below, which
            // retries after 1 s.
            if ((_bluetoothAdapter==null))
                throw new Exception();
            if (!_bluetoothAdapter.isEnabled())
                throw new Exception();
            synchronized (discoveryId) {
                discoveryId[0]++;
                // The counter wraps to 0 instead of reaching Long.MAX_VALUE.
                if (discoveryId[0]==Long.MAX_VALUE) discoveryId[0]=0;
                if (!_bluetoothAdapter.startDiscovery()) {
                    throw new Exception();
                }
                final long id = discoveryId[0];
                // Cancel this discovery after the timeout unless a newer one was started
                handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        synchronized(discoveryId) {
                            // A timer from an older scan does not cancel a newer discovery.
                            if (id != discoveryId[0])
                                return;
                            try {
                                _bluetoothAdapter.cancelDiscovery();
                            } catch (Exception e) {
                            }
                        }
                    }
                }, discoveryTimeout);
            }
        }
        catch (Exception e) {
            synchronized(handler) {
                handler.postDelayed(taskUpdate, scanIdleIntervalMS);
            }
        }
    }

    @Override
    public void Active() {
        // Tries to turn the adapter on; failures are ignored and scan keeps retrying while it
        // stays off.
        if (!_bluetoothAdapter.isEnabled()) {
            try {
                _bluetoothAdapter.enable();
            } catch (Exception e) {

            }
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        IntentFilter filter3 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        // The same receiver is registered once per action; unregisterReceiver in Idle removes all
        // of its filters at once.
        ContextCompat.registerReceiver(_context, mReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(_context, mReceiver, filter2, ContextCompat.RECEIVER_EXPORTED);
        ContextCompat.registerReceiver(_context, mReceiver, filter3, ContextCompat.RECEIVER_EXPORTED);

        super.Active();
    }
    @Override
    public void Idle() {
        super.Idle();
        _context.unregisterReceiver(mReceiver);
    }

    /**
     * Needs at least three known beacons and passes the three strongest; fewer gives null.
     */
    public GeoLocation calcLocation(ArrayList<BeaconData> beaconData){

        if (beaconData.size()>=3)

                return Wrilateration.getLocation(
                        beaconData.get(0), beaconData.get(1), beaconData.get(2)
                );
        return null;
    }


    final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Readings of the current discovery; replaced when a discovery starts and when it
        // finishes.
        ArrayList<BeaconPub> beaconData = new ArrayList<BeaconPub>();
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // mReceiver here and this in the finished branch are the same object, so both use
                // one lock.
                synchronized(mReceiver) {
                    beaconData = new ArrayList<BeaconPub>();
                }
            }
            else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A missing RSSI reads as 0, which FilterData later skips.
                int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,(short)0);
                // Levels are kept negative, so 70 becomes -70.
                if (rssi>0)rssi=-rssi;
                synchronized(mReceiver) {
                    if (beaconData!=null)
                        beaconData.add(new BeaconPub(device.getAddress(), rssi, 0, device.getName()));
                }
            }
            else if (BluetoothAdapter .ACTION_DISCOVERY_FINISHED.equals(action)) {

                ArrayList<BeaconPub> beaconToVerify;
                // Takes the collected readings and starts a fresh buffer under the receiver's
                // lock.
                synchronized (this) {
                    beaconToVerify = beaconData;
                    beaconData = new ArrayList<BeaconPub>();
                }

                final ArrayList<BeaconPub>  data = AverageData(beaconToVerify);

                synchronized (handler) {
                    // Results are posted only if any device was found, but the next scan is
                    // scheduled either way.
                    if (data.size()>0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                scanResult(data);
                            }
                        });
                    }
                    handler.postDelayed(taskUpdate, scanIdleIntervalMS);
                }

            }
        }
    };
}
