/*
 * A latitude/longitude point kept as doubles through GeoPoint, with an extra distance value fixed
 * at construction.
 */
package com.evdadex.location.discovery;

import com.evdadex.location.model.GeoPoint;

class BasePointInfo extends GeoPoint<Double>
{
    private static final long serialVersionUID = 6516673010382400232L;
    double distance;
    public BasePointInfo(double latitude, double longitude, double distance)
    {
        super(latitude,longitude);
        this.distance = distance;
    }

}
