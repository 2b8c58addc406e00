/*
 * Estimates a position from up to four beacon readings and scores it against recent fixes.
 * getLocation puts the first beacon at the origin of a local meter grid. FixDistances then
 * rescales and caps the measured distances, CalcPosition takes an inverse-distance weighted
 * centroid, and the result goes back to degrees and on to getAccuracy. getAccuracy changes the
 * caller's history list: it may clear rejection flags, inserts the new fix at index 0 (newest
 * first) and trims the list to historyLen. Every conversion uses the same meters-per-degree
 * constant, so changing it in one place would skew the others.
 */
package com.evdadex.location.discovery;

import com.evdadex.location.model.GeoLocation;
import com.evdadex.location.model.GeoPoint;

import java.util.ArrayList;
import java.util.Iterator;

class RelTrilateration
{
    /**
     * Distance in meters at which getAcceptance reaches 0. A fix farther than this from its
     * reference scores negative and counts as rejected.
     */
    static double MaxJumpDistance = 2.0;
    /**
     * Upper bound on the history list. getAccuracy drops the oldest entry once an insert exceeds
     * it.
     */
    static int historyLen = 10;

    public static GeoLocation getLocation(ArrayList<BeaconData> beaconList, ArrayList<HistoryLocation> historyList)
    {
        // Only the first four readings are used, so the caller's list order decides which beacons
        // count. Fewer than three readings give no fix.
        int count = Math.min(beaconList.size(),4);
        if (count<3)
            return null;

        BeaconData basePoint = beaconList.get(0);
        // Meters per degree of longitude at the base beacon's latitude. At the equator this is
        // about 111195, at 60 degrees about half that.
        double factor = 111194.90000000001 * Math.cos(basePoint.getLatitude() * Math.PI / 180);
        BasePointInfo[] points = new BasePointInfo[count];
        BasePointInfo p = new BasePointInfo(0,0,basePoint.getDistance());
        double maxLat = p.latitude;
        double maxLon = p.longitude;
        double minLat = p.latitude;
        double minLon = p.longitude;

        points[0] = p;
        for (int i=1; i<count; i++) {
            BeaconData bdat = beaconList.get(i);

            // Offsets in meters north and east of the base beacon, a flat-earth approximation that
            // holds over short spans.
            double lat = (bdat.getLatitude() - basePoint.getLatitude()) * 111194.90000000001;
            double lon = (bdat.getLongitude() - basePoint.getLongitude()) * factor;
            double dist = bdat.getDistance();

            p = new BasePointInfo(lat,lon, dist);

            if (maxLon<p.longitude) maxLon = p.longitude;
            if (maxLat<p.latitude) maxLat = p.latitude;
            if (minLon>p.longitude) minLon = p.longitude;
            if (minLat>p.latitude) minLat = p.latitude;

            points[i] = p;
        }

        FixDistances(points);

        GeoPoint<Double> pos = CalcPosition(points);

        if (pos == null)
            return null;

        // Convert the local meter offset back to degrees, using the same two factors as above. The
        // history is kept in degrees, so it does not depend on which beacon is the strongest.
        GeoPoint<Double> degrees = new GeoPoint<Double>(basePoint.getLatitude() + pos.latitude / 111194.90000000001, basePoint.getLongitude() + pos.longitude / factor);
        double accuracy = getAccuracy(degrees,historyList);

        // A negative accuracy means the fix disagreed with history. The fix is still returned, but
        // marked invalid.
        GeoLocation.Type type = accuracy>=0 ? GeoLocation.Type.calculated : GeoLocation.Type.invalid;
        return new GeoLocation(type, degrees.latitude, degrees.longitude, accuracy, "RelTrilateration");
    }

    /**
     * Weighted centroid with weight 1/distance, so nearer beacons pull harder. For example, points
     * at 0 m and 10 m with distances 1 and 4 get weights 1 and 0.25, giving (0 + 2.5) / 1.25 = 2
     * m.
     */
    public static GeoPoint<Double> CalcPosition(BasePointInfo[] points)
    {
        double overall = 0.0;
        double x = 0.0;
        double y = 0.0;

        for (int i=0; i<points.length; i++){
            BasePointInfo pi = points[i];
            double factor = 1.0 / pi.distance;

            x += pi.latitude * factor;
            y += pi.longitude * factor;
            overall += factor;
        }

        // divide by overall weight
        if (overall!=0){
            x = x / overall;
            y = y / overall;
        }
        else
            return null;

        return new GeoPoint<Double>(x, y);
    }

