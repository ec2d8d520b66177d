// Stand-in for the Baidu Map SDK's PolylineOptions: points, width and colour of a Polyline.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    private List<LatLng> points;
    private int width;
    private int color;

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /**
     * Takes a list of any length, whereas the Baidu SDK throws IllegalArgumentException for fewer
     * than two points.
     */
    public PolylineOptions points(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        return this;
    }

    @Override
    Overlay create() {
        Polyline polyline = new Polyline();
        polyline.points = points;
        polyline.width = width;
        polyline.color = color;
        return polyline;
    }
}
