// Stand-in for the Baidu Map SDK's Polygon overlay: a closed, filled and outlined area.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Polygon extends Overlay {
    List<LatLng> points;
    int fillColor;
    Stroke stroke;

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        changed();
    }

    public void setStroke(Stroke stroke) {
        this.stroke = stroke;
        changed();
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
        changed();
    }

    @Override
    void draw(Canvas canvas, Projection projection, Paint paint) {
        Path path = projection.path(points);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
        if (stroke != null) {
            stroke.apply(paint);
            canvas.drawPath(path, paint);
        }
    }
}
