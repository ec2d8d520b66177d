/*
 * Template for GET requests to the app server. Subclasses supply the path and query, start runs
 * the request on a new thread, and the reply string is posted back to refreshHandler on the main
 * thread. Network failures and non-200 replies become a JSON object with flag N and a message, so
 * callers always receive a JSON string to check.
 */
package com.example.gw.print.common.base;

import android.os.Handler;
import android.os.Looper;

import com.example.base.db.DBManager;
import com.example.gw.print.R;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用服务器请求：在子线程中 GET 服务器地址 + getPath()，应答交给 refreshHandler（主线程）。
 * 服务器地址取配置项 serverUrl。
 */
public abstract class BaseRequestor {

    public interface RefreshHandler {
        void refresh(Object data);
    }

    /**
     * Must be set before start, because the posted Runnable calls it without a null check.
     */
    public RefreshHandler refreshHandler;

    /** 请求路径及参数 */
    protected abstract String getPath();

    public void start() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                // The request runs off the main thread, because Android does not allow network
                // calls on the main thread.
                final String data = request();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshHandler.refresh(data);
                    }
                });
            }
        }.start();
    }

    private String request() {
        try {
            // The base URL is read from the settings table on every request, falling back to the
            // server_url resource, and getPath() is appended unchanged.
            HttpURLConnection conn = (HttpURLConnection) new URL(DBManager.getOtherConfig("serverUrl", R.string.server_url) + getPath()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200, including other 2xx codes, becomes a failure reply.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return failure("服务器错误：" + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the body in 4 KB chunks until read returns -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return failure("网络连接失败");
        }
    }

    /**
     * Builds the same flag and msg shape that the server uses, so CommnAction.CheckY also shows
     * the message for local errors.
     */
    private static String failure(String msg) {
        JsonObject obj = new JsonObject();
        obj.addProperty("flag", "N");
        obj.addProperty("msg", msg);
        return obj.toString();
    }
}
