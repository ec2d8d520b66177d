// Stand-in for the Baidu Map SDK's DistanceUtil: great-circle distance (haversine) on a spherical earth.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class DistanceUtil {
    private static final double EARTH_RADIUS = 6371008.8; // mean radius, metres

    public static double getDistance(LatLng a, LatLng b) {
        double p1 = Math.toRadians(a.latitude), p2 = Math.toRadians(b.latitude);
        double dLat = Math.sin((p2 - p1) / 2), dLng = Math.sin(Math.toRadians(b.longitude - a.longitude) / 2);
        double h = dLat * dLat + Math.cos(p1) * Math.cos(p2) * dLng * dLng;
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
