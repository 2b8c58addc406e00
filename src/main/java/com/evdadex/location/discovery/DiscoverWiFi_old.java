/*
 * Discovers Wi-Fi beacons synchronously. scan() requests a scan, reads whatever results the
 * manager holds right away and passes every one to scanResult, repeating through loopUpdater.
 * calcLocation can snap to a single nearby beacon or fall back to trilateration.
 */
package com.evdadex.location.discovery;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.evdadex.location.model.GeoLocation;

import java.util.ArrayList;
import java.util.List;

class DiscoverWiFi_old extends Discover{
	private static final int scanIdleIntervalMS = 1000;
	private WifiManager _wifim ;
	
	public DiscoverWiFi_old(Context context, int priority, WifiManager wifim, LocationThread locThread) {
		super(context, priority, locThread);
		this._wifim = wifim;
		// Scans again every 1000 ms.
		this.loopUpdater = scanIdleIntervalMS;
	}

	@Override
	protected boolean verifyBeacon(BeaconDef bDef) {
		// Only an exact type match counts here; "/"-joined lists are not split.
		return bDef.getType().equals(BeaconDef.BeaconTypeWiFi);
	}


	@Override
	public void scan() {
        // check if it is enabled
        if (_wifim.isWifiEnabled()) {
            _wifim.startScan();
             // startScan completes later, so these are the results the manager already holds, not
             // the ones from the scan just requested.
             List<ScanResult>scanResult = _wifim.getScanResults();
             final ArrayList<BeaconPub> beaconData = new ArrayList<>();
    		 for(ScanResult scan : scanResult){
    			 // Levels are passed on unchanged, with no sign normalisation.
    			 beaconData.add(new BeaconPub(scan.BSSID, scan.level, scan.frequency, scan.SSID));
             }
             
        	 scanResult(beaconData);           
        }
        
	}

	@Override
	public GeoLocation calcLocation(ArrayList<BeaconData> beaconsData){
		// The first beacon wins outright when its level is non-zero and stronger than its
		// one-meter signal. For example, -40 > -50 gives an exact fix at that beacon's coordinates
		// with accuracy 100.0.
		if(beaconsData.size()>0 && beaconsData.get(0).getLevel() > beaconsData.get(0).getSignalAtOneMeter() && beaconsData.get(0).getLevel()!=0){
			return new GeoLocation(GeoLocation.Type.exact, beaconsData.get(0).getLatitude(), beaconsData.get(0).getLongitude(), 100.0, beaconsData.get(0).def.getId());
		}else if(beaconsData.size()>=3){
            return RelTrilateration.getLocation(beaconsData, _locHistory);
        }
		return null;
	}


}
