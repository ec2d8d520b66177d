/*
 * Keeps one printer link for the whole process, over classic Bluetooth, BLE, Wi-Fi or a bound
 * serial-port service, and sends all traffic through whichever transport openSocket last stored in
 * operateType. openSocket stops any device search and closes a live link, then hands callbacks to
 * the chosen connector. When that connector reports success, the helper takes its streams or
 * service and starts the ConnectedListener heartbeat. The first heartbeat run asks
 * IPropertyConnectedListener to check the printer and only then sets isConnected. Later runs send
 * a model-specific probe and either pass the reply to IPropertyAutoCheckStatusListener or end the
 * link and report why. Socket reads are framed and polled against ReadDataTimeout, and flags such
 * as isConnected and isConnecting are shared between the caller's threads and the heartbeat timer
 * thread.
 */
package com.ixvodor.wewinprinter_api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter2015_interface.IPrinterService;
import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothConnect_BLE;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothConnect_SPP;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.serial.SerialPortConnect;
import com.ixvodor.wewinprinter_connect.wifi.WifiConnect;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Used as a process-wide singleton through getInstance, since the private constructor is the only
 * way to build it.
 */
class ixvodorPrinterConnectionHelper {

    //读取超时时长(s)
    private static final int READ_SOCKET_DATA_TIMEOUT = 2;

    private Context getContext() {
        return mContext;
    }

    /**
     * Holds what ixvodorPrinterCommonUtil.getApplicationContext returned for the last non-null
     * context given to setContext, and it is the value the search helpers receive.
     */
    private Context mContext;

    /**
     * A null argument keeps the stored context, but the stored one is still pushed again to the
     * BLE, Wi-Fi and serial connectors; the classic Bluetooth connector is given no context here.
     */
    public void setContext(Context context) {
        if (context != null)
            mContext = ixvodorPrinterCommonUtil.getApplicationContext(context);
        if (bluetoothConnect_ble != null) bluetoothConnect_ble.setContext(mContext);
        if (wifiConnect != null) wifiConnect.setContext(mContext);
        if (serialPortConnect != null) serialPortConnect.setContext(mContext);
    }

    //region 属性声明
    private static volatile ixvodorPrinterConnectionHelper instance;
    private BluetoothConnect_SPP bluetoothConnect_spp = null;
    private BluetoothConnect_BLE bluetoothConnect_ble = null;
    private WifiConnect wifiConnect = null;
    private IPrinterService iService = null;
    private SerialPortConnect serialPortConnect = null;
    private BluetoothSearchHelper bluetoothSearchHelper = null;
    private BluetoothBLESearchHelper bluetoothBleSearchHelper = null;
    private WifiSearchHelper wifiSearchHelper = null;
    /**
     * Set only when a classic Bluetooth or Wi-Fi connection succeeds; BLE and serial sends are
     * routed to their connectors and never write or read these streams.
     */
    private OutputStream outStream = null;
    private InputStream inStream = null;
    private IPropertyConnectedListener iPropertyConnectedListener; //连接状态监听
    private IPropertyAutoCheckStatusListener iPropertyAutoCheckStatusListener; //自动检测状态监听
    /**
     * Polling deadline in milliseconds for the byte ReceiveData. It starts at 2000, and each
     * socket SendByteData call rewrites it, to frameinterval when that is positive or back to 2000
     * otherwise.
     */
    private int ReadDataTimeout = READ_SOCKET_DATA_TIMEOUT * 1000;
    /**
     * Passed to the BLE connector through setDoSearchDevice just before each BLE connect, so a
     * change only takes effect on the next openSocket.
     */
    private boolean isDoSearchBLEDevice = false;
    public void setDoSearchBLEDevice(boolean doSearchBLEDevice) {
        isDoSearchBLEDevice = doSearchBLEDevice;
    }
    /**
     * Selects the transport for every send, receive and close. It is set at the start of
     * openSocket, before the connect result is known, and is reset to none by closeSocket.
     */
    private ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType operateType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.none;
    private String printerName = "";
    public String getPrinterName() {
        if (printerName == null) printerName = "";
        return printerName;
    }
    /**
     * True from a connector's start callback until the first heartbeat run or closeSocket. While
     * it is set, openSocket refuses a second attempt, and serial sends accept it in place of
     * isConnected.
     */
    private boolean isConnecting = false;
    public boolean isConnecting() {
        return isConnecting;
    }
    private boolean isStopConnection = false;
    public boolean isStopConnection() {
        return isStopConnection;
    }
    /**
     * Forwards the flag to the classic Bluetooth, BLE and Wi-Fi connectors but not the serial one.
     * Setting it also drops isConnecting so that a new openSocket is accepted; each connect-over
     * callback resets it to false.
     */
    public void setStopConnection(boolean stopConnection) {
        isStopConnection = stopConnection;
        if (isStopConnection) isConnecting = false;
        bluetoothConnect_spp.setStopConnection(isStopConnection);
        bluetoothConnect_ble.setStopConnection(isStopConnection);
        wifiConnect.setStopConnection(isStopConnection);
    }
    /**
     * While true, every heartbeat tick returns at once, so neither a probe nor a disconnect report
     * happens.
     */
    private boolean isPausedCheckConnection = false;
    public boolean isPausedCheckConnection() {
        return isPausedCheckConnection;
    }
    public void setPausedCheckConnection(boolean pausedCheckConnection) {
        isPausedCheckConnection = pausedCheckConnection;
    }
    /**
     * Mirrors the heartbeat's running state for outside callers. The task clears it while the
     * first-start listener callback runs, so isCheckingConnection reads false during that
     * callback.
     */
    private boolean isRunning_Public = false;
    public boolean isCheckingConnection() {
        return isRunning_Public;
    }
    /**
     * Only the BLE connector is told about this flag; here it just gates the timeout messages in
     * ReceiveData.
     */
    private boolean isOutputDebugMessage = false;
    public void setOutputDebugMessage(boolean outputDebugMessage) {
        isOutputDebugMessage = outputDebugMessage;
        if (bluetoothConnect_ble != null) bluetoothConnect_ble.setOutputDebugMessage(isOutputDebugMessage);
    }


