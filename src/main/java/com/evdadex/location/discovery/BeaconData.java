/*
 * Joins a configured beacon definition with one observed reading. Position and calibration come
 * from the definition and the signal level from the reading. Distance is the definition's
 * path-loss model applied to that level.
 */
package com.evdadex.location.discovery;

class BeaconData{
    BeaconDef def;
    BeaconPub pub;

    public BeaconData(BeaconDef def, BeaconPub pub){
        this.def = def;
        this.pub = pub;
    }

    public BeaconDef DefData(){return def;}
    public BeaconPub PubData(){return pub;}

    public int getLevel() { return pub.getLevel(); }
    public double getLongitude() { return def.getLongitude(); }
    public double getLatitude() { return def.getLatitude(); }
    public double getSignalAtOneMeter() { return def.getSignalAtOneMeter(); }

    public double getDistance() {
        return def.getDistance(getLevel());
    }
    /**
     * When exactId names this beacon the lower leave level applies, so staying immediate needs
     * less signal than becoming immediate; a level of 0 counts as no reading.
     */
    public boolean isImmediate(String exactId) {
        double currentLevel = getLevel();
        if (currentLevel == 0) return false;
        return (currentLevel>(exactId!=null && exactId.equals(def.getId()) && exactId!=null?
                def.getImmediateLeaveLevel():def.getImmediateEnterLevel()));
    }

}