    /**
     * Scores a fix given in degrees against the history, then stores it. It first averages up to
     * five unrejected entries and retries with fewer until the fix lies within MaxJumpDistance; if
     * that fails, it tries pair midpoints and the newest entry. The score is clamped to [-100, 1];
     * for example, a fix 1 m from the reference scores 0.5. With an empty history nothing is
     * compared and the result is -100, so the first fix is stored but reported invalid.
     */
    public static double getAccuracy(GeoPoint<Double> location, ArrayList<HistoryLocation> historyList)
    {
        double maxAcceptance = -100.0;
        HistoryLocation newLocation = new HistoryLocation(location.latitude, location.longitude, historyList.size()!=0);

        int cnt;
        // the next pass averages one entry fewer than were found in this pass
        for (int nextBest = 5; nextBest>0; nextBest = cnt - 1)
        {
            if (!newLocation.rejected)
                break;

            double lat = 0.0;
            double lon = 0.0;
            cnt = 0;

            // Entries are taken newest first and rejected ones are skipped, so cnt can fall short
            // of nextBest when few good entries remain.
            for (int i=0; i<historyList.size() && cnt<nextBest; i++) {
                if (!newLocation.rejected)
                    break;
                if (!historyList.get(i).rejected) {
                    cnt++;
                    lat += historyList.get(i).latitude;
                    lon += historyList.get(i).longitude;
                }
            }

            if (cnt>0){
                lat = lat / (double)cnt;
                lon = lon / (double)cnt;
                double acceptance = getAcceptance(location.latitude, location.longitude,lat,lon);
                newLocation.rejected = (acceptance < 0);
                // Holds the latest pass's score rather than the best one, because a later pass
                // runs only after a rejection.
                maxAcceptance = acceptance;
            }
        }

        // The fix can only be rejected when history was non-empty, so get(0) is in range.
        // Midpoints of pairs (0,1), (0,2) and (1,2) are tried. The first one close enough revives
        // both entries, so a genuine move is accepted after repeated rejections. If none is, the
        // newest entry alone is tried last.
        if (newLocation.rejected && historyList.get(0).rejected && historyList.size()>1){

            double medLat = (historyList.get(0).latitude+historyList.get(1).latitude)/2.0;
            double medLon = (historyList.get(0).longitude+historyList.get(1).longitude)/2.0;
            double acceptance = getAcceptance(location.latitude, location.longitude,medLat,medLon);
            maxAcceptance = Math.max(maxAcceptance, acceptance);

            if (acceptance>=0)
            {
                historyList.get(0).rejected = false;
                historyList.get(1).rejected = false;
                newLocation.rejected = false;
            }
            else if (historyList.size()>2){

                medLat = (historyList.get(0).latitude+historyList.get(2).latitude)/2.0;
                medLon = (historyList.get(0).longitude+historyList.get(2).longitude)/2.0;
                acceptance = getAcceptance(location.latitude, location.longitude,medLat,medLon);
                maxAcceptance = Math.max(maxAcceptance, acceptance);

                if (acceptance>=0)
                {
                    historyList.get(0).rejected = false;
                    historyList.get(2).rejected = false;
                    newLocation.rejected = false;
                }
                else {
                    medLat = (historyList.get(1).latitude+historyList.get(2).latitude)/2.0;
                    medLon = (historyList.get(1).longitude+historyList.get(2).longitude)/2.0;
                    acceptance = getAcceptance(location.latitude, location.longitude,medLat,medLon);
                    maxAcceptance = Math.max(maxAcceptance, acceptance);

                    if (acceptance>=0)
                    {
                        historyList.get(1).rejected = false;
                        historyList.get(2).rejected = false;
                        newLocation.rejected = false;
                    }
                }
            }

            if(newLocation.rejected) {
                double medLat1 = historyList.get(0).latitude;
                double medLon1 = historyList.get(0).longitude;
                double acceptance1 = getAcceptance(location.latitude, location.longitude,medLat1,medLon1);
                if (acceptance1>=0) {
                    maxAcceptance = Math.max(maxAcceptance, acceptance1);
                    historyList.get(0).rejected = false;
                    newLocation.rejected = false;
                }
            }
        }


        // An accepted fix is stored halfway toward the newest unrejected entry, which smooths the
        // history. The caller's degrees are left unchanged.
        if (!newLocation.rejected){
            Iterator<HistoryLocation> iterator = historyList.iterator();
            while (iterator.hasNext()) {
                HistoryLocation h = iterator.next();
                if (!h.rejected) {
                    newLocation.latitude = (newLocation.latitude + h.latitude) / 2.0;
                    newLocation.longitude = (newLocation.longitude + h.longitude) / 2.0;
                    break;
                }
            }
        }

        // Rejected fixes are stored too, with their flag set, so the midpoint checks can later
        // revive them.
        historyList.add(0,newLocation);
        if (historyList.size()>historyLen){
            historyList.remove(historyList.size()-1);
        }

        if (newLocation.rejected & maxAcceptance>=0)
            return -100.0;

        if (maxAcceptance < -100.0)
            maxAcceptance = -100.0;
        else if (maxAcceptance > 1.0)
            maxAcceptance = 1.0;

        return maxAcceptance;
    }

