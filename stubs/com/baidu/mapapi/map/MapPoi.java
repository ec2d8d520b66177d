// Stand-in for the Baidu Map SDK's MapPoi: a labelled place tapped on the map. The stand-in map
// shows no places, so it never delivers one.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapPoi {
    private LatLng position;

    public LatLng getPosition() {
        return position;
    }
}
