// Stand-in for the Baidu Map SDK's Overlay: a shape drawn on the map, above those of lower z-index.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Overlay {
    BaiduMap map;
    int zIndex;

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
        changed();
    }

    public void remove() {
        map.overlays.remove(this);
        changed();
    }

    void changed() {
        map.view.invalidate();
    }

    abstract void draw(Canvas canvas, Projection projection, Paint paint);
}