    //搜索类型
    protected enum SearchMode {
        none, //无
        bluetooth, //经典蓝牙
        bluetooth_ble, //低功耗蓝牙
        wifi //WIFI
    }
    /**
     * Remembers which helper the last search used, so isScanning asks that helper; doStopSearch
     * resets it to none.
     */
    private SearchMode searchMode = SearchMode.none;

    /**
     * Set only by the first heartbeat run, from whether the listener's attribute check returned
     * data, and cleared by closeSocket. A transport reporting success does not set it by itself.
     */
    private boolean isConnected = false; //是否处于连接状态
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Returns false when no search has started since the last stop, or when the helper for the
     * current mode was never created.
     */
    public boolean isScanning() {
        boolean result = false;
        switch (searchMode) {
            case none:
                break;
            case bluetooth:
                if (bluetoothSearchHelper != null) {
                    result = bluetoothSearchHelper.isScanning();
                }
                break;
            case bluetooth_ble:
                if (bluetoothBleSearchHelper != null) {
                    result = bluetoothBleSearchHelper.isScanning();
                }
                break;
            case wifi:
                if (wifiSearchHelper != null) {
                    result = wifiSearchHelper.isScanning();
                }
                break;
        }
        return result;
    }

    private ConnectedListener connectedListener;

    //endregion

    //region 开启蓝牙
    public void openBluetooth() {
        // Both Bluetooth switches go through the classic SPP connector, which the constructor
        // always creates.
        bluetoothConnect_spp.doOpenBluetooth();
    }
    //endregion

    //region 关闭蓝牙
    public void closeBluetooth() {
        bluetoothConnect_spp.doCloseBluetooth();
    }
    //endregion

    //region 开启WiFi
    public void openWifi() {
        wifiConnect.doOpenWifi();
    }
    //endregion

    //region 关闭WiFi
    public void closeWifi() {
        wifiConnect.doCloseWifi();
    }
    //endregion

    //region 设置低功耗蓝牙MTU
    public void setBluetoothBleMtu(int mtu) {
        // Ignored when there is no BLE connector; otherwise the value is passed on unchanged.
        if (bluetoothConnect_ble == null) return;
        bluetoothConnect_ble.setBleMTU(mtu);
    }
    //endregion

    //region 构造函数
    private ixvodorPrinterConnectionHelper(Context context) {
        // All four connectors are created here, so the methods that call them without a null check
        // depend on this; the search helpers are instead created lazily on first search.
        bluetoothConnect_spp = new BluetoothConnect_SPP();
        bluetoothConnect_ble = new BluetoothConnect_BLE(context);
        wifiConnect = new WifiConnect(context);
        serialPortConnect = new SerialPortConnect(context);
        connectedListener = new ConnectedListener();
        setContext(context);
    }
    //endregion

    //region 执行Wifi搜索
    public void doSearchWifi(WifiSearchHelper.SearchWifiListener searchWifiListener) {
        // Marks Wi-Fi as the active search before the helper exists, so isScanning checks the
        // Wi-Fi helper from now on; the helper is reused across searches.
        searchMode = SearchMode.wifi;
        if (wifiSearchHelper == null) {
            wifiSearchHelper = new WifiSearchHelper();
        }
        wifiSearchHelper.search(getContext(), searchWifiListener);
    }
    //endregion

    //region 执行经典蓝牙设备搜索
    public void doSearchBluetooth(BluetoothSearchHelper.SearchBluetoothListener searchBluetoothListener) {
        searchMode = SearchMode.bluetooth;
        if (bluetoothSearchHelper == null) {
            bluetoothSearchHelper = new BluetoothSearchHelper();
        }
        bluetoothSearchHelper.search(getContext(), searchBluetoothListener, BluetoothSearchHelper.SearchType.SearchByThread);
    }
    //endregion

    //region 执行低功耗蓝牙设备搜索
    public void doSearchBluetoothBLE(BluetoothBLESearchHelper.SearchBluetoothBLEListener searchBluetoothBLEListener) {
        searchMode = SearchMode.bluetooth_ble;
        if (bluetoothBleSearchHelper == null) {
            bluetoothBleSearchHelper = new BluetoothBLESearchHelper();
        }
        bluetoothBleSearchHelper.scanLeDevice(getContext(), searchBluetoothBLEListener);
    }
    //endregion

    //region 停止搜索
    public void doStopSearch() {
        // Stops every helper that was ever created, not just the one matching searchMode, so a
        // leftover scan of another kind also ends.
        if (bluetoothSearchHelper != null) {
            bluetoothSearchHelper.stopSearch();
        }
        if (bluetoothBleSearchHelper != null) {
            bluetoothBleSearchHelper.stopScanLeDevice();
        }
        if (wifiSearchHelper != null) {
            wifiSearchHelper.stopSearch();
        }
        searchMode = SearchMode.none;
    }
    //endregion

