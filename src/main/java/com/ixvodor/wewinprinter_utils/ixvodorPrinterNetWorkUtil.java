/*
 * Answers Wi-Fi questions through a WifiManager taken from the application context; with no
 * manager, the answers are false and null.
 */
package com.ixvodor.wewinprinter_utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 网络状态帮助类
 */
public class ixvodorPrinterNetWorkUtil {

    /**
     * Returns null when the helper yields no application context.
     */
    private static WifiManager getWifiManager(Context context) {
        Context appContext = ixvodorPrinterCommonUtil.getApplicationContext(context);
        if (appContext == null) {
            return null;
        }
        return (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * WIFI是否已开启
     */
    public static boolean isEnableWIFIAdapter(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * 获取当前连接的WIFI名称（去掉引号），未连接时返回null
     */
    public static String getWifiSSID(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return null;
        }
        // Quotes are removed before the checks, so a quoted placeholder SSID is still recognised.
        // An empty or placeholder SSID is treated as not connected and gives null.
        String ssid = wifiInfo.getSSID().replace("\"", "");
        if (ssid.isEmpty() || ssid.equals(WifiManager.UNKNOWN_SSID) || ssid.equals("<unknown ssid>")) {
            return null;
        }
        return ssid;
    }
}
