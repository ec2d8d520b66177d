/*
 * Robolectric tests of PaintActivity, a map screen where taps add area vertices, a tap near the
 * first vertex closes the area, a vertex can be dragged, and Save returns the points. Helpers send
 * synthetic touches to the MapView and turn screen pixels into LatLng through the map's
 * projection. The main looper is idled after each touch or click so the activity's handlers run
 * before the next step. Saved results go through a Parcel before they are read, as they would on
 * their way back to a caller.
 */
package com.example.gw.print.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.example.gw.print.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaintActivityTest {
    private PaintActivity activity;
    private MapView map;

    /**
     * A null data argument launches with no initial area; otherwise the string is passed as the
     * "data" extra.
     */
    private void launch(String data) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaintActivity.class);
        if (data != null) {
            intent.putExtra("data", data);
        }
        // setup() takes the activity through create, start and resume, so the map view exists and
        // is laid out.
        activity = Robolectric.buildActivity(PaintActivity.class, intent).setup().get();
        map = (MapView) activity.findViewById(R.id.map);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        // The down and event times are both zero and the meta state is empty; the event is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        map.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Float coordinates are truncated to whole pixels before projection, so the test taps and
     * looks up points at integer positions.
     */
    private LatLng at(float x, float y) {
        return map.getMap().getProjection().fromScreenLocation(new Point((int) x, (int) y));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Saves; the result crosses a Parcel as it does on its way to the caller. */
    private List<LatLng> save() {
        click(R.id.save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The Parcel has to be rewound to position 0 after writing, or the read would start at its
        // end.
        Parcel parcel = Parcel.obtain();
        shadowOf(activity).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent result = Intent.CREATOR.createFromParcel(parcel);
        // The extras need LatLng's class loader before the parcelable list can be read back.
        result.setExtrasClassLoader(LatLng.class.getClassLoader());
        return result.getParcelableArrayListExtra("latLngs");
    }

    /**
     * Latitude and longitude must agree within 1e-6 degrees each, and the lists must have the same
     * length.
     */
    private static void assertPoints(List<LatLng> expected, List<LatLng> actual) {
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i).latitude, actual.get(i).latitude, 1e-6);
            assertEquals(expected.get(i).longitude, actual.get(i).longitude, 1e-6);
        }
    }

    /** Taps a triangle and closes it near its first point; returns the three vertices. */
    private List<LatLng> drawTriangle() {
        List<LatLng> points = List.of(at(60, 100), at(260, 140), at(160, 330));
        tap(60, 100);
        tap(260, 140);
        tap(160, 330);
        // This tap is 6 and 4 pixels from the first vertex; it closes the area and is not returned
        // as a vertex.
        tap(66, 104);
        return points;
    }

    private int pixel(int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void tapsDrawAClosedAreaAndSaveReturnsItsPoints() {
        launch(null);
        tap(60, 100);
        tap(260, 140);
        tap(66, 104); // two vertices make no area: the tap near the first point is a third vertex
        // The third tap became a vertex even though it lies near the first one.
        assertEquals(3, activity.latLngs.size());
        // Two pixels off the first vertex on each axis, this tap closes the three-point area.
        tap(62, 98);
        assertPoints(List.of(at(60, 100), at(260, 140), at(66, 104)), save());
    }

    @Test
    public void aVertexOfTheGivenAreaIsDraggedAndReturnedMoved() {
        // the last vertex lies at the centre of the bounds, where the map centres the area
        launch("[{\"lat\":30,\"lng\":120},{\"lat\":30.002,\"lng\":120},{\"lat\":30.002,\"lng\":120.002},"
                + "{\"lat\":30.001,\"lng\":120.001}]");
        float cx = map.getWidth() / 2f, cy = map.getHeight() / 2f;
        // The target is projected before the drag, since projection depends on where the map
        // currently is.
        LatLng moved = at(cx + 40, cy + 30);
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, cx + 40, cy + 30);
        touch(MotionEvent.ACTION_UP, cx + 40, cy + 30);
        // Only the dragged last vertex changes; the other three come back exactly as given.
        assertPoints(List.of(new LatLng(30, 120), new LatLng(30.002, 120), new LatLng(30.002, 120.002), moved), save());
    }

    @Test
    public void withoutDataTheMapCentresOnTheFirstFix() {
        // Granting fine location lets the activity start its location client when there is no
        // data.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch(null);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        for (double lat : new double[]{31.2304, 22.5431}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(121.4737);
            fix.setAccuracy(8);
            // Each fix is stamped with the current elapsed time.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
            // Idling two seconds of virtual time runs delayed work before the next fix.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // the client stops after the first fix: the second one leaves the map where it is
        LatLng centre = at(map.getWidth() / 2f, map.getHeight() / 2f);
        // The centre matches the first fix, not the second.
        assertEquals(31.2304, centre.latitude, 1e-5);
        assertEquals(121.4737, centre.longitude, 1e-5);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void paletteRecoloursResetClearsAndSaveWaitsForAClosedArea() {
        launch(null);
        // Two taps make a line but no area; its midpoint is drawn in red.
        tap(60, 200);
        tap(260, 200);
        assertEquals(Color.RED, pixel(160, 200));
        // Saving with no closed area sets no result and does not finish the activity.
        click(R.id.save);
        assertNull(shadowOf(activity).getResultIntent());
        assertFalse(activity.isFinishing());

        click(R.id.change);
        ((ViewGroup) activity.findViewById(R.id.wrapper_container)).getChildAt(1).performClick();
        idle();
        assertEquals(Color.BLUE, pixel(160, 200));

        click(R.id.reset);
        // After reset the pixel shows no line colour.
        assertEquals(0xff2f3d2b, pixel(160, 200));
        List<LatLng> points = drawTriangle();
        // After the reset a closed triangle saves normally.
        assertPoints(points, save());
    }

    @Test
    public void aDragPansTheMapAndAddsNoPoint() {
        launch(null);
        // The point under the finger is taken before the drag, since dragging moves the map.
        LatLng grabbed = at(100, 100);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 130, 110);
        touch(MotionEvent.ACTION_MOVE, 160, 120);
        touch(MotionEvent.ACTION_UP, 160, 120);
        // After the pan, the point first grabbed lies under the release position.
        assertPoints(List.of(grabbed), List.of(at(160, 120)));
        // A drag adds no vertex.
        assertTrue(activity.latLngs.isEmpty());
    }
}
