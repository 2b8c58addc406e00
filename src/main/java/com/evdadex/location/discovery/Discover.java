/*
 * Abstract base for a radio-scanning location source. Subclasses pass per-round readings to
 * scanResult. There they are smoothed over the last three rounds, sorted strongest first, and
 * split into known beacons (matched by MAC against definitions from LoadBeacons) and unknown ones.
 * NewDiscovery then computes a location, trying an exact match on the strongest beacon before the
 * subclass calculation. It reports the location, the unknown MACs and the priority to the
 * LocationThread callback. Active and Idle start and stop a Handler loop that calls scan, and the
 * shared lists are swapped under the instance monitor.
 */
package com.evdadex.location.discovery;

import android.content.Context;
import android.os.Handler;

import com.evdadex.location.model.GeoBeacon;
import com.evdadex.location.model.GeoLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

abstract class Discover {
    private boolean active = false;
    /**
     * Keyed by upper-cased MAC and replaced whole by LoadBeacons, never edited in place.
     */
    private HashMap<String, BeaconDef> _beaconDefs = new HashMap<String, BeaconDef>();
    private ArrayList<BeaconData> _foundBeacons = new ArrayList<BeaconData>();
    private ArrayList<BeaconPub> _unknownBeacons = new ArrayList<BeaconPub>();

    /**
     * Per MAC, up to three readings with the newest at index 0; a null slot marks a round in which
     * that MAC was not seen.
     */
    private HashMap<String, ArrayList<BeaconPub>> _beaconHistory = new HashMap<String, ArrayList<BeaconPub>>();
    protected ArrayList<HistoryLocation> _locHistory = new ArrayList<HistoryLocation>();
    private LocationThread _callback;
    private int _priority;
    private GeoLocation _lastLoc;
    /**
     * Together with _lastLoc this caches the last result; an identical beacon signature skips
     * recomputation.
     */
    private String _lastSignalSignature = "";

    public Discover(Context context, int priority, LocationThread callback){
        _context = context;
        _callback = callback;
        _priority = priority;
    }

    /**
     * The result lists are built outside the lock, then stored only if the definition map they
     * used is still current.
     */
    public void scanResult(List<BeaconPub> scanResults) {
        List<BeaconPub> scanFilteredResults = FilterData(scanResults);
        Collections.sort(scanFilteredResults, comparator);

        // Snapshot of the map so a concurrent LoadBeacons cannot mix two definition sets in one
        // pass.
        HashMap<String, BeaconDef> beaconDefs = _beaconDefs;
        ArrayList<BeaconData> foundBeacons = new ArrayList<BeaconData>();
        ArrayList<BeaconPub> unknownBeacons = new ArrayList<BeaconPub>();

        for (BeaconPub res : scanFilteredResults) {
            BeaconDef beaconDef = beaconDefs.get(res.getMacAddress());
            if (beaconDef != null) {
                foundBeacons.add(new BeaconData(beaconDef, res));
            } else {
                unknownBeacons.add(res);
            }
        }

        synchronized(this) {
            // If LoadBeacons swapped the map meanwhile, these stale results are discarded;
            // NewDiscovery still runs with the lists LoadBeacons cleared.
            if (this._beaconDefs == beaconDefs) {
                this._foundBeacons = foundBeacons;
                this._unknownBeacons = unknownBeacons;
            }
        }
        NewDiscovery();
    }

