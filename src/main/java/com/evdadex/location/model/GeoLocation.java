/*
 * A position fix with its type, a numeric accuracy and the name of the method that produced it.
 * RelTrilateration sets the type to calculated or invalid depending on the sign of the accuracy.
 */
package com.evdadex.location.model;

import java.io.Serializable;

public class GeoLocation extends GeoPoint<Double> implements Serializable {
    private static final long serialVersionUID = -1272637748053759200L;

    public enum Type{exact,calculated,invalid,unknown};

    public String name;
    public double accuracy;
    public Type type;

    public GeoLocation(Type type, double lat, double lon, double accuracy, String name) {
        super(lat, lon);
        this.accuracy = accuracy;
        this.type = type;
        this.name = name;
    }
}
