// Stand-in for the Baidu Map SDK's MapView: a plain View showing the map of its BaiduMap (a tile-less
// Web-Mercator plane with overlays and the location dot) and turning its own touch events into map
// touches, clicks (DOWN-UP within the touch slop) and pans (drags, when scroll gestures are on).
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean moved, panning, loaded;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BaiduMap getMap() {
        return map;
    }

    // No render thread, tile cache or camera to keep: nothing to resume, pause, free or save.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!loaded && getWidth() > 0 && getHeight() > 0) {
            loaded = true;
            post(map::loaded);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.touched(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = panning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                moved |= Math.hypot(x - downX, y - downY) > touchSlop;
                if (moved && map.getUiSettings().scrollGestures) {
                    map.pan(lastX - x, lastY - y, !panning);
                    panning = true;
                    lastX = x;
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (panning) {
                    map.panned();
                } else if (!moved && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    map.clicked(new Point((int) x, (int) y));
                }
                break;
        }
        return true;
    }
}
