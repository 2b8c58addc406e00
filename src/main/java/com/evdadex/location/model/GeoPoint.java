/*
 * Generic latitude/longitude pair with public fields. The constructor takes latitude first,
 * although longitude is declared first.
 */
package com.evdadex.location.model;

import java.io.Serializable;

public class GeoPoint <R> implements Serializable {
    private static final long serialVersionUID = 2355338142554629993L;

    public R longitude = null;
    public R latitude = null;

    public GeoPoint(R lat, R lon){
        latitude = lat;
        longitude = lon;
    }
}