    /**
     * Averages all readings that share a MAC within one batch, keeping the first record's
     * frequency and name and the order of first appearance.
     */
    protected ArrayList<BeaconPub> AverageData(ArrayList<BeaconPub> beaconData) {
        HashMap<String, Integer[]> historyAdder = new HashMap<String, Integer[]>();
        ArrayList<BeaconPub> sourceBeacons = new ArrayList<BeaconPub>();
        for (BeaconPub d : beaconData) {
            Integer[] data = historyAdder.get(d.getMacAddress());
            if (data == null) {
                sourceBeacons.add(d);
                data = new Integer[2];
                data[0] = d.getLevel();
                data[1] = 1;
            } else {
                data[0] += d.getLevel();
                data[1]++;
            }
            historyAdder.put(d.getMacAddress(), data);
        }
        ArrayList<BeaconPub> beaconOutData = new ArrayList<BeaconPub>();
        for (BeaconPub b : sourceBeacons) {
            Integer[] data = historyAdder.get(b.getMacAddress());
            // Integer division truncates toward zero: levels -60 and -63 sum to -123 and give -61.
            beaconOutData.add(new BeaconPub(b.getMacAddress(),data[0]/data[1],b.getFrequency(),b.getSsid()));
        }
        return beaconOutData;
    }
    /**
     * Each call is one round: shifts every history back, records this round's readings, drops MACs
     * absent for three rounds, and returns one weighted average per remaining MAC.
     */
    public ArrayList<BeaconPub> FilterData(Collection<BeaconPub> data){
        synchronized (this) {
            for (ArrayList<BeaconPub> hdata : _beaconHistory.values()) {

                // Opens an empty newest slot for every known MAC and keeps at most three slots.
                hdata.add(0, null);

                while (hdata.size()>3) hdata.remove(3);
            }

            // A MAC repeated within data keeps only its last reading in slot 0.
            for (BeaconPub d : data) {
                ArrayList<BeaconPub> hdata = _beaconHistory.get(d.getMacAddress());
                if (hdata!=null)
                    hdata.set(0,d);
                else {
                    ArrayList<BeaconPub> nhdata = new ArrayList<BeaconPub>();
                    nhdata.add(d);
                    _beaconHistory.put(d.getMacAddress(),nhdata);
                }
            }

            // Removes a MAC once all its slots are null, i.e. after three rounds without a
            // reading.
            Iterator<Map.Entry<String, ArrayList<BeaconPub>>> it = _beaconHistory.entrySet().iterator();
            while (it.hasNext()) {
                ArrayList<BeaconPub> ardata=it.next().getValue();
                int i=ardata.size()-1;
                while (i>=0 && ardata.get(i)==null)i--;
                if (i<0) it.remove();
            }

            ArrayList<BeaconPub> outdata = new ArrayList<BeaconPub>();
            // A MAC missing this round is still output from its older readings for up to two more
            // rounds.
            for (ArrayList<BeaconPub> hdata : _beaconHistory.values()) {
                int sum = 0;
                BeaconPub retval = null;
                int weightCoefficient=0;
                // Newest to oldest, each step doubles the running sum, so with three readings the
                // weights are 4, 2 and 1 over a total of 7.
                for (BeaconPub d : hdata) {
                    if (d==null) continue;
                    if (d.getLevel()==0) continue;
                    if (retval == null) retval = d;
                    // Example: -60, -66, -72 give (−240−132−72)/7 ≈ -63.4, rounded to -63; zero
                    // levels are skipped and change neither sum nor weight.
                    weightCoefficient = weightCoefficient*2+1;
                    sum = sum*2+d.getLevel();
                }
                if (retval != null) {
                    // MAC, frequency and name come from the newest non-zero reading; a MAC whose
                    // readings are all 0 is left out.
                    outdata.add(new BeaconPub(retval.getMacAddress(),(int)Math.round(sum * 1.0 / weightCoefficient),retval.getFrequency(),retval.getSsid()));
                }
            }
            return outdata;
        }
    }


    /**
     * Repeated calls do nothing while active; the first scan runs 100 ms later.
     */
    public void Active() {
        if (this.active) return;
        this.active = true;

        synchronized (handler){
            handler.postDelayed(taskUpdate, 100);
        }
    }

    /**
     * Cancels a pending run of taskUpdate; a scan already running still finishes.
     */
    public void Idle() {
        this.active = false;
        synchronized (handler){
            handler.removeCallbacks(taskUpdate);
        }
    }


    /**
     * Reads both lists under the lock, then computes the location outside it.
     */
    protected void NewDiscovery() {
        ArrayList<BeaconData> foundBeacons;
        ArrayList<BeaconPub> unknownBeacons;
        synchronized (this) {
            foundBeacons=_foundBeacons;
            unknownBeacons=_unknownBeacons;
        }

        GeoLocation loc = getLocation(foundBeacons);
        ArrayList<String> unknownBeaconMacs = new ArrayList<String>();
        for (BeaconPub d : unknownBeacons) {
            unknownBeaconMacs.add(d.getMacAddress());
        }
        this._callback.NewLocation(loc, unknownBeaconMacs, _priority);
    }

    /**
     * Returns every defined beacon: found ones with their current level, the rest with level 0.
     */
    public ArrayList<GeoBeacon> getGeoBeacons() {
        ArrayList<GeoBeacon> gbs = new ArrayList<GeoBeacon>();
        HashSet<String> unfoundBeaconMacs=new HashSet<String>();
        ArrayList<BeaconData> foundBeacons;
        synchronized (this) {
            unfoundBeaconMacs.addAll(_beaconDefs.keySet());
            foundBeacons=_foundBeacons;
        }
        for (BeaconData d : foundBeacons) {
            gbs.add(new GeoBeacon(d.getLatitude(),d.getLongitude(),d.getLevel()));
            unfoundBeaconMacs.remove(d.DefData().getMacAddress());
        }
        for (String b : unfoundBeaconMacs) {
            // This read is outside the lock; MACs missing from a newly loaded map are skipped by
            // the null check.
            BeaconDef beacon = _beaconDefs.get(b);
            if (beacon == null) continue;
            gbs.add(new GeoBeacon(beacon.getLatitude(),beacon.getLongitude(),0));
        }

        return gbs;
    }

