// Stand-in for the Baidu Map SDK's Projection: screen pixels <-> LatLng by Web-Mercator
// (a world of 256 x 2^zoom pixels), the map's centre at the middle of the MapView.
package com.baidu.mapapi.map;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Projection {
    private static final double EARTH_RADIUS = 6378137;
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    LatLng fromScreen(float x, float y) {
        double world = world();
        LatLng c = map.status.target;
        return latLng(x(c.longitude) + (x - map.view.getWidth() / 2.0) / world,
                y(c.latitude) + (y - map.view.getHeight() / 2.0) / world);
    }

    PointF toScreen(LatLng latLng) {
        double world = world();
        LatLng c = map.status.target;
        return new PointF((float) ((x(latLng.longitude) - x(c.longitude)) * world + map.view.getWidth() / 2.0),
                (float) ((y(latLng.latitude) - y(c.latitude)) * world + map.view.getHeight() / 2.0));
    }

    /** Pixels covered by a length in metres at a latitude. */
    float pixels(double metres, double latitude) {
        return (float) (metres * world() / (2 * Math.PI * EARTH_RADIUS * Math.cos(Math.toRadians(latitude))));
    }

    Path path(List<LatLng> points) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = toScreen(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        return path;
    }

    private double world() {
        return 256 * Math.pow(2, map.status.zoom);
    }

    /** Mercator x of a longitude, 0..1 west to east. */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Mercator y of a latitude, 0..1 north to south. */
    static double y(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
