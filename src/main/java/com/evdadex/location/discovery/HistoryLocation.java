/*
 * A latitude/longitude point kept in the location history, together with a flag recording whether
 * that fix was rejected.
 */
package com.evdadex.location.discovery;

import com.evdadex.location.model.GeoPoint;

class HistoryLocation extends GeoPoint<Double> {
	private static final long serialVersionUID = -1452946046364623122L;
	boolean rejected = false;

	public HistoryLocation(double latitude, double longitude, boolean rejected) {
		super(latitude, longitude);
		this.rejected = rejected;
	}
	

}