    /**
     * Exact bit patterns of latitude, longitude and level in hex, so only identical inputs give
     * equal signatures.
     */
    private String getBeaconSignature(BeaconData beacon) {
        return
                Long.toHexString(Double.doubleToLongBits(beacon.getLatitude()))+","+
                Long.toHexString(Double.doubleToLongBits(beacon.getLongitude()))+","+
                Long.toHexString(Double.doubleToLongBits(beacon.getLevel()));
    }

    /**
     * Input is sorted strongest first, so the signature also depends on order, and a changed level
     * for any beacon forces recomputation.
     */
    public GeoLocation getLocation(ArrayList<BeaconData> beaconData) {

        GeoLocation retLoc;
        StringBuilder sb = new StringBuilder();
        for (BeaconData sBeaconData : beaconData) {
            sb.append("(").append(getBeaconSignature(sBeaconData)).append(")");
        }
        String signalSignature = sb.toString();
        if (signalSignature.equals(_lastSignalSignature))
            retLoc = _lastLoc;
        else {

            // An exact match on the strongest beacon wins; otherwise the subclass calculation
            // runs, and may return null.
            retLoc = checkExactLocation(beaconData);
            if (retLoc == null)
                retLoc = calcLocation(beaconData);

            _lastSignalSignature = signalSignature;
            _lastLoc = retLoc;
        }

        return retLoc;
    }
    /**
     * Id of the beacon last reported as exact; it is only overwritten, never cleared, and selects
     * the leave threshold in isImmediate.
     */
    String lastExact = "";
    protected GeoLocation checkExactLocation(ArrayList<BeaconData> beaconData) {
        if (beaconData.size()>0) {
            // Only the first, strongest beacon is checked.
            if (beaconData.get(0).isImmediate(lastExact)) {
                lastExact = beaconData.get(0).def.getId();
                return new GeoLocation(GeoLocation.Type.exact,beaconData.get(0).getLatitude(),beaconData.get(0).getLongitude(),100,beaconData.get(0).def.getId());
            }
        }
        return null;
    }
    /**
     * Keeps only definitions the subclass accepts; with duplicate MACs the later one wins. Found
     * and unknown lists are cleared so no results from old definitions remain.
     */
    public void LoadBeacons(ArrayList<BeaconDef> beaconDefs){
        HashMap<String, BeaconDef> newDefs = new HashMap<String, BeaconDef>();
        for (BeaconDef b : beaconDefs) {
            if (verifyBeacon(b)){
                newDefs.put(b.getMacAddress(),b);
            }
        }
        synchronized(this) {
            _foundBeacons = new ArrayList<BeaconData>();
            _unknownBeacons = new ArrayList<BeaconPub>();
            this._beaconDefs = newDefs;
        }
    }
    protected abstract boolean verifyBeacon(BeaconDef b);
    protected abstract GeoLocation calcLocation(ArrayList<BeaconData> beaconData);

    /**
     * When positive, taskUpdate reposts itself after this many ms; at 0 the subclass must
     * reschedule it.
     */
    protected int loopUpdater = 0;
    public abstract void scan();

    protected Context _context;
    protected Handler handler = new Handler();


    protected Runnable taskUpdate = new Runnable(){
        @Override
        public void run() {
            if (!Discover.this.active)
                return;

            // Any error from scan is ignored so the loop can still reschedule.
            try {
                Discover.this.scan();
            }
            catch (Throwable e)
            {

            }

            if (Discover.this.loopUpdater>0)
                handler.postDelayed(this, Discover.this.loopUpdater);
        }
    };

    /**
     * Sorts by level, strongest first, with ties broken by MAC in descending order so the order is
     * deterministic.
     */
    private Comparator<BeaconPub> comparator = new Comparator<BeaconPub>() {
        @Override
        public int compare(BeaconPub p1, BeaconPub p2) {
            int retval = p2.getLevel()-p1.getLevel();
            if (retval==0)
                retval = p2.getMacAddress().compareTo(p1.getMacAddress());
            return retval;
        }
    };


}
