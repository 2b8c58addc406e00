/*
 * Turns GPS fixes and BLE beacon scans into venue state and reports changes through a
 * LocationService callback. Without a fix, it maps unknown beacon MAC addresses to a playground
 * id, first from a cache and then from the loyalty server. A new id triggers a file-set download
 * that is parsed into beacons, a floor-plan bitmap and a table from hue to area name. With a fix
 * and a loaded playground, the pixel under the position is read and its hue matched to the nearest
 * area hue, while tap-stone venue entry and exit are tracked with a leave delay. All these steps
 * share the last* fields, and Broadcast resends their cached values.
 */
package com.evdadex.wallet;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evdadex.common.api.LoyaltyServer;
import com.evdadex.common.api.helpers.AbstractProgressableAsyncTask;
import com.evdadex.common.model.LoyaltyServerModel;
import com.evdadex.common.tools.FileSetLoader;
import com.evdadex.location.ui.LocationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocationProcessor implements LocationService.LocationProcessor {

    /**
     * Maximum age, in seconds, of an unfinished run before Process starts a new one anyway.
     */
    private static long processingTimeout=60; // in seconds
    /**
     * Seconds a tap-stone venue must stay absent before its exit is reported.
     */
    private static long tapStoneLeaveDelay=3; // in seconds

    public interface ResultNotify {
        public void onDone(Object param);
    }

    /**
     * Maps a MAC to its playground id. An empty string means the MAC was already checked and
     * belongs to no playground; a missing key means it has never been checked.
     */
    private Map<String,String> knownMac=new HashMap<String,String>();
    /**
     * Start time, in ms, of the run in progress; 0 means no run is active.
     */
    private long startProcessing=0;
    private String lastPlayground="";
    private String lastArea="";
    /**
     * Venue id of the tap stone currently entered, or null when none is.
     */
    private String lastTapStone=null;
    private Map<String,String> lastBeacons=null;
    private Map<Integer,String> lastAreas=null;
    private Floorplan lastMap=null;
    /**
     * Deadline in ms after which an absent tap-stone venue counts as left; null while no leave is
     * pending.
     */
    private Long lastTapStoneLeaveTime=null;


    @Override
    public void Process(double lat, double lon, boolean hasGPS, boolean withTapStone, String tapStoneVenueID, ArrayList<double[]> visibleBeacons, ArrayList<String> unknownBeacons, LocationService.LocationCallback callback) {
        // Throttle: if a run started less than 60 s ago and has not ended through ProcessDone, the
        // callback gets onDone(hasGPS) at once. Example: a run starting at t blocks calls until it
        // ends, or until t+60 s if it never ends.
        if ( startProcessing+ processingTimeout *1000> System.currentTimeMillis() ) {
            CallDone(callback,hasGPS);
            return;
        }
        startProcessing=System.currentTimeMillis();

        try {
            // A NaN coordinate means there is no fix.
            boolean haveGPS=(!Double.isNaN(lat) && !Double.isNaN(lon));

            // Tap-stone handling does not return, so the area or beacon steps below can still run
            // in the same call.
            if ( haveGPS && (withTapStone || hasGPS) ) {
                // process TapStone
                setTapStone(withTapStone, lat, lon, tapStoneVenueID, new ResultNotify() {
                    @Override
                    public void onDone(Object param) {
                        try {
                            // Reports "playground:venue" on entry and null on leave.
                            callback.onNewTapStone((param != null) ? lastPlayground + ":" + (String) param : null);
                        } catch (Exception ex) {
                        }
                    }
                });
            }

            // Area lookup needs a playground already loaded. The run ends inside setArea once
            // FindArea calls back.
            if ( haveGPS && hasGPS && lastPlayground.length()>0 ) {
                // identify current area
                FindArea(lat, lon, visibleBeacons, new ResultNotify() {
                    @Override
                    public void onDone(Object param) {
                        setArea((String)param,callback);
                    }
                });
                return;
            }

            // Stops at the first MAC cached with a non-empty playground id. MACs never checked are
            // collected for a server lookup. After the loop the id holds the last lookup, which is
            // null if that MAC was never checked, and that case is treated as no match.
            if ( !haveGPS ) {
                // try to correlate BLE beacon mac address
                String activePlaygroundID="";
                ArrayList<String> realUnknownMac=new ArrayList<String>();
                for (String mac:unknownBeacons) {
                    activePlaygroundID = knownMac.get(mac);
                    if (activePlaygroundID == null) {
                        realUnknownMac.add(mac);
                        continue;
                    }
                    if (activePlaygroundID.length() > 0) {
                        break;
                    }
                }
                // With no match, only never-checked MACs go to the server. If every MAC is cached
                // as belonging nowhere, the run ends without a request.
                if (activePlaygroundID == null || activePlaygroundID.length() == 0) {
                    if (realUnknownMac.size() > 0) {
                        RetrievePlaygroundID(realUnknownMac, new ResultNotify() {
                            @Override
                            public void onDone(Object param) {
                                setPlayground((String) param, realUnknownMac, callback);
                            }
                        });
                        return;
                    }
                    // no known beacons at all
                    ProcessDone(callback,hasGPS);
                    return;
                }
                setPlayground(activePlaygroundID,realUnknownMac,callback);
                return;
            }
            // Reached when there is a fix but either hasGPS is false or no playground is loaded
            // yet.
            ProcessDone(callback,hasGPS);
        }
        catch ( Exception ex ) {
            ProcessDone(callback,false);
        }
    }

    /**
     * Exceptions thrown by the callback are swallowed so they cannot stop processing.
     */
    private void CallDone(LocationService.LocationCallback callback,boolean param) {
        try {
            callback.onDone(param);
        }
        catch ( Exception ex1 ) {
        }
    }

    /**
     * Resetting startProcessing lets the next Process call run at once instead of waiting out the
     * timeout.
     */
    private void ProcessDone(LocationService.LocationCallback callback,boolean param) {
        CallDone(callback,param);
        // mark end of processing
        startProcessing=0;
    }

    /**
     * A null area, meaning no match, keeps the cached area and reports nothing. The run always
     * ends here with true.
     */
    private void setArea(String newArea, LocationService.LocationCallback callback) {
        try {
            if ( newArea != null && newArea != lastArea && newArea.length()>=0 ) {
                lastArea = newArea;
                callback.onNewArea(lastArea);
            }
        }
        catch ( Exception ex1 ) {
        }
        ProcessDone(callback,true);
    }

    /**
     * An empty or unchanged id caches the never-checked MACs as belonging nowhere, so they are not
     * sent to the server again, and ends the run.
     */
    private void setPlayground(final String playgroundID, final ArrayList<String> realUnknownMac, final LocationService.LocationCallback callback) {
        try {
            synchronized (lastPlayground) {
                if (playgroundID == null || playgroundID.length() == 0 || playgroundID.equals(lastPlayground)) {
                    // no new playground ID
                    for (String mac : realUnknownMac) {
                        knownMac.put(mac, "");
                    }
                    ProcessDone(callback, false);
                } else {
                    // update playground ID
                    lastPlayground = playgroundID;
                    // reset previous playground runtime data
                    lastBeacons = null;
                    lastAreas = null;
                    lastMap = null;
                    lastArea = null;
                    lastTapStone = null;
                    lastTapStoneLeaveTime = null;
                    // load new playground data
                    RetrievePlaygroundData(lastPlayground, new ResultNotify() {
                        @Override
                        public void onDone(Object param) {
                            if (param != null) {
                                try {
                                    synchronized (lastPlayground) {
                                        // Skips the result if another playground became current
                                        // while the download ran.
                                        if (lastPlayground.equals(playgroundID)) {
                                            Map<String, Object> files = (Map<String, Object>) param;
                                            // playground.cfg names the other files of the set: its
                                            // values for "beacons", "floorplan" and "areas" are
                                            // keys into the same file map.
                                            Map<String, String> playground = (Map<String, String>) files.get("playground.cfg");
                                            playground.remove(null);
                                            Map<String, String> beacons = (Map<String, String>) files.get(playground.get("beacons"));
                                            Map<String, Object> map = (Map<String, Object>) files.get(playground.get("floorplan"));
                                            Map<String, String> areas = (Map<String, String>) files.get(playground.get("areas"));
                                            if (beacons != null) {
                                                // Only keys containing ':' count as MACs. They are
                                                // upper-cased, mapped to this playground and dropped
                                                // from the never-checked list; the MACs still left
                                                // over are cached as belonging nowhere.
                                                for (String mac : beacons.keySet()) {
                                                    if (!mac.contains(":")) continue;
                                                    mac = mac.toUpperCase(Locale.ENGLISH);
                                                    knownMac.put(mac, playgroundID);
                                                    realUnknownMac.remove(mac);
                                                }
                                            }
                                            for (String mac : realUnknownMac) {
                                                knownMac.put(mac, "");
                                            }

                                            // If ParseMap throws, for example on unknown units,
                                            // the catch below skips the rest, so beacons and areas
                                            // stay null, although knownMac was already updated.
                                            lastMap = ParseMap(areas, files);
                                            lastBeacons = beacons;
                                            lastAreas = ParseAreas(areas, files);

                                            if (lastBeacons != null) {
                                                try {
                                                    callback.onNewBeacons(lastBeacons);
                                                } catch (Exception ex) {
                                                }
                                            }
                                            if (lastMap != null) {
                                                try {
                                                    callback.onNewMap(lastMap.getMap(), lastMap.getLatitude(), lastMap.getLongitude(), lastMap.getScale());
                                                } catch (Exception ex) {
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            ProcessDone(callback, false);
                        }
                    });
                }
            }
        }
        catch ( Exception ex1 ) {
            ProcessDone(callback,false);
        }
    }

    /**
     * Being at a tap stone with a venue other than the active one is first handled as leaving the
     * old venue. The new venue is entered on a later call, after the leave delay.
     */
    private void setTapStone(boolean withTapStone, double lat, double lon, final String tapStoneVenueID, final ResultNotify onDone) {
        if ( withTapStone && lastTapStone!=null && !lastTapStone.equals(tapStoneVenueID) ) {
            withTapStone=false;
        }
        if ( withTapStone ) {
            lastTapStoneLeaveTime=null;
            if (lastTapStone == null || !lastTapStone.equals(tapStoneVenueID)) {
                lastTapStone = tapStoneVenueID;
                onDone.onDone(lastTapStone);
                return;
            }
            // tap stone venue already active
            return;
        }
        // Absent from any venue: the first call sets a deadline 3 s ahead, and the first later
        // call past it reports the leave. Example: absent at 0 s sets the deadline to 3000 ms; a
        // call at 2 s does nothing; a call at 4 s clears the venue and reports null. Being in the
        // venue again cancels the deadline.
        if ( lastTapStone==null ) {
            // tap stone venue already left
            return;
        }
        long now=System.currentTimeMillis();
        if ( lastTapStoneLeaveTime==null ) {
            lastTapStoneLeaveTime=now+tapStoneLeaveDelay*1000;
            return;
        }
        if ( lastTapStoneLeaveTime<now ) {
            // leave current tap stone venue
            lastTapStone = null;
            lastTapStoneLeaveTime=null;
            onDone.onDone(null);
        }
    }

    /**
     * Reports null when the map, its bitmap or the areas are missing, or when the pixel is too
     * dark or too grey for getHue.
     */
    private void FindArea(double lat, double lon, ArrayList<double[]> visibleBeacons, final ResultNotify onDone) {
        String area=null;
        try {
            if (lastMap == null) throw new Exception();
            if (lastMap.getMap() == null) throw new Exception();
            if (lastAreas == null) throw new Exception();

            // The map offset is the bitmap's bottom-left corner, and y is flipped because latitude
            // grows upward. Example: scale 1e-5, with the fix 0.0005 east and 0.001 north of the
            // offset on a 400-pixel-high map, gives x = 50 and y = 400 - 100 = 300. Points outside
            // the map are clamped to its edge.
            int x = (int) Math.round((lon - lastMap.getLongitude()) / lastMap.getScale());
            int y = lastMap.getMap().getHeight() - (int) Math.round((lat - lastMap.getLatitude()) / lastMap.getScale());
            if (x < 0) x = 0;
            if (y < 0) y = 0;
            if (x >= lastMap.getMap().getWidth()) x = lastMap.getMap().getWidth() - 1;
            if (y >= lastMap.getMap().getHeight()) y = lastMap.getMap().getHeight() - 1;
            int coord_color = getHue(lastMap.getMap().getPixel(x, y));

            int minDif = Integer.MAX_VALUE;
            for (Integer hue : lastAreas.keySet()) {
                // Hue distance wraps around the colour circle: hues 350 and 10 give 340, which
                // becomes 20.
                int dif = Math.abs(hue.intValue() - coord_color);
                if (dif > 360) throw new Exception("Color error");
                if (dif > 180) dif = 360 - dif;
                if (dif < minDif) {
                    minDif = dif;
                    area = lastAreas.get(hue);
                }
            }
        }
        catch ( Exception ex ) {
        }
        onDone.onDone(area);
    }


    /**
     * Joins the MACs with '|', e.g. [A, B] gives "A|B". A server failure yields null, which
     * setPlayground handles like an unknown id.
     */
    private void RetrievePlaygroundID(ArrayList<String> realUnknownMac, final ResultNotify onDone) {
        StringBuilder p=new StringBuilder();
        for (String beacon:realUnknownMac) {
            p.append(beacon+"|");
        }
        if ( p.length()>0 ) {
            p.deleteCharAt(p.length() - 1);
        }
        LoyaltyServer.CheckBeacons(p.toString(), new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<String>() {
            @Override
            public void onTaskCompleteSuccess(String param) {
                onDone.onDone(param);
            }
            @Override
            public void onTaskFailed(Exception e) {
                onDone.onDone(null);
            }
        });
    }


    /**
     * FileSetLoader drives the exchange: it asks downloadFileSet to fetch a version from the
     * server and reports through done or error. onDone receives the map of file names to parsed
     * contents, or null on any failure.
     */
    private void RetrievePlaygroundData(String playgroundID, final ResultNotify onDone) {
        FileSetLoader.loadFileSet(LoyaltyServerModel.LoyaltyFileSet.typePlayground, playgroundID, new FileSetLoader.DownloadListener() {
            @Override
            public void error(Exception ex) {
                onDone.onDone(null);
            }

            @Override
            public void downloadFileSet(String typeFileSet, String nameFileSet, String versionFileSet, final FileSetLoader.DownloadListenerDone listener) {
                LoyaltyServer.GetFilesData(typeFileSet, nameFileSet, versionFileSet, new AbstractProgressableAsyncTask.OnAsyncTaskCompleteListener<LoyaltyServerModel.LoyaltyFileSet>() {
                    @Override
                    public void onTaskCompleteSuccess(LoyaltyServerModel.LoyaltyFileSet param) {
                        listener.done(param.getData());
                    }
                    @Override
                    public void onTaskFailed(Exception ex) {
                        // The server's not-modified error is passed to the loader as
                        // FileSetLoader's own not-modified exception.
                        if ( ex instanceof LoyaltyServer.NotModifiedError )
                            ex=new FileSetLoader.NotModifiedException();
                        listener.error(ex);
                    }
                });
            }

            @Override
            public void done(Map<String, Object> param) {
                try {
                    if ( param==null ) throw new Exception("Missing data");
                    onDone.onDone(param);
                }
                catch ( Exception ex ) {
                    this.error(ex);
                }
            }
        });
    }



    /**
     * Reads the floor-plan settings from the areas file: map is the bitmap's file name, map_offset
     * is "lat,lon", plus map_rotation, map_units and map_ppu. An offset without exactly two parts
     * stays at 0,0.
     */
    private Floorplan ParseMap(Map<String,String> areas,Map<String,Object> files) throws Exception {
        if ( areas==null) return(null);

        String mapName=areas.get("map");

        double latitude=0;
        double longitude=0;
        String offset=areas.get("map_offset");
        if ( offset!=null ) {
            String[] parts=offset.split(",");
            if ( parts.length==2) {
                latitude=Double.parseDouble(parts[0]);
                longitude=Double.parseDouble(parts[1]);
            }
        }
        String rotationValue=areas.get("map_rotation");
        Double rotation=(rotationValue!=null) ? Double.valueOf(rotationValue) : null;
        if ( rotation==null ) rotation=0.0;
        double scale=1;
        String units=areas.get("map_units");
        // Units starting with "f" use a base of 3.40981e-06 and "g" or no units use 1; anything
        // else throws.
        if ( units!=null ) {
            units = units.toLowerCase(Locale.ENGLISH);
            if (units.startsWith("f"))
                scale = 3.40981e-06;
            else if (units.startsWith("g"))
                scale = 1;
            else
                throw new Exception("Invalid beacon coordinates units");
        }
        String ppuValue=areas.get("map_ppu");
        Double mapUnitsPerMeter=(ppuValue!=null) ? Double.valueOf(ppuValue) : null;
        // The resulting scale is per bitmap pixel. Example: units "g" with no map_ppu gives
        // 1/290000, about 3.45e-6; units "f" with no map_ppu keeps 3.40981e-06.
        if ( mapUnitsPerMeter==null ) {
            mapUnitsPerMeter=(scale==1) ? 290000.0 : 1.0;
        }
        scale=scale/mapUnitsPerMeter;

        // The bitmap is null if the named file is not in the set, which makes FindArea report no
        // area.
        Bitmap map=(Bitmap)files.get(mapName);

        Floorplan result=new Floorplan(map,latitude,longitude,rotation,scale);

        // Removes the numeric settings from the shared areas map before ParseAreas reads it.
        areas.remove("map_offset");
        areas.remove("map_rotation");
        areas.remove("map_units");
        areas.remove("map_ppu");

        return(result);
    }

    /**
     * Each key is either "r,g,b" in decimal or a string accepted by Color.parseColor, such as
     * "#FF0000", and its value is the area name. Example: "255,0,0" gives hue 0. Keys that do not
     * parse or that getHue rejects are skipped. Colours with the same integer hue share one entry,
     * and the last key read wins.
     */
    private Map<Integer,String> ParseAreas(Map<String,String> areas,Map<String,Object> files) throws Exception {
        Map<Integer,String> result=new HashMap<Integer,String>();
        if ( areas==null) return(result);
        try {
            for (String desc : areas.keySet()) {
                int color = 0;
                try {
                    if (desc.contains(",")) {
                        String[] parts = desc.split(",");
                        if (parts.length != 3) throw new Exception();
                        color = Color.rgb(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
                    } else {
                        color = Color.parseColor(desc);
                    }
                    int hue=getHue(color);
                    result.put(hue,areas.get(desc));
                }
                catch ( Exception ex ) {
                }
            }
        }
        catch ( Exception ex ) {
            result=null;
        }
        return(result);
    }


    /**
     * Rejects colours whose three channels are all below 64, and colours whose channels all lie
     * within 32 of each other, because their hue cannot be told apart reliably. Otherwise returns
     * the truncated HSV hue, 0 to 359. Example: (255,128,0) gives 30; (200,180,190) is rejected as
     * too grey.
     */
    int getHue(int color) throws Exception {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        if ((red < 64) && (green < 64) && (blue < 64))
            throw new Exception("Color is too dark");

        int bigDif = 32;
        if ((Math.abs(red - green) < bigDif) && (Math.abs(green - blue) < bigDif) && (Math.abs(blue - red) < bigDif))
            throw new Exception("Color has low saturation");

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return((int)hsv[0]);
    }



    /**
     * Resends the cached playground state to a callback. The tap stone is always reported, as null
     * when no venue is active.
     */
    @Override
    public void Broadcast(LocationService.LocationCallback callback) {
        if ( lastPlayground==null ) return;
        if ( lastBeacons!=null ) {
            try {
                callback.onNewBeacons(lastBeacons);
            } catch (Exception ex1) {
            }
        }
        if ( lastMap!=null ) {
            try {
                callback.onNewMap(lastMap.map, lastMap.latitude, lastMap.longitude, lastMap.scale);
            } catch (Exception ex) {
            }
        }
        if ( lastArea!=null ) {
            try {
                callback.onNewArea(lastArea);
            } catch (Exception ex1) {
            }
        }
        try {
            if ( lastTapStone!=null ) {
                callback.onNewTapStone(lastPlayground+":"+lastTapStone);
            }
            else {
                callback.onNewTapStone(null);
            }
        } catch (Exception ex1) {
        }
    }


    /**
     * Holds a parsed floor plan. Its fields are set only in the constructor, and Broadcast reads
     * them directly instead of through the getters.
     */
    public class Floorplan {

        private Bitmap map;
        private double latitude;
        private double longitude;
        private double rotation;
        private double scale;

        public Floorplan(Bitmap map, double latitude, double longitude, double rotation,
                         double scale) {
            this.map = map;
            this.latitude = latitude;
            this.longitude = longitude;
            this.rotation = rotation;
            this.scale = scale;
        }

        public synchronized Bitmap getMap() {
            return map;
        }

        public synchronized double getLatitude() {
            return latitude;
        }

        public synchronized double getLongitude() {
            return longitude;
        }

        public synchronized double getRotation() {
            return rotation;
        }

        public synchronized double getScale() {
            return scale;
        }

    }
}
