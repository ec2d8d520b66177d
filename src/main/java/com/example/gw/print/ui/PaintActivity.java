/*
 * Lets the user trace a closed area on a satellite map, adjust it, recolor it and return its
 * vertices to the caller. onCreate builds the zoom-to-radius table, configures the map, and then
 * either restores points passed as JSON under "data" or centres the map once on the device
 * location. After the map loads, onMapLoader routes input by state. In closePre, taps go to
 * onClosePre, which extends a line and vertex circles until a tap lands near the first vertex and
 * closes the polygon. In closeAfter, touches go to onCloseAfter, which drags vertices. Saving sets
 * isDeveloper, and the next render callback returns latLngs and finishes.
 */
package com.example.gw.print.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Polygon;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.example.gw.print.R;
import com.example.gw.print.common.utils.DisplayUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图手绘页面,主要功能是能够手绘一个闭合区域,并支持重绘和保存
 *
 */
public class PaintActivity extends AppCompatActivity {

    private MapView map;
    /**
     * Obtained from the MapView on first creation; every overlay, listener and status change goes
     * through it.
     */
    BaiduMap aMap;
    Polyline mPolyline;
    LocationClient mLocationClient;


    /**
     * 存储的经纬度
     */
    List<LatLng> latLngs = new ArrayList<>();
    private Button save;
    private ImageView change;
    private Button reset;

    /**
     * 落脚点视觉标识
     */
    List<Circle> circles = new ArrayList<>();

    /**
     * Colour used for every new line, polygon and circle stroke; changing it through the picker
     * also recolours the overlays already drawn.
     */
    int defaultColor = Color.RED;

    float outRadius = 20;
    /**
     * Circle radius taken from scaleDatas for the current zoom; twice this value is also the
     * distance within which a tap or touch counts as hitting a vertex.
     */
    private int radius = 0;

    private HorizontalScrollView wrapper;
    private LinearLayout wrapper_container;

    /**
     * True means the colour picker is hidden, so the next tap on the change icon shows it.
     */
    boolean ofClose = true;


    /**
     * 绘制多边形
     * 流程:
     * 1.绘制经纬点:需要在地图坐标点和屏幕像素点做动态转换坐标
     * 2.回到原点闭合区域动态转换坐标
     */

