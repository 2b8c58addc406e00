/*
 * Holds one raw radio observation: a MAC address upper-cased so it matches definition keys, a
 * signal level, a frequency and a name, all set only in the constructor.
 */
package com.evdadex.location.discovery;

import java.util.Locale;

class BeaconPub
{
    private String _macAddress = "";
    private int level;
    private int frequency;
    private String ssid;

    public BeaconPub(String macAddress, int level, int frequency, String ssid)
    {
        _macAddress = macAddress.toUpperCase(Locale.ENGLISH);
        this.level = level;
        this.frequency = frequency;
        this.ssid = ssid;
    }

    public String getMacAddress() {
        return _macAddress;
    }
    public int getFrequency() {return frequency; }
    public int getLevel() {return level; }
    public String getSsid() { return ssid; }
}
