/*
 * A beacon's latitude and longitude plus its integer signal reading, serializable so that lists of
 * them can be passed in a Bundle.
 */
package com.evdadex.location.model;

import java.io.Serializable;

public class GeoBeacon extends GeoPoint<Double> implements Serializable {
    private static final long serialVersionUID = -1272637748053759200L;
    public int signal;

    public GeoBeacon(double lat, double lon, int signal) {
        super(lat, lon);
        this.signal=signal;
    }
}
