/*
 * Blends three beacon positions into one location, weighting each by the inverse of its distance
 * and normalizing the weights to sum to 1. Distances 1, 2 and 4 give weights 4/7, 2/7 and 1/7.
 * Accuracy is always reported as 1.
 */
package com.evdadex.location.discovery;

import com.evdadex.location.model.GeoLocation;

class Wrilateration
{


    public static GeoLocation getLocation(BeaconData dat1, BeaconData dat2, BeaconData dat3)
    {
        double f1 = 1.0/dat1.getDistance();
        double f2 = 1.0/dat2.getDistance();
        double f3 = 1.0/dat3.getDistance();

        double sum = f1 + f2 + f3;
        sum = Math.abs(sum);

        if (sum!=0)
        {
            f1 = f1/sum;
            f2 = f2/sum;
            f3 = f3/sum;
        }
        else
        {
            f1 = 1.0/3.0;
            f2 = 1.0/3.0;
            f3 = 1.0/3.0;
        }

        double lat = dat1.getLatitude()*f1 + dat2.getLatitude()*f2 + dat3.getLatitude()*f3;
        double lon = dat1.getLongitude()*f1 + dat2.getLongitude()*f2 + dat3.getLongitude()*f3;


        return new GeoLocation(GeoLocation.Type.calculated, lat, lon, 1, "Wrilateration");
    }
}
