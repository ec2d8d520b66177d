// Stand-in for the Baidu Map SDK's UiSettings: which gestures the MapView follows.
package com.baidu.mapapi.map;

public final class UiSettings {
    boolean scrollGestures = true;

    public void setRotateGesturesEnabled(boolean enabled) {
        // the stand-in map has no rotation gesture: it always faces north
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }
}
