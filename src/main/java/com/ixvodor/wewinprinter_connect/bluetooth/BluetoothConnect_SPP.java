/*
 * Connects an Android device to a Bluetooth printer over RFCOMM and holds the resulting socket and
 * its streams for other code to use. A caller passes a MAC string or a BluetoothDevice to
 * doConnectDeviceByBluetooth, which reports the start on the calling thread and then continues on
 * a new thread. That thread switches Bluetooth on if needed, resolves the device and hands off to
 * initSocket. initSocket pairs the device if it is not yet bonded, tries a socket on a fixed
 * service UUID, then falls back to channels 1 to 30, and reports the outcome through
 * OnBluetoothConnectOver. A shared timer and flag end a socket attempt that runs past the
 * connection timeout, setStopConnection lets another thread cancel between steps, and
 * doCloseConnect releases everything.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothConnect_SPP {

    /**
     * Target device resolved by the connect worker; stays null when the address is neither a valid
     * MAC string nor a BluetoothDevice, which makes initSocket report failure.
     */
    private BluetoothDevice mBluetoothDevice = null;
    /**
     * Cached by getBluetoothAdapter and cleared by doCloseConnect, so the next lookup fetches the
     * default adapter again.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Socket of the current or last attempt; the timeout timer reads it so it can close a connect
     * call that is still blocking.
     */
    private BluetoothSocket bluetoothSocket = null;
    /**
     * Set only after a socket is connected, together with inStream; other code reads both through
     * the getters and doCloseConnect closes them.
     */
    private OutputStream outStream = null;
    private InputStream inStream = null;
    /**
     * Name of the connected printer, set only on success; empty when not connected or when the
     * device reports no name.
     */
    private String printerName = "";
    /**
     * Cancellation flag; setStopConnection(true) is not synchronized, so another thread can set it
     * while initSocket runs, and initSocket then gives up at its next check and reports false.
     */
    private boolean isStopConnection = false;
    /**
     * Milliseconds, default 10000; bounds both the wait for pairing and the timer that guards the
     * socket-connect phase.
     */
    private int ConnectionTimeout = 10 * 1000;

    /*  获取蓝牙设备 */
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    /* 获取蓝牙适配器 */
    public BluetoothAdapter getBluetoothAdapter() {
        // Lazy lookup; stays null on hardware without Bluetooth, which the connect worker treats
        // as failure.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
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

    public void setStopConnection(boolean isStopConnection) {
        this.isStopConnection = isStopConnection;
    }

    public int getConnectionTimeout() {
        return ConnectionTimeout;
    }

    public void setConnectionTimeout(int ConnectionTimeout) {
        this.ConnectionTimeout = ConnectionTimeout;
    }


    /**
     * 连接超时timer
     */
    private Timer connectTimeoutTimer;
    /**
     * Static, so shared by every instance: true while a socket attempt is guarded by the timer.
     * Whichever of the timer or the attempt first sets it to false makes the failure report; the
     * other side then returns without calling back.
     */
    private static boolean isCheckingConnectionTimeout = false;

    /**
     * 蓝牙连接超时时长
     */
    private static final int BLUETOOTH_CONNECT_TIMEOUT = 10;

    /**
     * Returns right after starting the worker thread; OnBluetoothConnectStart runs on the caller's
     * thread, OnBluetoothConnectOver later on the worker or timer thread. Because initSocket locks
     * the same instance, a second call blocks while an earlier attempt is still inside initSocket.
     */
    public synchronized void doConnectDeviceByBluetooth(final Object mAddress, final IBluetoothSPPConnectionInterface iBluetoothConnectionInterface) {
        if (iBluetoothConnectionInterface != null) {
            iBluetoothConnectionInterface.OnBluetoothConnectStart();
        }
        // Clears a cancel left from a previous attempt so this one can run.
        setStopConnection(false);
        new Thread(new Runnable() {
            @Override
            public void run() {

                //开启蓝牙设备
                doOpenBluetooth();

                //获取蓝牙适配器失败
                if (getBluetoothAdapter() == null) {
                    System.out.println("获取蓝牙设备失败！");
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }
                    return;
                }

                //蓝牙设备未启动
                if (!getBluetoothAdapter().isEnabled()) {
                    System.out.println("蓝牙设备未启动！");
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }
                    return;
                }

                //获取连接设备失败
                if (mAddress == null) {
                    System.out.println("获取连接设备失败！");
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }
                    return;
                }

                // A String must pass checkBluetoothAddress, which expects a colon-separated
                // uppercase MAC; an invalid string only logs, so mBluetoothDevice keeps whatever
                // value it already had.
                if (mAddress instanceof String) {
                    String macAddress = (String) mAddress;
                    if (BluetoothAdapter.checkBluetoothAddress(macAddress)) {
                        mBluetoothDevice = getBluetoothAdapter().getRemoteDevice(macAddress);
                    } else {
                        System.out.println("蓝牙地址无效！");
                    }
                } else if (mAddress instanceof BluetoothDevice){
                    BluetoothDevice mDevice = (BluetoothDevice) mAddress;
                    mBluetoothDevice = mDevice;
                } else{
                    // Any other type clears the device so initSocket reports failure.
                    mBluetoothDevice = null;
                }
                
                initSocket(iBluetoothConnectionInterface);
            }
        }).start();
    }

    /**
     * Runs on the worker thread; every early exit reports false through the callback. Steps run in
     * order: name lookup, cancel check, pairing, socket on the service UUID, channel scan, then
     * stream setup.
     */
    private synchronized void initSocket(IBluetoothSPPConnectionInterface iBluetoothConnectionInterface) {
        if (mBluetoothDevice == null) {
            bluetoothSocket = null;
            System.out.println("连接失败，未获取远程设备！");
            if (iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        String PrinterName = "";
        try {
            // getName can throw, so a failure here ends the attempt; null becomes an empty string
            // so the later toLowerCase calls work.
            PrinterName = (mBluetoothDevice.getName() == null) ? "" : mBluetoothDevice.getName();
        } catch (Exception ex) {
            bluetoothSocket = null;
            System.out.println("连接失败，无法获取打印机名！");
            if (iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        if (isStopConnection()) {
            bluetoothSocket = null;
            System.out.println("连接取消！");
            if (iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        /* 判断蓝牙设备是否配对 */
        boolean isBond = false;
        if (mBluetoothDevice != null && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            System.out.println("请求配对！");
            Method m = null;
            try {
                // From API 19 createBond is public; older releases reach the same method by
                // reflection and parse its boolean result from toString.
                if (Build.VERSION.SDK_INT >= 19) {
                    if (!mBluetoothDevice.createBond()) {
                        bluetoothSocket = null;
                        System.out.println("配对失败！");
                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                        return;
                    }
                } else {
                    m = BluetoothDevice.class.getMethod("createBond");
                    String returnvalue = (m.invoke(mBluetoothDevice)).toString();
                    if (!Boolean.parseBoolean(returnvalue)) {
                        bluetoothSocket = null;
                        System.out.println("配对失败！");
                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                        return;
                    }
                }
                System.out.println("等待配对...");
                // Marks that pairing was requested here, so the check after the loop can tell a
                // failed pairing from a device that was already bonded.
                isBond = true;
                
                // Polls every 100 ms until bonded, cancelled or past the timeout; with the default
                // 10000 ms that is about 100 polls. A timeout only breaks out, leaving the bond
                // check below to report failure.
                Date dt1 = new Date();
                while (null != mBluetoothDevice && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (isStopConnection()) {
                        isBond = false;
                        bluetoothSocket = null;
                        System.out.println("连接取消！");
                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                        return;
                    }
                    
                    if ((new Date().getTime() - dt1.getTime()) > getConnectionTimeout()) {
                        bluetoothSocket = null;
                        System.out.println("配对超时！");
                        break;
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (Exception localException) {
                            localException.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                isBond = false;
                bluetoothSocket = null;
                System.out.println("无法配对！");
                if (iBluetoothConnectionInterface != null) {
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }
                return;
            }
        }

        /* 校验配对结果 */
        if (mBluetoothDevice == null) {
            bluetoothSocket = null;
            System.out.println("连接失败，未获取远程设备！");
            if (iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        } else if (isBond == true && ((mBluetoothDevice != null && mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED))) {
            System.out.println("配对失败！");
            if (iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        } else if (isBond) {
            System.out.println("配对成功！");
        }

        System.out.println("开始Socket连接！");

        //取消搜索设备，节约资源
        getBluetoothAdapter().cancelDiscovery();

        /* 尝试通过SPP_UUID创建通信 */
        if (mBluetoothDevice == null || (mBluetoothDevice.getBondState() != BluetoothDevice.BOND_BONDED)) {
        } else {
            // Before the blocking connect, a one-shot timer is armed for the connection timeout;
            // any older timer is cancelled first so only one watches the socket.
            try {
                /*创建连接Socket超时起始监控动作*/
                isCheckingConnectionTimeout = true;
                if (connectTimeoutTimer != null) {
                    connectTimeoutTimer.cancel();
                }
                connectTimeoutTimer = new Timer();
                // If the attempt is still running when this fires, the timer clears the flag,
                // closes the socket to unblock connect, and reports failure itself.
                connectTimeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (!isCheckingConnectionTimeout) {
                            return;
                        }
                        isCheckingConnectionTimeout = false;
                        BluetoothSocket timeoutSocket = bluetoothSocket;
                        if (timeoutSocket != null) {
                            try {
                                timeoutSocket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        System.out.println("打印机连接超时！");
                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                    }
                }, getConnectionTimeout());
                
                // A fixed service UUID is tried first; connect returns once connected or throws on
                // failure or when the timer closes the socket.
                bluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                ////接口说明：连接设备，会阻塞，直到成功或抛出异常
                bluetoothSocket.connect();
            } catch (Exception ex) {
                /*判断检测状态，如果为false，则表示Socket连接超时*/
                if (!isCheckingConnectionTimeout) {
                    return;
                }
                bluetoothSocket = null;
                String msgStr = String.valueOf(ex.getMessage());
                System.out.println("创建蓝牙通信失败［SPP_UUID］，原因：" + msgStr);

                // This message ends the attempt as printer not switched on, unless the lowercased
                // name passes the H50 series check, in which case the code goes on to the channel
                // scan.
                if (msgStr.contains("socket might closed or timeout") == true) {
                    if (ixvodorPrinterManager.IsH50SeriesPrinter(PrinterName.toLowerCase(Locale.US))) {
                    } else {
                        isCheckingConnectionTimeout = false;
                        bluetoothSocket = null;
                        System.out.println("打印机未开机！");
                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                        return;
                    }
                }

                if (isStopConnection()) {
                    isCheckingConnectionTimeout = false;
                    bluetoothSocket = null;
                    System.out.println("连接取消！");
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }
                    return;
                }
            }
        }

        /* 尝试不同通道创建通信 */
        if (bluetoothSocket == null && mBluetoothDevice != null && !isStopConnection()) {
            // Runs only when the UUID socket failed. For each channel 1 to 30 it tries
            // createRfcommSocket and then createInsecureRfcommSocket via reflection, stopping at
            // the first connect that succeeds. Up to 60 connect calls can run, all under the
            // single timer armed above, so the timer can end the scan early.
            for (int i = 1; i < 31; i++) {
                // Stops without reporting once the timer has fired, since the timer already
                // reported the failure.
                if (!isCheckingConnectionTimeout) {
                    return;
                }
                if (mBluetoothDevice == null) {
                    isCheckingConnectionTimeout = false;
                    bluetoothSocket = null;
                    System.out.println("连接失败，未获取远程设备！");
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }
                    return;
                }

                if (isStopConnection()) {
                    isCheckingConnectionTimeout = false;
                    bluetoothSocket = null;
                    System.out.println("连接取消！");
                    if (iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }
                    return;
                }

                /* 创建Rfcomm通信 */
                try {
                    // On success bluetoothSocket keeps the connected socket and the loop ends; on
                    // failure the insecure attempt below overwrites it.
                    Method m = mBluetoothDevice.getClass().getMethod("createRfcommSocket", int.class);
                    bluetoothSocket = (BluetoothSocket) m.invoke(mBluetoothDevice, i);
                    bluetoothSocket.connect();
                    break;
                } catch (Exception ex) {
                    /*判断检测状态，如果为false，则表示Socket连接超时*/
                    if (!isCheckingConnectionTimeout) {
                        return;
                    }
                    String msgStr = String.valueOf(ex.getMessage());
                    System.out.println("创建蓝牙通信失败［端口" + i + "、Rfcomm］，原因：" + msgStr);
                    
                    if (msgStr.contains("socket might closed or timeout") == true) {
                        if (ixvodorPrinterManager.IsH50SeriesPrinter(PrinterName.toLowerCase(Locale.US))) {
                        } else {
                            isCheckingConnectionTimeout = false;
                            bluetoothSocket = null;
                            System.out.println("打印机未开机！");
                            if (iBluetoothConnectionInterface != null) {
                                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                            }
                            return;
                        }
                    }

                    if (isStopConnection()) {
                        isCheckingConnectionTimeout = false;
                        bluetoothSocket = null;
                        System.out.println("连接取消！");
                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                        return;
                    }
                }

                /* 创建InsecureRfcomm通信 */
                try {
                    Method m = mBluetoothDevice.getClass().getMethod("createInsecureRfcommSocket", int.class);
                    bluetoothSocket = (BluetoothSocket) m.invoke(mBluetoothDevice, i);
                    bluetoothSocket.connect();
                    break;
                } catch (Exception ex) {
                    /*判断检测状态，如果为false，则表示Socket连接超时*/
                    if (!isCheckingConnectionTimeout) {
                        return;
                    }
                    String msgStr = String.valueOf(ex.getMessage());
                    System.out.println("创建蓝牙通信失败［端口" + i + "、Insecure］，原因：" + ex.getMessage());
                    if (msgStr.contains("socket might closed or timeout") == true) {
                        if (ixvodorPrinterManager.IsH50SeriesPrinter(PrinterName.toLowerCase(Locale.US))) {
                        } else {
                            isCheckingConnectionTimeout = false;
                            bluetoothSocket = null;
                            System.out.println("打印机未开机！");
                            if (iBluetoothConnectionInterface != null) {
                                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                            }
                            return;
                        }
                    }

                    if (isStopConnection()) {
                        isCheckingConnectionTimeout = false;
                        bluetoothSocket = null;
                        System.out.println("连接取消！");
                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                        return;
                    }
                    // Cleared so that, after the last channel, the check below sees no socket.
                    bluetoothSocket = null;
                }
            }
        }

        /* 判断Socket是否连接 */
        Boolean result = false;
        // Success needs a socket that reports connected; the streams and printer name are stored
        // only then.
        if (bluetoothSocket == null || !bluetoothSocket.isConnected()) {
            result = false;
            System.out.println("连接Socket失败！");
        } else {
            try {
                outStream = bluetoothSocket.getOutputStream();
                inStream = bluetoothSocket.getInputStream();
                printerName = PrinterName;
                result = true;
                if (PrinterName != null) {
                    result = true;
                    System.out.println("连接Socket成功！");
                } else {
                    result = false;
                    System.out.println("获取打印机名失败！");
                }
            } catch (Exception ex) {
                result = false;
                System.out.println("获取数据流失败！");
            }
        }

        // Ends the timer's watch before reporting, so a later firing of the still-scheduled timer
        // returns without a second report.
        isCheckingConnectionTimeout = false;
        if (iBluetoothConnectionInterface != null) {
            iBluetoothConnectionInterface.OnBluetoothConnectOver(result);
        }
    }

    /**
     * 关闭蓝牙连接，清空参数
     */
    public void doCloseConnect() {
        // Clears adapter, device, streams and socket in that order: input is closed, output is
        // flushed and closed, then the socket. Each close error is printed and ignored so the
        // remaining steps still run.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
            mBluetoothAdapter = null;
        }
        if (mBluetoothDevice != null) {
            mBluetoothDevice = null;
        }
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
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            bluetoothSocket = null;
        }
        printerName = "";
        // Resets the cancel flag, so an attempt still in initSocket no longer sees a cancel.
        setStopConnection(false);
    }

    /**
     * 开启蓝牙
     */
    public void doOpenBluetooth() {
        // Does nothing when Bluetooth is missing or already on.
        if (getBluetoothAdapter() == null) {
            return;
        }
        try {
            if (getBluetoothAdapter().isEnabled()) {
                return;
            }
            System.out.println("启动蓝牙设备！");

            //开启蓝牙设备
            if (!getBluetoothAdapter().enable()) {
                System.out.println("启动蓝牙设备失败！");
                return;
            }

            // Polls every 500 ms for about 6 s: elapsed time is cut to whole seconds, so 5999 ms
            // gives 5 and keeps waiting while 6000 ms gives 6 and stops. A timeout only logs; the
            // connect worker checks isEnabled itself afterwards.
            boolean ReadyFlag = true;
            Date dt1 = new Date();
            while (!getBluetoothAdapter().isEnabled()) {
                if (((new Date().getTime() - dt1.getTime()) / 1000) > 5) {
                    ReadyFlag = false;
                    break;
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (Exception localException) {
                        localException.printStackTrace();
                    }
                }
            }

            if (!ReadyFlag) {
                System.out.println("启动蓝牙设备失败======>超时！");
            }
        } catch (Exception ex) {
            System.out.println("启动蓝牙设备失败，原因：" + ex.getMessage());
        }
    }

    /**
     * 关闭蓝牙
     */
    public void doCloseBluetooth() {
        // getBluetoothAdapter fills mBluetoothAdapter first, so the field used next is not null.
        if (getBluetoothAdapter() == null) {
            return;
        }
        mBluetoothAdapter.disable();
    }

    /**
     * Callbacks for a connect attempt: start is called synchronously by
     * doConnectDeviceByBluetooth, the outcome later from a background thread.
     */
    public interface IBluetoothSPPConnectionInterface {
        public void OnBluetoothConnectStart();

        public void OnBluetoothConnectOver(boolean connect);
    }

    /**
     * A positive ConnectTimeout in milliseconds replaces the stored timeout for this and later
     * calls; zero or negative keeps the current value, so 0 leaves the default of 10000.
     */
    public synchronized void doConnectDeviceByBluetooth(final Object mAddress, final IBluetoothSPPConnectionInterface iBluetoothConnectionInterface, int ConnectTimeout) {
        if (ConnectTimeout > 0) {
            setConnectionTimeout(ConnectTimeout);
        }
        doConnectDeviceByBluetooth(mAddress, iBluetoothConnectionInterface);
    }
}
