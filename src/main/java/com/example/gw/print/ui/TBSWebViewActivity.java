/*
 * Hosts a WebView that loads the page address from the pageUrl setting and gives the page a
 * JavaScript object named method. Through it the page can connect the printer, print an image by
 * URL, read an ID card, draw an area on a map screen and record voice. Results go back to the page
 * by loading "javascript:" URLs that call its onAreaResult, onVoiceResult and getIdCard functions.
 * The orientation passed to connectPrinter is kept in reverse, and printPatrol reads it later.
 * Until connectPrinter has run, reverse is null and every print is rotated.
 */
package com.example.gw.print.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.example.base.db.DBManager;
import com.example.gw.print.R;
import com.example.gw.print.common.utils.ToastUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obbedor.rk3568.FendarioManager;
import com.obbedor.rk3568.IMode;
import com.obbedor.rk3568.IdCardUtil;

import java.util.ArrayList;

/**
 * 启动页：WebView 加载应用页面(配置项 pageUrl)，并向页面提供 JavaScript 接口 method
 */
public class TBSWebViewActivity extends Activity {

    /**
     * The request codes link the screens started by drawArea and recordVoice to their branches in
     * onActivityResult.
     */
    static final int REQUEST_AREA = 1;
    static final int REQUEST_VOICE = 2;

    WebView myWebView;
    /** "1" 正向打印，其它反向(旋转180°) */
    String reverse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myWebView = new WebView(this);
        setContentView(myWebView);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // The page's script reaches the interface under the global name "method". Each call is
        // handled by an instance that holds this activity.
        myWebView.addJavascriptInterface(new method(this), "method");
        // R.string.page_url is passed to getOtherConfig together with the pageUrl key.
        myWebView.loadUrl(DBManager.getOtherConfig("pageUrl", R.string.page_url));
    }

    /**
     * Glide's failure path arrives here with null, which shows a toast and prints nothing. The
     * image is rotated 180° unless reverse is exactly "1", so a null reverse also rotates it.
     */
    void printPatrol(Bitmap bmp) {
        if (bmp == null) {
            ToastUtil.showShort("图片加载失败");
            return;
        }
        if (!"1".equals(reverse)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(180);
            // Filtering is on, and a 180° turn keeps the width and height, so the new bitmap is
            // the same size turned upside down.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        FendarioManager.getInstance().getiMode().print(1, bmp);
    }

    void savePrintRecord(int type) {
        DBManager.savePrintRecord(type);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the screen was cancelled or returned no intent, the page gets no callback.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_AREA) {
            ArrayList<LatLng> latLngs = data.getParcelableArrayListExtra("latLngs");
            // Each point becomes {"lat":..,"lng":..}, the same shape drawArea receives. The Gson
            // array's text is a JSON array, which is also a valid JavaScript array literal, so it
            // is pasted into the call unquoted.
            JsonArray points = new JsonArray();
            for (LatLng latLng : latLngs) {
                JsonObject point = new JsonObject();
                point.addProperty("lat", latLng.latitude);
                point.addProperty("lng", latLng.longitude);
                points.add(point);
            }
            myWebView.loadUrl("javascript:onAreaResult(" + points + ")");
        } else if (requestCode == REQUEST_VOICE) {
            // Backslashes are escaped before quotes so the value stays inside the single-quoted
            // literal. For example, a'b becomes a\'b. If quotes were escaped first, the backslash
            // added to each quote would be doubled again.
            String voiceUrl = data.getStringExtra("voiceUrl").replace("\\", "\\\\").replace("'", "\\'");
            myWebView.loadUrl("javascript:onVoiceResult('" + voiceUrl + "')");
        }
    }

    /**
     * 页面调用的接口(在 JavaScript 线程调用，转到主线程执行)。
     */
    static class method {
        final TBSWebViewActivity activity;

        method(TBSWebViewActivity activity) {
            this.activity = activity;
        }

        /** 连接打印机，reverse 为 "1" 正向打印 */
        @JavascriptInterface
        public void connectPrinter(String reverse) {
            // JavascriptInterface calls arrive off the main thread. Setting reverse and connecting
            // here puts both on the main thread, the same thread the Glide callbacks that call
            // printPatrol run on.
            activity.runOnUiThread(() -> {
                activity.reverse = reverse;
                FendarioManager.getInstance().getiMode().connectDevice(activity, new IMode.ConnectListener() {
                    @Override
                    public void onSuccess() {
                        if ("1".equals(activity.reverse)) {
                            ToastUtil.showShort("连接成功,正向打印");
                        } else {
                            ToastUtil.showShort("连接成功,反向打印");
                        }
                        // After a successful connection, the device id and name are stored under
                        // macAddr and deviceName, and a print record of type 13 is saved.
                        DBManager.setOtherConfig("macAddr", FendarioManager.getInstance().getiMode().getDeviceId());
                        DBManager.setOtherConfig("deviceName", FendarioManager.getInstance().getiMode().getDeviceName());
                        activity.savePrintRecord(13);
                    }

                    @Override
                    public void onFail() {
                        ToastUtil.showShort("连接失败");
                    }
                });
            });
        }

        /** 打印巡查图片 */
        @JavascriptInterface
        public void printImage(String url) {
            // Glide decodes the URL as a bitmap. Both outcomes go to printPatrol, which turns a
            // failed load into a toast.
            activity.runOnUiThread(() -> Glide.with(activity).load(url).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> intoAnimation) {
                    activity.printPatrol(resource);
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    activity.printPatrol(null);
                }
            }));
        }

        /** 读身份证，结果交给页面的 getIdCard */
        @JavascriptInterface
        public void readIdCard() {
            activity.runOnUiThread(() -> IdCardUtil.getInstance().autoRead(new IdCardUtil.RecognizeListener() {
                @Override
                public void onSuccess(String result) {
                    ToastUtil.showShort("成功!");
                    // escape the value so it stays inside the JS string literal
                    String escaped = result == null ? null : result.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    // A result such as "a\nb" reaches the page as the two characters \n inside the
                    // literal, which keeps the javascript: URL on one line.
                    activity.myWebView.loadUrl("javascript:getIdCard('" + escaped + "')");
                }
            }));
        }

        /** 在地图上画区域，json 为已有的点 [{"lat":..,"lng":..}]，结果交给页面的 onAreaResult */
        @JavascriptInterface
        public void drawArea(String json) {
            // The points JSON goes to PaintActivity unchanged in the "data" extra, and the drawn
            // points come back under REQUEST_AREA.
            Intent intent = new Intent(activity, PaintActivity.class);
            intent.putExtra("data", json);
            activity.startActivityForResult(intent, REQUEST_AREA);
        }

        /** 录音，录音地址交给页面的 onVoiceResult */
        @JavascriptInterface
        public void recordVoice() {
            // The recording screen returns its address in the voiceUrl extra under REQUEST_VOICE.
            activity.startActivityForResult(new Intent(activity, VoiceRecordActivity.class), REQUEST_VOICE);
        }
    }
}
