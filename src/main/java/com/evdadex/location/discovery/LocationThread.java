/*
 * Runs on a HandlerThread that builds the Wi-Fi, BLE and classic Bluetooth discoverers, with
 * priorities 3, 2 and 1, once its looper is prepared. Active/Idle calls and beacon definitions
 * that arrive earlier are held and replayed at that point. Discoverers report back through
 * NewLocation. It filters results by priority and by exact-location locks, smooths calculated
 * fixes, and sends each accepted result to the caller's handler. When the looper ends, run() idles
 * everything and drops all references.
 */
package com.evdadex.location.discovery;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.evdadex.location.model.GeoLocation;
import com.evdadex.location.model.GeoLocation.Type;
import com.evdadex.location.model.GeoBeacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class LocationThread extends HandlerThread {
	private Context _context;
	private Handler _handler;
	private WifiManager wifiManager = null;
	private BluetoothAdapter bluetoothAdapter = null;
	private DiscoverWiFi wifiDiscover = null;
	private DiscoverBT2 btDiscover = null;
	private DiscoverBT4 btleDiscover = null;
	private boolean active = false;
	private GeoLocation lastValidLocation = null;
	private int lastLocationPriority = -1;
	private long lastLocationExirationTime = 0;
	private boolean ready = false;
	private AtomicReference<ArrayList<BeaconDef>> beaconsToLoad = new AtomicReference<>();
	private HashMap<Integer, Long> exactLocationLock = new HashMap<>();
	private String exactLocationName = null; 
	
	public LocationThread(String name, Context context, Handler handler){
		super(name);
		_context = context;
		_handler = handler;
		try{
			// If either lookup fails, the field stays null and the matching discoverer is never
			// created.
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		} catch (Throwable e) {}
		try{
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();        
		} catch (Throwable e) {}
	}
	
	@Override
	protected synchronized void onLooperPrepared() {
		super.onLooperPrepared();
		try{
			if(wifiManager!=null)
        		wifiDiscover = new DiscoverWiFi(_context, 3, wifiManager, this);
		} catch (Throwable e) {}
		try{
			if(bluetoothAdapter!=null)
				btleDiscover = new DiscoverBT4(_context, 2, bluetoothAdapter, this);
		} catch (Throwable e) {}
		try{
			if(bluetoothAdapter!=null)
				btDiscover = new DiscoverBT2(_context, 1, bluetoothAdapter, this);
		} catch (Throwable e) {}
		// ready must be true before the replays below, so that LoadBeaconsDef passes the pending
		// list to the discoverers instead of queueing it again.
		ready = true;
		// An Active() that came before the discoverers existed is carried out now.
		if(active) { active = false; Active(); }
		synchronized (beaconsToLoad){
			if(beaconsToLoad.get()!=null){
				LoadBeaconsDef(beaconsToLoad.get());
				beaconsToLoad.set(null);
			}
		}
	}
	
	@Override
	public void run() {
		// super.run() returns only after the looper quits. The cleanup holds the monitor so that
		// it cannot overlap a NewLocation call, which checks _handler for null.
		super.run();
		synchronized(this){
			Idle();
			wifiDiscover = null;
			btleDiscover = null;
			btDiscover = null;
			wifiManager = null;
			bluetoothAdapter = null;
			_context = null;
			_handler = null;
		}
	}

	public synchronized void Active() {
		// Repeated calls do nothing. Before the discoverers exist, a call only sets the flag,
		// which onLooperPrepared turns into a real Active().
		if(active) return;
		active = true;
		if(wifiDiscover!=null) wifiDiscover.Active();
		if(btleDiscover!=null) btleDiscover.Active();
		if(btDiscover!=null) btDiscover.Active();
	}
	
	public synchronized void Idle() {
		if(!active) return;
		active = false;
		if(wifiDiscover!=null) wifiDiscover.Idle();
		if(btleDiscover!=null) btleDiscover.Idle();
		if(btDiscover!=null) btDiscover.Idle();
	} 

	public synchronized void NewLocation(GeoLocation location, ArrayList<String> unknownBeacons, int priority){
		if(_handler == null) return;
		try{
			boolean isCalculated = location!=null&&location.type == Type.calculated ;
			boolean isExact = location!=null&&location.type == Type.exact ;
			boolean isValid = location!=null && location.type != Type.invalid ;
			// A lower-priority result is dropped while a higher-priority valid fix is under 10 s
			// old, unless the result is exact. For example, BT2 (1) is ignored shortly after Wi-Fi
			// (3).
			if(priority < lastLocationPriority  && lastLocationExirationTime > System.currentTimeMillis() && !isExact) return;
	
			// an exact location locks out other results for 6 seconds
			Long now = System.currentTimeMillis();
			// An exact fix sets or renews a 6 s lock for its priority, unless a different exact
			// name already holds the lock. In that case it falls through to the else branch like
			// any other result.
			if(isExact && !(exactLocationName!=null && !exactLocationName.equals(location.name))){
				exactLocationLock.put(priority, now + 6000);
				exactLocationName = location.name;
			}else{
				// Any other priority's unexpired lock discards this result. For example, BLE (2)
				// exact at t blocks a Wi-Fi (3) calculated result at t+2 s until t+6 s.
				exactLocationLock.remove(priority);
				for(Integer key : exactLocationLock.keySet()){
					if(exactLocationLock.get(key) > now) return;
				}
				exactLocationLock.clear();
				exactLocationName = null;
			}
			
			
			if(isValid){
			
				if(isCalculated && lastValidLocation!=null){
					// Averaging with the previous fix smooths jumps, for example latitude 10.0 and
					// 10.2 give 10.1. Because the previous fix may itself be an average, older
					// fixes keep fading in.
					location = new GeoLocation(Type.calculated, (location.latitude+lastValidLocation.latitude)/2,(location.longitude+lastValidLocation.longitude)/2, location.accuracy, location.name);
				}
				lastValidLocation = location;
				lastLocationPriority = priority;
				lastLocationExirationTime = System.currentTimeMillis() + 10000;
			}
			// A message is sent even for a null or invalid location. Receivers must read the keys
			// exactly as spelled, including "unkown".
			Message msg = new Message();
			Bundle bundle = new Bundle();
	
			msg.what=0;
			bundle.putSerializable("location", location);
			ArrayList<GeoBeacon> list = new ArrayList<>();
			if(wifiDiscover !=null) list.addAll(wifiDiscover.getGeoBeacons());
			if(btleDiscover !=null) list.addAll(btleDiscover.getGeoBeacons());
			if(btDiscover !=null) list.addAll(btDiscover.getGeoBeacons());
			bundle.putSerializable("beacons", list);
			bundle.putSerializable("unkown", unknownBeacons);
			
			msg.setData(bundle);
			_handler.sendMessage(msg);
		}catch(Throwable ex){}
	}

	private void LoadBeaconsDef(ArrayList<BeaconDef> beacons) {
		synchronized(beaconsToLoad) {
			// Before the looper is ready only the latest list is kept, and an earlier pending list
			// is overwritten.
			if (ready) {
				if (wifiDiscover != null) wifiDiscover.LoadBeacons(beacons);
				if (btleDiscover != null) btleDiscover.LoadBeacons(beacons);
				if (btDiscover != null) btDiscover.LoadBeacons(beacons);
			}else{
				beaconsToLoad.set(beacons);
			}
		}
	}


	/**
	 * Each map entry is a beacon id and its definition. The reserved keys "offset" ("lat,lon") and
	 * "units" are taken out first. The method returns the keys that failed to parse, each followed
	 * by a space.
	 */
	public synchronized String LoadBeacons(Map<String, String> beacons) throws Exception {
		double latOffset = 0;
		double lonOffset = 0;
		HashMap<String, String> mBeacons = new HashMap<>(beacons);

		String strOffset = mBeacons.get("offset");
		if(strOffset!=null) {
			mBeacons.remove("offset");
			String[] offSet = strOffset.split(",");
			// An offset without exactly two parts is ignored, but a non-numeric part throws
			// NumberFormatException out of this method.
			if(offSet.length == 2){
				latOffset = Double.parseDouble(offSet[0]);
				lonOffset = Double.parseDouble(offSet[1]);
			}
		}

		String mUnits = mBeacons.get("units");
		double multiplier = 1;

		if(mUnits != null){
			mBeacons.remove("units");
			mUnits = mUnits.toLowerCase(Locale.ENGLISH);
			// A unit starting with "f" uses this multiplier, one starting with "g" keeps 1, and
			// any other unit throws.
			if(mUnits.startsWith("f")){
				multiplier = .000003409811;
			}else if(!mUnits.startsWith("g")){
				throw new Exception("Invalid beacon coordinates units");
			}
		}

		String messages = "";
		ArrayList<BeaconDef> finalBeaconDefs = new ArrayList<>();
		for(String key: mBeacons.keySet()){
			try{
				String value = mBeacons.get(key);
				finalBeaconDefs.add(new BeaconDef(key, value, latOffset, lonOffset, multiplier));
			}catch(Exception ex){
				// One bad entry is skipped and reported, for example "b1 b7 ", without stopping
				// the rest.
				messages+=key+" ";
			}
		}

		// Even an empty list is passed on, replacing whatever the discoverers had.
		LoadBeaconsDef(finalBeaconDefs);
		return messages;
	}
	
	
}
