/*
 * Runs Wi-Fi scans through the WifiManager and turns each scan-results broadcast into a list of
 * BeaconPub entries for the base discoverer. Active() switches Wi-Fi on and registers the receiver
 * before handing over to the base class, and Idle() unregisters it again, so the two must be
 * called in pairs. Each broadcast, and each scan that fails to start, posts taskUpdate to the
 * handler again after one second. _wifimLock keeps startScan and getScanResults apart, and
 * calcLocation trilaterates only when it has three or more beacons.
 */
package com.evdadex.location.discovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import com.evdadex.location.model.GeoLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DiscoverWiFi extends Discover{
	private static final int scanIdleIntervalMS = 1000;
	private WifiManager _wifim ;
	private Object _wifimLock = new Object();

	public DiscoverWiFi(Context context, int priority, WifiManager wifim, LocationThread locThread) {
		super(context, priority, locThread);
		this._wifim = wifim;
	}


	@Override
	protected boolean verifyBeacon(BeaconDef bDef) {
		// A type may list several kinds joined by "/"; the beacon is accepted when any one part
		// equals BeaconTypeWiFi.
		return Arrays.asList(bDef.getType().split("/")).contains(BeaconDef.BeaconTypeWiFi);
	}


	@Override
	public void scan() {
		try{
	        // A missing manager, a disabled radio and a refused scan all throw into the same
	        // catch, so all three end in the same delayed retry.
	        if(_wifim == null) throw new Exception();
	    
	        if (!_wifim.isWifiEnabled()) {
	        	throw new Exception();
	        }
	        synchronized(_wifimLock){
	        	if(!_wifim.startScan()) throw new Exception();
	        }
		}catch(Exception ex){
			// scan could not be started, retry later
			synchronized(handler){
				// The handler is locked here because the broadcast receiver also posts to it.
				handler.postDelayed(taskUpdate, scanIdleIntervalMS);
			}
		}
	}
	
	@Override
	public void Active() {
        // check if it is enabled
        if (!_wifim.isWifiEnabled()) {
        	// Wi-Fi is turned on if needed, because scan() only retries while the radio is off.
        	_wifim.setWifiEnabled(true);        	
        }

        final IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // The receiver is registered before super.Active() runs.
        ContextCompat.registerReceiver(_context, mReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
		super.Active();
	}

	@Override
	public void Idle() {
		super.Idle();
       // Idle must follow a matching Active, since Android throws when unregistering a receiver
       // that is not registered.
       _context.unregisterReceiver(mReceiver);
	}

	
	@Override
	public GeoLocation calcLocation(ArrayList<BeaconData> beaconsData){
		// Fewer than three beacons give null rather than a partial fix.
		if(beaconsData.size()>=3){
            return RelTrilateration.getLocation(beaconsData, _locHistory);
        }
		return null;
	}



	final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			try{
			    if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)){
					List<ScanResult>scanResult = null;
					synchronized(_wifimLock){
						scanResult = _wifim.getScanResults();
					}
					final ArrayList<BeaconPub> beaconData = new ArrayList<>();
					if(scanResult != null){
						for(ScanResult scan : scanResult){
							// Levels are forced negative, so 60 becomes -60 and -60 stays -60.
							int level = scan.level > 0? -scan.level: scan.level;
							beaconData.add(new BeaconPub(scan.BSSID, level, scan.frequency, scan.SSID));
						}
					}
					synchronized(handler){
						// Results are handed on only when some were found, but taskUpdate below is
						// reposted either way, so scanning keeps going.
						if(beaconData.size()>0){
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									// scanResult runs on the handler's thread, not on the
									// receiver's thread.
									scanResult(beaconData);
								}
							});	
						}
						handler.postDelayed(taskUpdate, scanIdleIntervalMS);
					}
			    }
			}catch(Exception ex){}
		}
	};
	
}