    /**
     * Returns 1 at zero distance and 0 at MaxJumpDistance, and goes negative beyond it. For
     * example, 3 m gives 1 - 3/2 = -0.5. The points are in degrees; the distance is in meters.
     */
    static double getAcceptance(double Lat1, double Lon1, double Lat2, double Lon2)
    {
        // Longitude difference is scaled by the cosine of the first point's latitude.
        double distance = Math.sqrt(Math.pow((Lat1-Lat2) * 111194.90000000001, 2.0) + Math.pow((Lon1-Lon2) * 111194.90000000001 * Math.cos(Lat1 * Math.PI / 180),2.0));
        return 1.0 - (distance/MaxJumpDistance);
    }

    /**
     * Rescales and caps the measured distances in place, based on how far apart the beacons are.
     * pointsRange is the smallest distance from any beacon to the beacons' centroid, and
     * maxPointsDist is the widest spacing between two beacons. Each becomes 1 when zero, so the
     * division and cap below stay defined.
     */
    public static void FixDistances(BasePointInfo[] points)
    {
        double avLat = 0.0;
        double avLon = 0.0;

        for (int i=0; i<points.length; i++){
            avLat += points[i].latitude;
            avLon += points[i].longitude;
        }

        avLat = avLat / (double)points.length;
        avLon = avLon / (double)points.length;

        double pointsRange = 9999;

        for (int i=0; i<points.length; i++){
            double r =  Math.sqrt(Math.pow(points[i].latitude-avLat, 2) + Math.pow(points[i].longitude-avLon, 2));
            if (pointsRange>r)
                pointsRange = r;
        }

        double maxPointsDist = 0;

        for (int i=0; i<points.length; i++){
            for (int j=0; j<points.length; j++) {
                if (i != j) {
                    double d = Math.sqrt(Math.pow(points[i].latitude - points[j].latitude, 2) + Math.pow(points[i].longitude - points[j].longitude, 2));
                    if (maxPointsDist < d)
                        maxPointsDist = d;
                }
            }

        }

        if (pointsRange==0)
            pointsRange=1;
        if (maxPointsDist==0)
            maxPointsDist=1;

        double minDist = 9999;
        for (int i=0; i<points.length; i++){
            if (points[i].distance<minDist)
                minDist = points[i].distance;
        }

        // If the nearest reading exceeds pointsRange, every distance is divided so that the
        // smallest equals pointsRange: with pointsRange 5 and minDist 20, fctr is 4 and 20 becomes
        // 5. A uniform scale keeps CalcPosition's weight ratios but changes which distances reach
        // the cap below.
        double fctr = minDist/pointsRange;
        if (fctr>1){
            for (int i=0; i<points.length; i++) {
                points[i].distance = points[i].distance / fctr;
            }
            fctr=1;
        }


        // Caps each distance at (fctr+1) times the widest spacing, which is twice that spacing
        // after rescaling. A 10 m spacing, for example, caps at 20 m, which limits how small a far
        // beacon's weight can get.
        for (int i=0; i<points.length; i++) {
            if (points[i].distance > (fctr+1) * maxPointsDist){
                points[i].distance = (fctr+1) * maxPointsDist;
            }

        }


    }

}