    //region 获取wewinPrinterConnectionHelper单例
    public static ixvodorPrinterConnectionHelper getInstance(Context context) {
        // Double-checked locking on the volatile field builds the instance once, so the
        // constructor only ever sees the first caller's context.
        if (instance == null) {
            synchronized (ixvodorPrinterConnectionHelper.class) {
                if (instance == null) {
                    instance = new ixvodorPrinterConnectionHelper(context);
                }
            }
        }
        // Runs on every call, so the latest non-null context replaces the stored one.
        instance.setContext(context);
        return instance;
    }
    //endregion

    //region 打开连接
    public synchronized void openSocket(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType type, Object parameter, int timeout) {
        //停止搜索设备
        doStopSearch();
        // A running attempt takes precedence: a call made while connecting returns without
        // changing the transport. A live link is closed first, so the old transport is released
        // before operateType is overwritten.
        if (isConnecting()) return;
        if (isConnected()) {
            closeSocket();
        }
        try {
            // operateType changes before the connector reports back, so sends made during the
            // attempt already go to the new transport.
            operateType = type;
            if (type == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth) { //蓝牙连接方式
                // Each branch passes the connector the same pattern of callbacks. The start
                // callback marks the attempt as running. The over callback clears the stop flag
                // and then either closes and reports a failed connection, or captures what later
                // sends need and starts the heartbeat.
                bluetoothConnect_spp.doConnectDeviceByBluetooth(parameter, new BluetoothConnect_SPP.IBluetoothSPPConnectionInterface() {
                    @Override
                    public void OnBluetoothConnectStart() {
                        isConnecting = true;
                    }

                    @Override
                    public void OnBluetoothConnectOver(boolean isConnectSuccess) {
                        setStopConnection(false);
                        if (!isConnectSuccess) {
                            closeSocket();
                            if (iPropertyConnectedListener != null) iPropertyConnectedListener.UpdatePrinterConnection(false, null);
                            return;
                        }
                        outStream = bluetoothConnect_spp.getOutStream();
                        inStream = bluetoothConnect_spp.getInStream();
                        printerName = bluetoothConnect_spp.getPrinterName();
                        // One-second period; isConnected stays false until the first tick has run
                        // the listener's attribute check.
                        connectedListener.startCheck(1000); //开启心跳包检测
                    }
                }, timeout);
            }
            if (type == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) { //蓝牙低功耗
                bluetoothConnect_ble.setDoSearchDevice(isDoSearchBLEDevice);
                bluetoothConnect_ble.doConnectDeviceByBluetooth(parameter, new BluetoothConnect_BLE.IBluetoothBLEConnectionInterface() {
                    @Override
                    public void OnBluetoothConnectStart() {
                        isConnecting = true;
                    }

                    @Override
                    public void OnBluetoothConnectOver(boolean isConnectSuccess) {
                        setStopConnection(false);
                        if (!isConnectSuccess) {
                            closeSocket();
                            if (iPropertyConnectedListener != null) iPropertyConnectedListener.UpdatePrinterConnection(false, null);
                            return;
                        }
                        // No streams are taken for BLE, because SendByteData and the heartbeat
                        // send BLE traffic through bluetoothConnect_ble directly.
                        printerName = bluetoothConnect_ble.getPrinterName();
                        connectedListener.startCheck(1000); //开启心跳包检测
                    }
                }, timeout);
            }
            if (type == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi) { //网络连接方式
                wifiConnect.doConnectDeviceByWifi(parameter, new WifiConnect.IWifiConnectionInterface() {
                    @Override
                    public void OnWifiConnectStart() {
                        isConnecting = true;
                    }

                    @Override
                    public void OnWifiConnectOver(boolean isConnectSuccess) {
                        setStopConnection(false);
                        if (!isConnectSuccess) {
                            closeSocket();
                            if (iPropertyConnectedListener != null) iPropertyConnectedListener.UpdatePrinterConnection(false, null);
                            return;
                        }
                        outStream = wifiConnect.getOutStream();
                        inStream = wifiConnect.getInStream();
                        printerName = wifiConnect.getPrinterName();
                        connectedListener.startCheck(1000); //开启心跳包检测
                    }
                }, timeout);
            }
            if (type == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport) { //串口
                // The serial path binds a service instead of opening a socket, and parameter and
                // timeout are not used for it.
                serialPortConnect.doBindService(new SerialPortConnect.ISerialPortConnectionInterface() {
                    @Override
                    public void OnSerialPortConnectStart() {
                        isConnecting = true;
                    }

                    @Override
                    public void OnSerialPortConnectOver(boolean isConnectSuccess) {
                        setStopConnection(false);
                        if (!isConnectSuccess) {
                            closeSocket();
                            if (iPropertyConnectedListener != null) iPropertyConnectedListener.UpdatePrinterConnection(false, null);
                            return;
                        }
                        // This service is what SendDataBySerial and the serial heartbeat probe
                        // call.
                        iService = serialPortConnect.getService();
                        printerName = serialPortConnect.getPrinterName();
                        // Serial links are probed every ten seconds instead of every second.
                        connectedListener.startCheck(10000); //开启心跳包检测
                    }
                });
            }
        } catch (Exception ex) {
            // Exceptions thrown while starting a connect are only printed; no failure callback is
            // raised for them.
            System.out.println(ex.getMessage());
        }
    }
    //endregion