    Polygon polygon;// 绘制的多边形


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paint);

        // Must run before changeRadius, which indexes the scaleDatas table that init fills.
        init();

        reset = (Button) findViewById(R.id.reset);
        save = (Button) findViewById(R.id.save);
        map = (MapView) findViewById(R.id.map);
        wrapper = (HorizontalScrollView) findViewById(R.id.wrapper);
        wrapper_container = (LinearLayout) findViewById(R.id.wrapper_container);
        change = (ImageView) findViewById(R.id.change);

        reset.setOnClickListener((v) -> {
            // The overlay references are nulled so that drawLine and drawPolygon create new
            // overlays instead of updating the ones aMap.clear() just removed.
            mPolyline = null;
            polygon = null;
            latLngs.clear();
            circles.clear();

            aMap.clear();

            // Returning to closePre lets map taps start a new outline.
            currentS = Statute.closePre;
        });

        change.setOnClickListener((v) -> {
            if (ofClose) {
                ViewCompat.animate(wrapper).translationY(.0f).alpha(1);
            } else {
                ViewCompat.animate(wrapper).translationY(-100).alpha(.0f);
            }

            ofClose = !ofClose;
        });

        save.setOnClickListener(v -> getMapScreenShot());

        if (aMap == null) {
            aMap = map.getMap();

            // Sets radius for the default zoom before any circle is drawn; with zoom 18 this gives
            // 15.
            changeRadius(null);

            aMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
            UiSettings settings = aMap.getUiSettings();
            settings.setRotateGesturesEnabled(false);
            aMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(zoom).build()));
            aMap.setMyLocationEnabled(true);
            map.setPadding(0, 0, 0, -50);

            /**
             * 加载传入的坐标数据
             */
            String data = getIntent().getStringExtra("data");

            boolean valid = false;

            if (!TextUtils.isEmpty(data)) {
                try {
                    JsonParser parser = new JsonParser();
                    // Expects an array of objects, each with numeric lat and lng; any malformed
                    // entry throws and falls through to the catch.
                    JsonArray as = parser.parse(data).getAsJsonArray();

                    for (JsonElement element : as) {
                        JsonObject object = element.getAsJsonObject();
                        double lat = object.get("lat").getAsDouble();
                        double lng = object.get("lng").getAsDouble();

                        LatLng latLng = new LatLng(lat, lng);
                        latLngs.add(latLng);
                        // A circle is added for each point in the same order, so circles.get(i)
                        // always matches latLngs.get(i), which the drag code relies on.
                        drawCircle(latLng);
                    }

                    if (latLngs.size() > 0) {
                        valid = true;
                        /**
                         * 将所有坐标点加入 以便能够居中显示
                         */
                        currentS = Statute.closeAfter;
                        LatLngBounds.Builder builder = new LatLngBounds.Builder().include(latLngs);
                        LatLngBounds bounds = builder.build();
                        aMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
                        // Keeps the centre from the bounds fit but resets the zoom to the field
                        // value, so the zoom matches the radius computed earlier.
                        aMap.setMapStatus(MapStatusUpdateFactory.zoomTo(zoom));
                        drawPolygon();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A parse failure falls back to locating the device.
                    valid = false;
                }
            }

            // 默认定位到当前位置
            if (!valid) {
                try {
                    // The location SDK requires privacy consent before a client is constructed;
                    // the constructor declares a checked exception, which is rethrown unchecked.
                    LocationClient.setAgreePrivacy(true);
                    mLocationClient = new LocationClient(this);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                MyLocationListener myListener = new MyLocationListener();
                LocationClientOption option = new LocationClientOption();
                option.setOpenGps(true); // 打开gps
                option.setCoorType("bd09ll"); // 设置坐标类型
                // Requests repeat every second, but the listener stops the client after the first
                // fix, so the map is only centred once.
                option.setScanSpan(1000);  //设置发起定位请求的间隔时间为1000ms
                mLocationClient.setLocOption(option);
                mLocationClient.registerLocationListener(myListener);
                mLocationClient.start();
            }
        }

        // Input listeners are installed only after the map has loaded.
        aMap.setOnMapLoadedCallback(this::onMapLoader);

        // Posting defers building the swatches until after layout, when wrapper has a measured
        // height; each swatch is a square as wide as the strip is tall.
        wrapper.post(() -> {
            for (int c : colors) {
                View item = new View(PaintActivity.this);
                LinearLayout.LayoutParams ps = new LinearLayout.LayoutParams(wrapper.getHeight(), LinearLayout.LayoutParams.MATCH_PARENT);
                item.setLayoutParams(ps);
                item.setBackgroundColor(c);
                wrapper_container.addView(item);
                item.setOnClickListener((view) -> {
                    defaultColor = c;
                    change.setImageTintList(ColorStateList.valueOf(c));

                    if (mPolyline != null) {
                        mPolyline.setColor(defaultColor);
                    }

                    if (polygon != null) {
                        // Fill uses the chosen colour with alpha 125, roughly half transparent, so
                        // the map stays visible under the area.
                        polygon.setFillColor(Color.argb(125, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)));
                        polygon.setStroke(new Stroke(5, defaultColor));
                    }

                    for (Circle circle : circles) {
                        circle.setStroke(new Stroke(5, defaultColor));
                    }

                    /**
                     * 选中颜色后自动收起颜色选择框
                     */
                    ViewCompat.animate(wrapper).translationY(-100).alpha(.0f);
                    // Keeps the toggle flag in step with the picker hidden just above.
                    ofClose = true;
                });
            }
        });
    }

    int[] colors = new int[]{Color.RED, Color.BLUE,
            Color.parseColor("#f391a9"),
            Color.parseColor("#6950a1"),
            Color.parseColor("#84bf96"),
            Color.parseColor("#ae6642"),

            Color.parseColor("#ffff00"),
            Color.parseColor("#33FF99"),
            Color.parseColor("#33CCFF"),
            Color.parseColor("#330099"),
            Color.parseColor("#99CC66"),
            Color.parseColor("#FF6666"),
    };

    /**
     * closePre means the outline is still being drawn; closeAfter means the polygon exists and its
     * vertices can be dragged.
     */
    enum Statute {
        closePre, closeAfter;
    }

    Statute currentS = Statute.closePre;//闭合前

    /**
     * Index of the vertex being dragged, or -1 while none is held.
     */
    int currentIndex = -1;

    private void onMapLoader() {
        aMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // Recomputes the vertex radius whenever a pan or zoom settles, so circles keep a
                // similar on-screen size.
                changeRadius(mapStatus);
            }
        });

        aMap.setOnMapRenderCallbadk(() -> {
            try {
                // Renders happen constantly; only the first one after a save returns the result.
                if (isDeveloper) {
                    // The cast holds because latLngs is created as an ArrayList.
                    setResult(RESULT_OK, getIntent().putParcelableArrayListExtra("latLngs", (ArrayList<LatLng>) latLngs));
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so later renders, or a failed attempt, do not return the
                // result again.
                isDeveloper = false;
            }
        });

        aMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (currentS == Statute.closePre) {
                    onClosePre(latLng);
                }
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {
                if (currentS == Statute.closePre) {
                    // A tap on a point of interest is treated like a plain map tap at that point's
                    // position.
                    onClosePre(mapPoi.getPosition());
                }
            }
        });

        aMap.setOnMapTouchListener((motionEvent) -> {
            if (currentS == Statute.closeAfter) {
                onCloseAfter(motionEvent);
            }
        });
    }

    /**
     * One row of the zoom table, holding a zoom level, the scale length for that level, and a
     * lazily cached radius derived from that length.
     */
    public class ScaleData {
        public int zoom;
        public int length;
        public int pixel;

        public ScaleData(int zoom, int length) {
            this.zoom = zoom;
            this.length = length;
        }
    }

    private ArrayList<ScaleData> scaleDatas = new ArrayList<>();

    int zoom = 18;

    /**
     * Covers zoom levels 3 to 22, one entry per level in ascending order, so the entry for zoom z
     * is at index z - 3.
     */
    private void init() {
        scaleDatas.add(new ScaleData(3, 2000000));
        scaleDatas.add(new ScaleData(4, 1000000));
        scaleDatas.add(new ScaleData(5, 500000));
        scaleDatas.add(new ScaleData(6, 200000));
        scaleDatas.add(new ScaleData(7, 100000));
        scaleDatas.add(new ScaleData(8, 50000));
        scaleDatas.add(new ScaleData(9, 25000));
        scaleDatas.add(new ScaleData(10, 20000));
        scaleDatas.add(new ScaleData(11, 10000));
        scaleDatas.add(new ScaleData(12, 5000));
        scaleDatas.add(new ScaleData(13, 2000));
        scaleDatas.add(new ScaleData(14, 1000));
        scaleDatas.add(new ScaleData(15, 500));
        scaleDatas.add(new ScaleData(16, 200));
        scaleDatas.add(new ScaleData(17, 100));
        scaleDatas.add(new ScaleData(18, 50));
        scaleDatas.add(new ScaleData(19, 20));
        scaleDatas.add(new ScaleData(20, 10));
        scaleDatas.add(new ScaleData(21, 5));
        scaleDatas.add(new ScaleData(22, 2));
    }

    private void changeRadius(MapStatus mapStatus) {
        if (null != mapStatus) {
            // Fractional zoom levels are truncated, so 17.8 uses the entry for 17.
            zoom = (int) mapStatus.zoom;
        }
        // Assumes the zoom lies within the table's 3 to 22 range; otherwise the index falls
        // outside the list.
        ScaleData data = scaleDatas.get(zoom - 3);
        if (data.pixel == 0) {
            // 按当前缩放级别的比例尺长度换算圆点半径
            float x = data.length * 1.0f / 200 * 61;
            data.pixel = (int) x;
        }
        radius = data.pixel;

        // Existing circles are resized too, so hit testing and drawing stay consistent after
        // zooming.
        for (Circle circle : circles) {
            circle.setRadius(radius);
        }
    }

    /**
     * 闭合前绘制线和落脚点
     *
     * @param latLng
     */
    private void onClosePre(LatLng latLng) {
        latLngs.add(latLng);

        // At least four entries means three earlier vertices plus this tap. A tap within twice the
        // radius of the first vertex closes the shape. For example, taps A, B, C and then one near
        // A yield triangle ABC.
        if (latLngs.size() >= 4 && DistanceUtil.getDistance(circles.get(0).getCenter(), latLng) <= radius * 2) {//设置一个误差范围:radius * 2
            // The closing tap only marks "back to the start", so it is dropped rather than kept as
            // a duplicate vertex.
            latLngs.remove(latLngs.size() - 1);
            drawPolygon();
            currentS = Statute.closeAfter;
        }

        if (currentS == Statute.closePre) {
            drawLine();
            drawCircle(latLng);
        } else {
            // Once the shape is closed, the polygon outline replaces the guide line.
            mPolyline.remove();
        }
    }

    private void drawLine() {
        // A line needs at least two points, so the first tap only draws a circle.
        if (latLngs.size() >= 2) {
            if (mPolyline == null) {
                //创建线 (地图)
                PolylineOptions options = new PolylineOptions()
                        .width(10)
                        .color(defaultColor).points(latLngs);
                mPolyline = (Polyline) aMap.addOverlay(options);
                // The line sits at z-index 10, below the circles at 20, so vertices stay clickable
                // and visible on top of it.
                mPolyline.setZIndex(10);//设置线层级
            } else {
                //更新线
                mPolyline.setPoints(latLngs);
            }
        }
    }

    /**
     * 在每个点绘制圆
     *
     * @param latLng
     */
    public void drawCircle(LatLng latLng) {
        //画圆 (地图)
        CircleOptions circleOptions = new CircleOptions().center(latLng)
                .radius(radius)//设置半径
                .fillColor(Color.WHITE)
                .stroke(new Stroke(5, defaultColor));//设置描边宽度和颜色
        // The circle is appended to circles alongside its point in latLngs, keeping both lists
        // index-aligned.
        Circle circle = (Circle) aMap.addOverlay(circleOptions);
        circle.setZIndex(20);
        circles.add(circle);
    }

    /**
     * 闭合后
     */
    private void onCloseAfter(MotionEvent motionEvent) {
        //获取当前事件
        int action = motionEvent.getAction();
        //获取事件的屏幕坐标
        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();

        //将当前屏幕坐标转换为地图经纬度
        LatLng latLng = convert(new Point(x, y));
        // The touch is always converted to a map position first, although only MOVE and DOWN use
        // it.
        switch (action) {
            case MotionEvent.ACTION_UP:
                currentIndex = -1;
                // Releasing the finger ends the drag and restores map panning, which DOWN
                // disabled.
                aMap.getUiSettings().setScrollGesturesEnabled(true);
                break;
            case MotionEvent.ACTION_MOVE:// 拖动移动
                // Moves are ignored unless DOWN grabbed a vertex, so touches elsewhere just pan
                // the map.
                if (currentIndex >= 0) {
                    //更新集合中经纬度点
                    latLngs.set(currentIndex, latLng);
                    //更新圆
                    Circle circle = circles.get(currentIndex);
                    circle.setCenter(latLng);
                    //手指滑动更新面
                    drawPolygon();
                }
                break;
            case MotionEvent.ACTION_DOWN:
                // Picks the first vertex within twice the radius of the touch; the map scroll
                // gesture is disabled so the drag moves the vertex instead of the map.
                for (int i = 0; i < circles.size(); i++) {
                    //当前手指点击的经纬度和集合中的经纬度距离(米)
                    double distance = DistanceUtil.getDistance(circles.get(i).getCenter(), latLng);
                    if (distance <= radius * 2) {
                        currentIndex = i;
                        aMap.getUiSettings().setScrollGesturesEnabled(false);
                        return;
                    }
                }
                break;
        }
    }

    public void drawPolygon() {
        // A polygon needs at least three vertices. The first call creates the overlay, and later
        // calls push the updated list into it, such as during a drag.
        if (latLngs.size() >= 3) {
            if (polygon == null) {
                PolygonOptions polygonOptions = new PolygonOptions().points(latLngs)
                        .fillColor(Color.argb(125, Color.red(defaultColor), Color.green(defaultColor), Color.blue(defaultColor)))
                        .stroke(new Stroke(5, defaultColor));
                polygon = (Polygon) aMap.addOverlay(polygonOptions);
            } else {
                polygon.setPoints(latLngs);
            }
        }

    }

    /**
     * 屏幕坐标点转地图经纬度
     */
    public LatLng convert(Point point) {
        Projection projection = aMap.getProjection();
        // Uses the map's current projection, so the result depends on the pan and zoom at the
        // moment of the touch.
        LatLng latLng = projection.fromScreenLocation(point);
        return latLng;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //退出时销毁定位
        if (mLocationClient != null) {
            // The client exists only when no data was loaded, hence the null check.
            mLocationClient.stop();
        }
        // 关闭定位图层
        aMap.setMyLocationEnabled(false);
        // The MapView must receive the activity's lifecycle callbacks; the same applies to
        // onResume, onPause and onSaveInstanceState below.
        map.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        map.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        map.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        map.onSaveInstanceState(outState);
    }

    /**
     * Volatile so that the write in getMapScreenShot is visible to the render callback whichever
     * thread runs it.
     */
    volatile boolean isDeveloper = false;

    /**
     * 保存绘制区域:
     * 1.调整地图范围,使绘制的区域都在屏幕内并且居中
     * 2.置位isDeveloper,地图渲染完成后在回调内返回坐标集合并关闭页面
     */
    private void getMapScreenShot() {
        // Saving is only possible once the outline is closed.
        if (currentS == Statute.closePre) {
            return;
        }
        /**
         * 将所有坐标点加入 以便能够居中显示
         */
        LatLngBounds.Builder builder = new LatLngBounds.Builder().include(latLngs);
        LatLngBounds bounds = builder.build();
        isDeveloper = true;

        /**
         * 保存前隐藏圆点
         */
        for (Circle circle : circles) {
            // Removing the circles takes them off the map, but the circles list keeps its entries.
            circle.remove();
        }

        // The padding is two thirds of the smaller screen side; a 1080 by 1920 screen gives 720.
        // The resulting camera change triggers the render that returns the result.
        int padding = Math.min(DisplayUtil.getScreenHeight(this.getApplicationContext()), DisplayUtil.getScreenWidth(this.getApplicationContext())) * 2 / 3;
        MapStatusUpdate bounds1 = MapStatusUpdateFactory.newLatLngBounds(bounds, padding, padding);
        aMap.animateMapStatus(bounds1, 100);
    }

    /**
     * 定位SDK监听函数
     */
    public class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            //mapView 销毁后不在处理新接收的位置
            if (location == null || map == null) {
                return;
            }
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(location.getDirection()).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            aMap.setMyLocationData(locData);
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude() ,location.getLongitude()));
            aMap.setMapStatus(mapStatusUpdate);
            // Stops after the first fix and hides the location layer, so the map is centred once
            // and then left to the user.
            mLocationClient.stop();
            aMap.setMyLocationEnabled(false);
        }
    }
}
