/*
 * Opens a TCP socket to a printer on a background thread and exposes its input and output streams.
 * It also switches Wi-Fi on or off and reads the current connection through the system
 * WifiManager. doConnectDeviceByWifi works out the name, host and port from its device argument,
 * falling back to the static host and port. It connects with a timeout and reports through
 * IWifiConnectionInterface: OnWifiConnectStart on the caller's thread and OnWifiConnectOver from
 * the worker thread. The socket, streams, name and stop flag are shared between that worker and
 * callers; doCloseConnect releases them all and clears the flag.
 */
package com.ixvodor.wewinprinter_connect.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * WIFI(TCP)连接类
 */
public class WifiConnect {

    //打印机网络地址及端口（由设备参数或设置提供，无默认值）
    private static String printerHost = null;
    /**
     * Host and port are static, so every instance shares them; a port of 0 counts as unset, and
     * connecting is refused while the port is 0 or below.
     */
    private static int printerPort = 0;

    /**
     * Holds the application context returned by the helper; it stays null until setContext
     * receives a non-null context.
     */
    private Context mContext;
    /**
     * Created by the worker thread before connecting, so setStopConnection can close it while
     * connect is still blocking.
     */
    private Socket wifiSocket = null;
    /**
     * Both streams stay null until a connection succeeds; setStopConnection treats a null
     * outStream as a connection still in progress.
     */
    private OutputStream outStream = null;
    private InputStream inStream = null;
    private String printerName = "";
    /**
     * Checked by the worker just before and just after connect; doCloseConnect sets it back to
     * false.
     */
    private boolean isStopConnection = false;
    /**
     * Timeout in milliseconds for Socket.connect, 10 s by default.
     */
    private int ConnectionTimeout = 10 * 1000;

    public WifiConnect(Context context) {
        setContext(context);
    }

    /**
     * A null context leaves the previous context in place.
     */
    public void setContext(Context context) {
        if (context == null) {
            return;
        }
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(context);
    }

    public static String getPrinterHost() {
        return printerHost;
    }

    public static void setPrinterHost(String host) {
        printerHost = host;
    }

    public static int getPrinterPort() {
        return printerPort;
    }

    public static void setPrinterPort(int port) {
        printerPort = port;
    }

    public OutputStream getOutStream() {
        return outStream;
    }

    public InputStream getInStream() {
        return inStream;
    }

    public String getPrinterName() {
        return printerName;
    }

    public boolean isStopConnection() {
        return isStopConnection;
    }

    /**
     * Closing the socket while connect is blocking makes connect throw, so the worker reaches its
     * catch and calls doCloseConnect. An established connection (outStream set) is left open. The
     * socket is read into a local once because the worker can reassign the field.
     */
    public void setStopConnection(boolean isStopConnection) {
        this.isStopConnection = isStopConnection;
        Socket socket = wifiSocket;
        if (isStopConnection && socket != null && outStream == null) {
            try {
                //中断正在进行的连接
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * No range check is made here; Socket.connect treats 0 as no timeout.
     */
    public void setConnectionTimeout(int ConnectionTimeout) {
        this.ConnectionTimeout = ConnectionTimeout;
    }

    /**
     * Only the start callback and the thread launch run under the lock; the connect itself happens
     * on the new thread after this method returns.
     */
    public synchronized void doConnectDeviceByWifi(final Object device, final IWifiConnectionInterface iWifiConnectionInterface, int ConnectTimeout) {
        if (iWifiConnectionInterface != null) {
            iWifiConnectionInterface.OnWifiConnectStart();
        }
        // A value of 0 or below keeps the timeout already set.
        if (ConnectTimeout > 0) {
            setConnectionTimeout(ConnectTimeout);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = null;
                String host = getPrinterHost();
                int port = getPrinterPort();
                // The array is read as {name, host, port} and replaces the static host and port
                // even when it is short. For example, {"P1", host, " 9100 "} gives port 9100 after
                // trim, while a missing or unparsable port gives 0, which fails the check below.
                if (device instanceof String[]) {
                    String[] items = (String[]) device;
                    name = items.length > 0 ? items[0] : null;
                    host = items.length > 1 ? items[1] : null;
                    try {
                        port = items.length > 2 ? Integer.parseInt(items[2].trim()) : 0;
                    } catch (Exception ex) {
                        port = 0;
                    }
                } else if (device instanceof String) {
                    name = (String) device;
                } else if (device instanceof ScanResult) {
                    name = ((ScanResult) device).SSID;
                }
                if (name != null) {
                    // Removes the double quotes that often surround SSIDs.
                    name = name.replace("\"", "");
                }
                // Any missing name, host or port reports failure without opening a socket.
                if (name == null || name.isEmpty() || host == null || host.isEmpty() || port <= 0) {
                    System.out.println("连接失败，未获取打印机名称、地址或端口！");
                    if (iWifiConnectionInterface != null) {
                        iWifiConnectionInterface.OnWifiConnectOver(false);
                    }
                    return;
                }

                boolean result = false;
                try {
                    System.out.println("开始Socket连接！");
                    wifiSocket = new Socket();
                    if (isStopConnection()) {
                        throw new Exception("连接取消！");
                    }
                    wifiSocket.connect(new InetSocketAddress(host, port), ConnectionTimeout);
                    if (isStopConnection()) {
                        throw new Exception("连接取消！");
                    }
                    inStream = wifiSocket.getInputStream();
                    outStream = wifiSocket.getOutputStream();
                    printerName = name;
                    result = true;
                    System.out.println("连接Socket成功！");
                } catch (Exception ex) {
                    System.out.println("连接Socket失败，原因：" + ex.getMessage());
                    doCloseConnect();
                }
                // Called on the worker thread, not on the caller's thread.
                if (iWifiConnectionInterface != null) {
                    iWifiConnectionInterface.OnWifiConnectOver(result);
                }
            }
        }).start();
    }

    /**
     * 关闭网络连接，清空参数
     */
    public void doCloseConnect() {
        // Closes input, then flushes and closes output, then the socket. A failure at one step is
        // only logged and does not skip the later steps. Clearing the stop flag keeps the next
        // connect from being cancelled at once.
        if (inStream != null) {
            try {
                inStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            inStream = null;
        }
        if (outStream != null) {
            try {
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            outStream = null;
        }
        if (wifiSocket != null) {
            try {
                wifiSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            wifiSocket = null;
        }
        printerName = "";
        isStopConnection = false;
    }

    /**
     * Returns null when no context has been set; the Wi-Fi helpers below then do nothing or return
     * null.
     */
    private WifiManager getWifiManager() {
        if (mContext == null) {
            return null;
        }
        return (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 开启WIFI
     */
    public void doOpenWifi() {
        WifiManager wifiManager = getWifiManager();
        // Changes the adapter only when its state differs from the one asked for.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * 关闭WIFI
     */
    public void doCloseWifi() {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
    }

    /**
     * 获取当前WIFI连接信息
     */
    public WifiInfo getWifiInfo() {
        WifiManager wifiManager = getWifiManager();
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    /**
     * Connection callbacks: the start callback runs on the thread that begins the connect, and the
     * result callback runs on the worker thread.
     */
    public interface IWifiConnectionInterface {
        public void OnWifiConnectStart();

        public void OnWifiConnectOver(boolean connect);
    }
}