    //region 关闭连接
    public void closeSocket() {
        // Not synchronized, and it is reached from the heartbeat thread and from failed connect
        // callbacks as well as from callers. The heartbeat is stopped first so no new probe is
        // scheduled against a closing transport. Then only the connector matching operateType is
        // closed, and all link state is reset.
        try {
            //资源复位
            connectedListener.stopCheck();
            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth) { //蓝牙连接方式
                bluetoothConnect_spp.doCloseConnect();
            }
            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) { //低功耗蓝牙
                bluetoothConnect_ble.doCloseConnect();
            }
            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi) { //网络连接方式
                wifiConnect.doCloseConnect();
            }
            if (operateType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport) { //串口
                if (iService != null) {
                    iService = null;
                }
                serialPortConnect.unBindService();
            }
            // With operateType back at none, a repeated closeSocket closes no connector.
            operateType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.none;
            isConnected = false;
            isConnecting = false;
            printerName = "";
            System.out.println("连接已断开！");
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }
    //endregion

    //region 写数据&读取数据
    public synchronized byte[] SendByteData(byte[] data) {
        // A receive length of zero makes ReceiveData take the reply length from the frame header.
        return SendByteData(data, 0);
    }

    public synchronized byte[] SendByteData(byte[] data, int receiveDataLength){
        return SendByteData(data, receiveDataLength, 0);
    }

    /**
     * BLE receives frameinterval as its own read timeout, and serial ignores both extra arguments.
     * On socket transports the data goes out in 1024-byte chunks and is resent once only if the
     * first write returns -1. Null means both writes failed or no reply came before
     * ReadDataTimeout. Example: frameinterval 500 gives a 500 ms read deadline, while 0 restores
     * 2000 ms.
     */
    public synchronized byte[] SendByteData(byte[] data, int receiveDataLength, int frameinterval) {
        if(operateType == ixvodorPrinterOperatePrinterType.bluetooth_ble){
            bluetoothConnect_ble.setReadDataTimeout(frameinterval);
            return bluetoothConnect_ble.SendData(data, receiveDataLength);
        }
        else if(operateType == ixvodorPrinterOperatePrinterType.serialport){
            return SendDataBySerial(data);
        }
        else{
            if (frameinterval > 0) ReadDataTimeout = frameinterval;
            else ReadDataTimeout = READ_SOCKET_DATA_TIMEOUT * 1000;
            byte[] receiveData = null;
            if (SendData(data, 1024) >= 0) {
                receiveData = ReceiveData(receiveDataLength);
            } else {
                if (SendData(data, 1024) >= 0){
                    receiveData = ReceiveData(receiveDataLength);
                }
            }
            return receiveData;
        }
    }
    //endregion

    //region 写数据&不返回接收数据
    public synchronized void SendByteDataPro(byte[] data) {
        // Same routing as SendByteData, but nothing is read back, so a reply on a socket stays
        // unread until the next ReceiveData.
        if(operateType == ixvodorPrinterOperatePrinterType.bluetooth_ble){
            bluetoothConnect_ble.SendDataPro(data);
        }
        else if(operateType == ixvodorPrinterOperatePrinterType.serialport){
            SendDataBySerialPro(data);
        }
        else{
            if (SendData(data, 1024) < 0) {
                SendData(data, 1024);
            }
        }
    }
    //endregion

    //region 发送数据流
    /**
     * 发送数据流
     *
     * @param bytData 数据
     * @return 已成功发送数据长度
     */
    private synchronized int SendData(byte[] bytData, int byBuffingLength) {
        // Returns -1 when no output stream is open or a write throws, and otherwise the full array
        // length, with no partial count. Data longer than byBuffingLength is written in chunks,
        // each flushed. For example, 2500 bytes at 1024 go out as 1024, 1024 and a final 452 from
        // offset 2048. A length of 0 turns chunking off.
        int intSendCount = -1;
        try {
            if (outStream != null) {
                if (byBuffingLength > 0 && bytData.length > byBuffingLength) {
                    int total = bytData.length;
                    int totalRead = 0;
                    while (totalRead < bytData.length) {
                        // Leaves the loop once less than a full chunk remains, so the tail is
                        // written by the block below.
                        if (total < byBuffingLength) {
                            break;
                        }
                        outStream.write(bytData, totalRead, byBuffingLength);
                        total -= byBuffingLength;
                        totalRead += byBuffingLength;
                        outStream.flush();
                    }
                    if (total > 0) {
                        outStream.write(bytData, bytData.length - total, total);
                        outStream.flush();
                    }
                } else {
                    outStream.write(bytData);
                    outStream.flush();
                }
                intSendCount = bytData.length;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return intSendCount;
    }
    //endregion

    //region 接收数据流
    /**
     * 接收数据流
     *
     * @return 接收的数据
     */
    private synchronized byte[] ReceiveData(int receiveDataLength) {
        // Reads one reply frame by polling available() every 50 ms, restarting the deadline at
        // each stage, and returns null on any timeout. With receiveDataLength at or below zero, it
        // first waits for a 0x66 start byte and then takes the length from the header. Otherwise
        // it expects exactly that many bytes from the stream with no header check.
        byte[] bReceiveData = null;
        try {
            if (inStream != null) {
                Date dateIn = new Date();
                // Every frame is assembled in this 256-byte buffer, and len counts the bytes
                // already placed in it.
                byte[] buffer = new byte[256];
                int len;
                if (receiveDataLength <= 0) { //长度未知，先读取起始帧
                    while ((inStream != null ? inStream.available() : 0) < 1) {
                        if ((new Date().getTime() - dateIn.getTime()) > ReadDataTimeout) {
                            if (isOutputDebugMessage)
                                System.out.println("读取数据不成功，接收数据超时！======>" + 0 + "");
                            return null;
                        }
                        try {
                            Thread.sleep(50);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    len = inStream.read(buffer, 0, 1);
                    // Any other byte is dropped, and the method calls itself to look for the next
                    // start byte, with a fresh deadline on each call.
                    if (len < 1 || buffer[0] != 0x66) { //起始帧有效标志
                        return ReceiveData(receiveDataLength);
                    }
                } else {
                    len = 0;
                }
                dateIn = new Date();
                if (receiveDataLength <= 0) { //从帧头读取数据长度
                    // New-protocol printers send a two-byte little-endian length after the start
                    // byte, and older ones a single byte. Example: a header of 0x66, 0x06, 0x00
                    // gives a length of 6, and with len at 3 the final loop waits for 3 more
                    // bytes.
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        while ((inStream != null ? inStream.available() : 0) < 2) {
                            if ((new Date().getTime() - dateIn.getTime()) > ReadDataTimeout) {
                                if (isOutputDebugMessage)
                                    System.out.println("读取数据不成功，接收数据超时！======>" + len + "");
                                return null;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        len += inStream.read(buffer, 1, 2);
                        receiveDataLength = buffer[2] << 8 | buffer[1];
                    } else {
                        while ((inStream != null ? inStream.available() : 0) < 1) {
                            if ((new Date().getTime() - dateIn.getTime()) > ReadDataTimeout) {
                                if (isOutputDebugMessage)
                                    System.out.println("读取数据不成功，接收数据超时！======>" + len + "");
                                return null;
                            }
                            try {
                                Thread.sleep(50);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        len += inStream.read(buffer, 1, 1);
                        receiveDataLength = buffer[1];
                    }
                }
                // Only the low eight bits are kept, so the frame length used below is at most 255.
                int dataLength = receiveDataLength & 0xFF;
                dateIn = new Date();
                while (true) {
                    int available = inStream != null ? inStream.available() : 0;
                    // Once the rest of the frame is available, it reads what is there, capped at
                    // the buffer's free space. It then copies exactly dataLength bytes from the
                    // buffer start, start and length bytes included, and drops any bytes read past
                    // that.
                    if (available >= dataLength - len) {
                        inStream.read(buffer, len, Math.max(0, Math.min(available, buffer.length - len)));
                        bReceiveData = new byte[dataLength];
                        System.arraycopy(buffer, 0, bReceiveData, 0, dataLength);
                        return bReceiveData;
                    }
                    if ((new Date().getTime() - dateIn.getTime()) > ReadDataTimeout) {
                        if (isOutputDebugMessage)
                            System.out.println("读取数据不成功，接收数据超时！======>" + (len + available) + "");
                        return null;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return bReceiveData;
    }
    //endregion

    //region 串口写数据
    private synchronized byte[] SendDataBySerial(byte[] data) {
        // Also allowed while isConnecting, which stays true until the first heartbeat has run the
        // listener's check. Returns null when no service is bound or the call throws.
        if (!isConnected() && !isConnecting()) return null;
        byte[] bReceiveData = null;
        try {
            if (iService == null) return null;
            bReceiveData = iService.callIxvodorPrinterService(data);
        } catch (Exception ex) {
            System.out.println("串口操作发送消息异常，原因："+ex.getMessage());
        }
        return bReceiveData;
    }

    /**
     * Same guards as SendDataBySerial, and the service's reply is discarded.
     */
    private synchronized void SendDataBySerialPro(byte[] data) {
        if (!isConnected() && !isConnecting()) return;
        try {
            if (iService == null) return;
            iService.callIxvodorPrinterService(data);
        } catch (Exception ex) {
            System.out.println("串口操作发送消息异常，原因："+ex.getMessage());
        }
    }
    //endregion

    //region 发送数据
    public synchronized String SendByteData(String str, charsetType encoding) {
        // Returns an empty string when the send returns -1, when the link is not marked connected,
        // or when no reply arrives.
        String reValue = "";
        int intSendCount = SendData(str, encoding);
        if (intSendCount >= 0) {
            reValue = ReceiveData(encoding);
        } else {
            if (intSendCount >= 0) {
                reValue = ReceiveData(encoding);
            }
        }
        return reValue;
    }
    //endregion

    //region 发送数据流
    /**
     * 发送数据流
     *
     * @param strData 字符串数据
     * @return 已成功发送数据长度
     */
    private synchronized int SendData(String strData, charsetType encoding) {
        // Unlike the byte path, this requires isConnected and writes the whole string in one call
        // with no chunking. GB2312 and GBK both encode as GBK, and UTF8 uses UTF-8.
        if (!isConnected()) return -1;
        int intSendCount = -1;
        try {
            if (outStream != null) {
                byte[] bytData;
                switch (encoding) {
                    case GB2312:
                    case GBK:
                        bytData = strData.getBytes("GBK");
                        break;
                    default:
                        bytData = strData.getBytes("UTF-8");
                        break;
                }
                outStream.write(bytData);
                outStream.flush();
                intSendCount = bytData.length;
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return intSendCount;
    }
    //endregion

    //region 接收数据流
    /**
     * 接收数据流
     *
     * @return 接收的数据
     */
    private synchronized String ReceiveData(charsetType encoding) {
        // Polls available() up to 400 times with 5 ms sleeps, roughly two seconds. It reads only
        // the bytes present at the first non-zero poll and decodes them with the same charset
        // choice as the send.
        if (!isConnected()) return "";
        String strReceiveData = "";
        try {
            if (inStream == null) return "";
            byte[] buffer;
            int len = 0;
            int i = 0;
            while (true) {
                len = inStream != null ? inStream.available() : 0;
                if (len != 0 || i >= (10 * 40)) break;
                i++;
                Thread.sleep(5);
            }
            if (len > 0) {
                buffer = new byte[len];
                int available = 0;
                available = inStream != null ? inStream.read(buffer) : 0;
                if (available > 0) {
                    switch (encoding) {
                        case GB2312:
                        case GBK:
                            strReceiveData = new String(buffer, "GBK");
                            break;
                        default:
                            strReceiveData = new String(buffer, "UTF-8");
                            break;
                    }
                }
            } else {
                System.out.println("未收到应答，接收数据超时！");
            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return strReceiveData;
    }
    //endregion

    //region 判断串口是否处于工作状态
    public boolean isSerialPortWorking() {
        // Serial links ask the connector. Every other link reports the flag from the last stream
        // probe, which is true only when that probe received exactly four 0x2A bytes.
        boolean isworking = false;
        if (operateType == ixvodorPrinterOperatePrinterType.serialport)
            isworking = serialPortConnect.isSerialPortWorking();
        else
            isworking = connectedListener.isSerialPortWorking();
        return isworking;
    }
    //endregion

    //region 心跳包监测器
    class ConnectedListener {
        /**
         * Set by startCheck so the next run does the first-connection check instead of a probe.
         */
        private boolean isFirstStart = false;
        /**
         * Set by stopCheck; a run that sees it skips probing and so ends with a null buffer.
         */
        private boolean isStopScan = false;
        private Timer mScanConnectionTimer;
        /**
         * Prevents overlapping runs, and makes startCheck's thread wait until a run in progress
         * ends.
         */
        private boolean isRunning_Private = false;
        /**
         * Seven bytes cut from the first-start reply of printers whose name starts with p70 but
         * not p70s; later probes for those printers append them to their 13-byte replies.
         */
        private byte[] tempP70ReceiveB5Byte;
        private boolean isSerialPortWorking = false;
        public boolean isSerialPortWorking() {
            return isSerialPortWorking;
        }

        /**
         * The timer is created only if absent. Scheduling happens on a new thread that first waits
         * out any running task, then prepares a Looper and posts the schedule call. That call
         * quits the Looper itself, so Looper.loop returns after this one message. The task runs at
         * once and then every millionSeconds ms.
         */
        public void startCheck(int millionSeconds) {
            isStopScan = false;
            isFirstStart = true;
            System.out.println("启动心跳监测！");
            if (mScanConnectionTimer == null) {
                mScanConnectionTimer = new Timer();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (isRunning_Private) {
                        try {
                            Thread.sleep(50);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    Looper.prepare();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            Looper.myLooper().quit();
                            // An offline run may have cancelled and dropped the timer while this
                            // thread waited, and in that case nothing is scheduled.
                            if (mScanConnectionTimer == null) return;
                            mScanConnectionTimer.schedule(ConnectedListenerTimerTask(), 0, millionSeconds);
                        }
                    });
                    Looper.loop();
                }
            }).start();
        }

        /**
         * Sets isStopScan and, when no run is in progress, schedules one immediate run. If that
         * run passes the task's guards, the stop flag leaves its buffer null, so it cancels and
         * drops the timer and reports the disconnect without calling closeSocket.
         */
        public void stopCheck() {
            isStopScan = true;
            System.out.println("结束心跳监测！");
            if (isRunning_Private) return; //当前正在探测中，不用开启新的线程进行数据读取
            if (mScanConnectionTimer != null) {
                mScanConnectionTimer.schedule(ConnectedListenerTimerTask(), 0);
            }
        }

        /**
         * Each run returns early on an overlapping run, a pause, a link that is neither connected
         * nor awaiting its first check, or an outside check flag, tested in that order. A non-null
         * buffer at the end counts as online and goes to the auto-check listener; null counts as
         * offline.
         */
        private synchronized TimerTask ConnectedListenerTimerTask() {
            return new TimerTask() {
                public void run() {
                    if (isRunning_Private) return;
                    if (isPausedCheckConnection()) return;
                    if (!isConnected() && !isFirstStart) return;
                    if (isCheckingConnection()) return;
                    isRunning_Private = true;
                    isRunning_Public = true;
                    byte[] buffer = null;
                    boolean isSearchedPower = false;
                    if (!isStopScan) {
                        if (isFirstStart) {
                            tempP70ReceiveB5Byte = null;
                            isFirstStart = false;
                            // Cleared during the listener call so isCheckingConnection reads false
                            // while the attribute check runs.
                            isRunning_Public = false;
                            if (iPropertyConnectedListener != null) {
                                try {
                                    //延时200毫秒后再读取
                                    Thread.sleep(200);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                buffer = iPropertyConnectedListener.CheckPrinterAttributeEvent();
                                // On a serial link to a printer that IsH50SeriesPrinter accepts, a
                                // missing reply is replaced by a one-byte placeholder, so the link
                                // still counts as connected.
                                if (ixvodorPrinterManager.IsH50SeriesPrinter(getPrinterName()) && operateType == ixvodorPrinterOperatePrinterType.serialport) {
                                    if (buffer == null) buffer = new byte[1];
                                }
                                isConnected = buffer != null;
                                isConnecting = false;
                                // The connected callback receives the Bluetooth device, BLE device
                                // or Wi-Fi info for the link, and null for serial.
                                Object parameter = null;
                                if (operateType == ixvodorPrinterOperatePrinterType.bluetooth) { //蓝牙连接方式
                                    parameter = bluetoothConnect_spp.getBluetoothDevice();
                                } else if (operateType == ixvodorPrinterOperatePrinterType.bluetooth_ble) { //蓝牙低功耗连接方式
                                    parameter = bluetoothConnect_ble.getBluetoothDevice();
                                } else if (operateType == ixvodorPrinterOperatePrinterType.wifi) { //wifi连接方式
                                    parameter = wifiConnect.getWifiInfo();
                                }
                                iPropertyConnectedListener.UpdatePrinterConnection(isConnected, parameter);
                            }
                            isRunning_Public = true;
                            String printerModel = getPrinterName();
                            printerModel = printerModel.toLowerCase(Locale.US);
                            // Replies of at least 20 bytes (8+2+3+3+4) from names starting with
                            // p70 but not p70s have bytes 13 to 19 cached for the merged probe
                            // replies later.
                            if ((buffer != null && buffer.length >= (8 + 2 + 3 + 3 + 4)) && printerModel.startsWith("p70") &&
                                    !printerModel.startsWith("p70s")) {
                                tempP70ReceiveB5Byte = new byte[(5 + 2)];
                                System.arraycopy(buffer, 13, tempP70ReceiveB5Byte, 0, tempP70ReceiveB5Byte.length);
                            }
                        } else {
                            // Serial links to such printers on the older protocol skip probing and
                            // use a one-byte placeholder, so the heartbeat never takes them
                            // offline.
                            if (ixvodorPrinterManager.IsH50SeriesPrinter(getPrinterName()) && operateType == ixvodorPrinterOperatePrinterType.serialport) {
                                if (!ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName()))
                                    buffer = new byte[1];
                                else
                                    buffer = checkConnectOperate();
                            } else {
                                buffer = checkConnectOperate();
                            }
                        }
                        // Both frames recognised below are reported with their reason and then
                        // turned into null, so the run takes the offline path. isSearchedPower
                        // keeps the generic others reason from being sent as well.
                        if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                            if (buffer != null && buffer.length >= 9 && buffer[3] == 0x2A && buffer[4] == 0x2A && buffer[5] == 0x2A && buffer[6] == 0x2A && buffer[7] == 0x2A) { //关机
                                if (iPropertyConnectedListener != null)
                                    iPropertyConnectedListener.PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason.power_off);
                                buffer = null;
                                isSearchedPower = true;
                            }
                            //新协议模块，返回如：0x66,0x06,0x00,0x11,0x00,0x83
                            if (buffer != null && buffer.length == 6 && buffer[0] == 0x66 && buffer[1] == 0x06 && buffer[2] == 0x00 && buffer[3] == 0x11 && buffer[4] == 0x00 && buffer[5] == (byte) 0x83) { //被其他设备占用
                                if (iPropertyConnectedListener != null)
                                    iPropertyConnectedListener.PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason.occupied);
                                buffer = null;
                                isSearchedPower = true;
                            }
                            // On serial links, byte 5 of a remaining reply feeds the service's
                            // battery report: the low seven bits are the level, with 0x7F meaning
                            // 100, and the top bit sets charging. Example: 0x85 gives level 5 and
                            // charging 1, while 0x7F gives 100 and not charging.
                            if (buffer != null && buffer.length >= 6 && iService != null) {
                                try { //打印机状态电量回传
                                    int power = buffer[5] & 0x7F;
                                    int chargeStatus = buffer[5] & 0x80;
                                    iService.setBatteryLevel((power == 0x7F ? 100 : power), (chargeStatus == 0x80 ? 1 : 0));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    isRunning_Public = false;
                    isRunning_Private = false;
                    if (buffer != null) { //联机
                        if (iPropertyAutoCheckStatusListener != null)
                            iPropertyAutoCheckStatusListener.OnPrinterAutoCheckStatusEvent(buffer);
                    } else { //脱机
                        // Going offline always cancels the timer, so probing only resumes after a
                        // new startCheck. closeSocket runs only when the stop did not come from
                        // stopCheck and the link still counts as connected.
                        if (mScanConnectionTimer != null) {
                            mScanConnectionTimer.cancel();
                            mScanConnectionTimer = null;
                        }
                        if (!isStopScan) {
                            System.out.println("打印机已关机或超出范围...");
                            if (isConnected()) closeSocket();
                        }
                        if (iPropertyConnectedListener != null) {
                            if (!isSearchedPower)
                                iPropertyConnectedListener.PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason.others);
                            iPropertyConnectedListener.UpdatePrinterConnection(false, null);
                        }
                    }
                }
            };
        }

        /**
         * Picks the probe by protocol, transport and name prefix, and returns the reply or null.
         * New-protocol printers get the same six-byte query over BLE, the serial service or the
         * streams. Older ones get a name-specific frame, and only over the streams.
         */
        private byte[] checkConnectOperate() {
            byte[] buffer = null;
            if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                if (operateType == ixvodorPrinterOperatePrinterType.bluetooth_ble) { //蓝牙低功耗连接方式
                    buffer = bluetoothConnect_ble.SendData(new byte[]{0x66, 0x06, 0x00, 0x10, 0x00, (byte) 0x84}, 0);
                } else if (operateType == ixvodorPrinterOperatePrinterType.serialport) { //串口
                    try {
                        buffer = iService.callIxvodorPrinterService(new byte[]{0x66, 0x06, 0x00, 0x10, 0x00, (byte) 0x84});
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    if (inStream != null && outStream != null) {
                        // Reset before each stream probe, so it reflects only the latest reply.
                        isSerialPortWorking = false;
                        if (SendData(new byte[]{0x66, 0x06, 0x00, 0x10, 0x00, (byte) 0x84}, 0) > 0) {
                            buffer = ReceiveData(0);
                            if (buffer != null && Arrays.equals(buffer, new byte[]{0x2A, 0x2A, 0x2A, 0x2A})) {
                                isSerialPortWorking = true;
                            }
                        }
                    } else {
                        System.out.println("Socket通道已关闭！");
                    }
                }
            } else if (inStream != null && outStream != null) {
                String modelName = getPrinterName();
                modelName = modelName.toLowerCase(Locale.US);
                if (modelName.startsWith("p30")) {
                    if (SendData(new byte[]{0x66, 0x05, (byte) 0xA0, 0x00, (byte) 0xF5}, 0) > 0) {
                        // Names starting with p30 expect a fixed 26-byte reply (8+2+3+3+5+5), read
                        // without a header check.
                        buffer = ReceiveData(8 + 2 + 3 + 3 + 5 + 5);
                    }
                } else if (modelName.startsWith("p70")) {
                    // Names starting with p70s get a framed reply whose length comes from its
                    // header. Other p70 names read 13 bytes and merge them with the cached
                    // first-start bytes, giving null if nothing was cached.
                    if (modelName.startsWith("p70s")) {
                        if (SendData(new byte[]{0x06, 0x00, 0x66, (byte) 0xA1, 0x06, 0x00, 0x00, (byte) 0xF3}, 0) > 0) {
                            buffer = ReceiveData(0);
                        }
                    } else {
                        if (SendData(new byte[]{0x06, 0x0A, 0x16, 0x0F, 0x00, 0x00, 0x00, 0x00, (byte) 0xA1}, 0) > 0) {
                            byte[] receiveData = ReceiveData(13);
                            if (receiveData != null && tempP70ReceiveB5Byte != null) {
                                //补上首次连接时缓存的状态字节
                                buffer = ixvodorPrinterByteHelper.byteArrayMerger(receiveData, tempP70ReceiveB5Byte);
                            }
                        }
                    }
                } else {
                    try {
                        // Any other model gets four zero bytes and a busy wait of up to 200 ms on
                        // Wi-Fi, or 100 ms otherwise, for the first bytes to arrive. Whatever is
                        // available then is returned, even an empty array, and the timer task
                        // treats any non-null array as online.
                        int waitTimeForSecond = operateType == ixvodorPrinterOperatePrinterType.wifi ? 200 : 100;//(毫秒)
                        byte[] txData = new byte[]{0x00, 0x00, 0x00, 0x00};
                        outStream.write(txData);
                        outStream.flush();
                        int numTotalBytes = 0;
                        byte[] result = new byte[]{};
                        Date dateRead = new Date();
                        while (numTotalBytes == 0 && (new Date().getTime() - dateRead.getTime()) <= waitTimeForSecond) {
                            numTotalBytes = (inStream != null) ? inStream.available() : 0;
                        }
                        if (numTotalBytes < 0) numTotalBytes = 0;
                        result = new byte[numTotalBytes];
                        isSerialPortWorking = false;
                        if (numTotalBytes > 0 && inStream != null) {
                            inStream.read(result);
                            if (Arrays.equals(result, new byte[]{0x2A, 0x2A, 0x2A, 0x2A})) {
                                isSerialPortWorking = true;
                            }
                        }
                        return result;
                    } catch (IOException e) {
                    }
                }
            } else {
                System.out.println("Socket通道已关闭！");
            }
            return buffer;
        }
    }
    //endregion

    //region 操作激发事件：连接/断开连接
    public interface IPropertyConnectedListener {
        /**
         * Called on the timer thread at the first heartbeat; a non-null return sets isConnected.
         * On the heartbeat's offline path, PrinterDisconnectReason is sent before
         * UpdatePrinterConnection with false.
         */
        byte[] CheckPrinterAttributeEvent();

        void UpdatePrinterConnection(boolean isConnected, Object event);

        void PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason reason);
    }

    public void setIPropertyConnectedListener(IPropertyConnectedListener listener) {
        iPropertyConnectedListener = listener;
    }

    /**
     * Receives every non-null heartbeat reply on the timer thread, one-byte placeholders included.
     */
    public interface IPropertyAutoCheckStatusListener {
        void OnPrinterAutoCheckStatusEvent(byte[] data);
    }

    public void setIPropertyAutoCheckStatusListener(IPropertyAutoCheckStatusListener listener) {
        iPropertyAutoCheckStatusListener = listener;
    }
    //endregion

    //region 字符集
    public enum charsetType {
        /**
         * GB2312 and GBK map to the same GBK charset both when sending and when receiving; any
         * other value uses UTF-8.
         */
        GB2312,
        GBK,
        UTF8
    }
    //endregion
}
