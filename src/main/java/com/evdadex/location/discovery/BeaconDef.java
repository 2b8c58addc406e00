/*
 * Describes one known radio beacon: its type, id, upper-cased MAC address, position, height and
 * calibrated signal strength at one metre. A definition is built either from explicit values or by
 * parsing a comma-separated record whose position is an offset from a base point. The calibration
 * feeds a log-distance path-loss model that turns an observed level into metres. The same model
 * gives the cached signal levels for entering and leaving the immediate zone.
 */
package com.evdadex.location.discovery;

import com.evdadex.location.model.GeoPoint;

import java.util.Locale;

class BeaconDef
{
    public static String BeaconTypeWiFi = "WiFi";
    public static String BeaconTypeBT2 = "BT2";
    public static String BeaconTypeBT4 = "BT4";
    /**
     * Shared by every definition; the distance formula divides by 10 times this value, so each 27
     * dB drop in signal means ten times the distance.
     */
    public static double pathLossExponent = 2.7d;

    private String _macAddress = "";
    private String _id;
    private String _type;
    private double _longitude = Double.NaN;
    private double _latitude = Double.NaN;
    private double _height = 0.0d;
    private double _signalAtOneMeter = BeaconDef.defaultWiFiSignalAtOneMeter;

    private String _data = null;

    /**
     * Double.MIN_VALUE marks a threshold not yet computed; each is filled on first use and after
     * that no longer follows changes to pathLossExponent.
     */
    private double _immediateEnterLevelPrecalc = Double.MIN_VALUE;
    private double _immediateLeaveLevelPrecalc = Double.MIN_VALUE;

    /**
     * Fallback calibrations in dBm, picked by exact type match when no explicit value is given.
     */
    private static double defaultWiFiSignalAtOneMeter =-19;
    private static double defaultBT2SignalAtOneMeter =-55;
    private static double defaultBT4SignalAtOneMeter =-55;

    /**
     * A NaN height keeps 0, and a NaN signalAtOneMeter selects the default for the type.
     */
    public BeaconDef(String type, String id, String macAddress, double latitude, double longitude, double height, double signalAtOneMeter)
    {
        _id = id;
        _type = type;
        _macAddress = macAddress.toUpperCase(Locale.ENGLISH);
        _latitude = latitude;
        _longitude = longitude;
        if (!Double.isNaN(height))
            _height = height;
        if (!Double.isNaN(signalAtOneMeter)) {
            _signalAtOneMeter = signalAtOneMeter;
            // Calibration is kept negative, so an input of 59 is stored as -59.
            if (signalAtOneMeter>0)_signalAtOneMeter = -signalAtOneMeter;
        } else if (_type.equals(BeaconTypeWiFi)) {
            _signalAtOneMeter = defaultWiFiSignalAtOneMeter;
        } else if (_type.equals(BeaconTypeBT2)) {
            _signalAtOneMeter = defaultBT2SignalAtOneMeter;
        } else {
            _signalAtOneMeter = defaultBT4SignalAtOneMeter;
        }
    }

    /**
     * addData holds type,id,x,y and optionally height and signal at one metre; x and y are offsets
     * scaled by ratio and added to the base longitude and latitude. Fewer than four fields, or a
     * field that is not a number, throws.
     */
    public BeaconDef(String macAddress, String addData, double baseLatitude, double baseLongitude, double ratio) {
        // Drops everything from the first '/' onward, so "AA:BB/2" is keyed as "AA:BB"; a '/' at
        // index 0 is left in place.
        if (macAddress.indexOf('/')>0)macAddress = macAddress.substring(0,macAddress.indexOf('/'));
        _macAddress = (macAddress).toUpperCase(Locale.ENGLISH);
        String[] aaddData = addData.split(",");
        _type = aaddData[0];
        _id = aaddData[1];
        _longitude = Double.parseDouble(aaddData[2]);
        // Example: y of 120 with ratio 0.00001 and base latitude 50.0 gives 50.0012.
        _latitude = Double.parseDouble(aaddData[3])*ratio+baseLatitude;
        // Longitude was first read raw from the third field and is only scaled and shifted here.
        _longitude = _longitude*ratio+baseLongitude;
        if (aaddData.length>4)
            _height = Double.parseDouble(aaddData[4]);
        if (aaddData.length>5) {
            double val = Double.parseDouble(aaddData[5]);
            _signalAtOneMeter = val;
            if (val>0)_signalAtOneMeter = -val;
        } else  if (_type.equals(BeaconTypeWiFi)) {
            _signalAtOneMeter = defaultWiFiSignalAtOneMeter;
        } else if (_type.equals(BeaconTypeBT2)) {
            _signalAtOneMeter = defaultBT2SignalAtOneMeter;
        } else {
            _signalAtOneMeter = defaultBT4SignalAtOneMeter;
        }
    }

    public String getType() { return _type; }
    public String getId() { return _id; }
    public String getMacAddress() { return _macAddress; }
    public double getLongitude() { return _longitude; }
    public double getLatitude() { return _latitude; }
    public double getHeight() { return _height; }
    public double getSignalAtOneMeter() { return _signalAtOneMeter; }

    public String getData() { return _data; }
    public void setData(String data) { _data = data; }

    public GeoPoint<Integer>  getGeoPointInt() {
        // Coordinates become microdegrees truncated toward zero, e.g. 12.5 becomes 12500000.
        return new GeoPoint<Integer>((int)(_latitude*1000000),(int)(_longitude*1000000));
    }

    /**
     * With calibration -19 and level -46 the exponent is (−19+46)/27 = 1, giving 10 m; a level
     * equal to the calibration gives exactly 1 m.
     */
    public double getDistance(double strength){

        double distance = Math.pow(10, (getSignalAtOneMeter() - strength) / (10 * pathLossExponent));
        // Signals stronger than the model's 1 cm point are floored at 0.01 m.
        return distance<0.01?0.01:distance;
    }


    /**
     * Level at which getDistance returns 0.7 m, about 4.18 dB above calibration; a calibration of
     * -55 gives about -50.82.
     */
    public double getImmediateEnterLevel(){
        if (_immediateEnterLevelPrecalc==Double.MIN_VALUE)
            _immediateEnterLevelPrecalc = getSignalAtOneMeter() - (10d * pathLossExponent * Math.log10(0.7));
        return _immediateEnterLevelPrecalc;
    }
    /**
     * log10(1) is 0, so this is the calibration itself, the level at 1 m, which sits below the
     * enter level.
     */
    public double getImmediateLeaveLevel(){
        if (_immediateLeaveLevelPrecalc==Double.MIN_VALUE)
            _immediateLeaveLevelPrecalc = getSignalAtOneMeter() - (10d * pathLossExponent * Math.log10(1));
        return _immediateLeaveLevelPrecalc;
    }

}
