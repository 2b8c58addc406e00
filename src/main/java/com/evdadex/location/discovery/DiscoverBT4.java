/*
 * Bluetooth Low Energy scanning through the legacy LeScan callback for definitions whose type list
 * includes BT4. loopUpdater is set to 3 s, so taskUpdate runs scan on that period. Each scan stops
 * the running LE scan and takes the readings gathered since the previous run. It averages them per
 * MAC, posts them to scanResult, and starts a new LE scan.
 */
package com.evdadex.location.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.evdadex.location.model.GeoLocation;

import java.util.ArrayList;
import java.util.Arrays;

class DiscoverBT4 extends Discover {

    final static private int scanIntervalMS = 3000;

    private BluetoothAdapter _bluetoothAdapter;
    public DiscoverBT4(Context context,int priority, BluetoothAdapter bluetoothAdapter, LocationThread callback) throws Exception {
        super(context, priority, callback);
        // The LeScan API needs API level 18, so older devices fail at construction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new Exception("JELLY_BEAN_MR2 required");
        }
        _bluetoothAdapter = bluetoothAdapter;

        // Makes taskUpdate repeat every 3 s without help from scan.
        loopUpdater = scanIntervalMS;
    }
    protected boolean verifyBeacon(BeaconDef b) {
        return Arrays.asList(b.getType().split("/")).contains(BeaconDef.BeaconTypeBT4);
    }
    public void scan() {
        // With no usable adapter the run is skipped; the 3 s loop keeps trying.
        if (_bluetoothAdapter == null) return;
        if (!_bluetoothAdapter.isEnabled()) return;

        // Stopping first ends the window whose readings are averaged below.
        _bluetoothAdapter.stopLeScan(mLeScanCallback);

        ArrayList<BeaconPub> beaconToVerify;
        // Same instance monitor as the scan callback, so no reading is lost while the buffer is
        // swapped.
        synchronized (this) {
            beaconToVerify = beaconData;
            beaconData = new ArrayList<BeaconPub>();
        }
        final ArrayList<BeaconPub>  data = AverageData(beaconToVerify);

        synchronized (handler) {
            if (data.size()>0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scanResult(data);
                    }
                });
            }
        }
        // Readings from this new scan fill the fresh buffer until the next run.
        _bluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    public void Active() {
        if (!_bluetoothAdapter.isEnabled()) {
            try {
                _bluetoothAdapter.enable();
            } catch (Exception e) {

            }
        }


        super.Active();
    }

    public void Idle() {

        // Stops LE scanning before the loop is cancelled.
        _bluetoothAdapter.stopLeScan(mLeScanCallback);
        super.Idle();
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            synchronized (DiscoverBT4.this) {
                // Levels are kept negative, so 70 becomes -70.
                if (rssi>0)rssi=-rssi;
                beaconData.add(new BeaconPub(device.getAddress(), rssi, 0, device.getName()));
            }
        }
    };

    /**
     * Needs at least three known beacons and passes the three strongest; fewer gives null.
     */
    public GeoLocation calcLocation(ArrayList<BeaconData> beaconData){

        if (beaconData.size()>=3)

                return Wrilateration.getLocation(
                        beaconData.get(0), beaconData.get(1),beaconData.get(2)
                );
            return null;
    }


    /**
     * Filled by the scan callback and swapped by scan, both under this instance's monitor.
     */
    ArrayList<BeaconPub> beaconData = new ArrayList<BeaconPub>();


}
