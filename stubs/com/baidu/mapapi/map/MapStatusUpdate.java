// Stand-in for the Baidu Map SDK's MapStatusUpdate: a new centre and/or zoom, or bounds to fit
// into the view (or a given width x height); before layout bounds only set the centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private static final float MIN_ZOOM = 3, MAX_ZOOM = 21;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width, height;

    MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }

    MapStatus applyTo(MapStatus current, int viewWidth, int viewHeight) {
        LatLng t = target != null ? target : current.target;
        float z = Float.isNaN(zoom) ? current.zoom : zoom;
        if (bounds != null) {
            double x1 = Projection.x(bounds.southwest.longitude), x2 = Projection.x(bounds.northeast.longitude);
            double y1 = Projection.y(bounds.northeast.latitude), y2 = Projection.y(bounds.southwest.latitude);
            t = Projection.latLng((x1 + x2) / 2, (y1 + y2) / 2);
            int w = width > 0 ? width : viewWidth, h = height > 0 ? height : viewHeight;
            if (w > 0 && h > 0) {
                z = (float) (Math.log(Math.min(w / (256 * (x2 - x1)), h / (256 * (y2 - y1)))) / Math.log(2));
            }
        }
        return new MapStatus(t, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z)));
    }
}
