// Stand-in for the Baidu Map SDK's BaiduMap: the state of a MapView (centre and zoom, overlays,
// location dot, gestures) and its listeners. Status changes apply at once (animations included),
// tell the status listener, redraw, then post the render callback.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public static final int MAP_TYPE_SATELLITE = 2;
    private static final int REASON_GESTURE = 1, REASON_DEVELOPER_ANIMATION = 3;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapRenderCallback {
        void onMapRenderFinished();
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);

        void onMapPoiClick(MapPoi mapPoi);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    final MapView view;
    final List<Overlay> overlays = new ArrayList<>();
    MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12); // the SDK's first view: Beijing
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mapType = 1;
    private boolean myLocationEnabled;
    private MyLocationData myLocationData;
    private OnMapLoadedCallback loadedCallback;
    private OnMapRenderCallback renderCallback;
    private OnMapTouchListener touchListener;
    private OnMapClickListener clickListener;
    private OnMapStatusChangeListener statusListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    /**
     * Only the background colour follows the map type here: dark green for MAP_TYPE_SATELLITE and
     * a light tint for any other. The Baidu SDK shows satellite imagery or street tiles instead.
     */
    public void setMapType(int mapType) {
        this.mapType = mapType;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setMapStatus(MapStatusUpdate update) {
        change(update.applyTo(status, view.getWidth(), view.getHeight()), REASON_DEVELOPER_ANIMATION, true, true);
    }

    /**
     * durationMs is ignored and the status jumps at once, whereas the Baidu SDK moves the map over
     * that many milliseconds.
     */
    public void animateMapStatus(MapStatusUpdate update, int durationMs) {
        setMapStatus(update);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        myLocationData = data;
        view.invalidate();
    }

    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.create();
        overlay.map = this;
        overlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
    }

    public void setOnMapRenderCallbadk(OnMapRenderCallback callback) {
        renderCallback = callback;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    void loaded() {
        if (loadedCallback != null) {
            loadedCallback.onMapLoaded();
        }
    }

    void touched(MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
    }

    void clicked(Point point) {
        if (clickListener != null) {
            clickListener.onMapClick(projection.fromScreenLocation(point));
        }
    }

    /** Moves the centre by (dx, dy) pixels. */
    void pan(float dx, float dy, boolean start) {
        LatLng target = projection.fromScreen(view.getWidth() / 2f + dx, view.getHeight() / 2f + dy);
        change(new MapStatus(target, status.zoom), REASON_GESTURE, start, false);
    }

    void panned() {
        change(status, REASON_GESTURE, false, true);
    }

    private void change(MapStatus next, int reason, boolean start, boolean finish) {
        OnMapStatusChangeListener listener = statusListener;
        if (start && listener != null) {
            listener.onMapStatusChangeStart(status);
            listener.onMapStatusChangeStart(status, reason);
        }
        status = next;
        if (listener != null) {
            listener.onMapStatusChange(next);
            if (finish) {
                listener.onMapStatusChangeFinish(next);
            }
        }
        view.invalidate();
        view.post(() -> {
            if (renderCallback != null) {
                renderCallback.onMapRenderFinished();
            }
        });
    }

    void draw(Canvas canvas) {
        canvas.drawColor(mapType == MAP_TYPE_SATELLITE ? 0xff2f3d2b : 0xfff2efe9);
        List<Overlay> sorted = new ArrayList<>(overlays);
        sorted.sort((a, b) -> Integer.compare(a.zIndex, b.zIndex));
        for (Overlay overlay : sorted) {
            overlay.draw(canvas, projection, paint);
        }
        MyLocationData d = myLocationData;
        if (myLocationEnabled && d != null) {
            PointF p = projection.toScreen(new LatLng(d.latitude, d.longitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x402f7cf6);
            canvas.drawCircle(p.x, p.y, projection.pixels(d.accuracy, d.latitude), paint);
            paint.setColor(0xff2f7cf6);
            canvas.drawCircle(p.x, p.y, 10, paint);
            paint.setStrokeWidth(4);
            double a = Math.toRadians(d.direction);
            canvas.drawLine(p.x, p.y, p.x + (float) (24 * Math.sin(a)), p.y - (float) (24 * Math.cos(a)), paint);
        }
    }
}
