/*
 * Manages one BLE GATT link to a printer and sends byte commands over it, reporting results
 * through IBluetoothBLEConnectionInterface. A connect request passes a run of checks, can first
 * scan for the target address, and then runs doConnect. The GATT callbacks continue the sequence:
 * service discovery, an MTU request, and selection of a write characteristic and a notify
 * characteristic from one of two known services. SendData splits a buffer into writeMTU-sized
 * chunks and writes them with retries, then blocks while onCharacteristicChanged builds the reply
 * in readBufferArray. Several threads share connectStatus, mBluetoothGatt and the read and write
 * flags: the calling thread, the main-looper Handler, the GATT callback thread and the scan Timer.
 * A send succeeds only after onMtuChanged has set connectStatus to connected, and doCloseConnect
 * returns everything to disconnected.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The connect and send entry points are synchronized on this instance, but the GATT callbacks,
 * Handler runnables and scan Timer are not. Flags such as isReadingBuffer, isWritingBuffer and
 * connectStatus are therefore read and written from several threads with no common lock.
 */
public class BluetoothConnect_BLE {
    /**
     * Records which of the two service UUID sets setBluetoothGattCharacteristic found. The choice
     * changes how onCharacteristicChanged reads a reply's length: old_printer reads one byte at
     * index 1, and new_printer reads a little-endian 16-bit value at indexes 1 and 2.
     */
    private enum UUIDType{
        old_printer,
        new_printer}

    /**
     * Drives the connect sequence from connectGatt through discovery and the MTU exchange to
     * connected. Each callback that continues the sequence first checks isStopConnection and, if
     * it is set, closes the gatt and stops there.
     */
    private class mBluetoothGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // On a stop request the gatt is closed whatever newState is. Failure is reported only
            // while the connect is still connecting or discovering, so a link that was already up
            // and is then cancelled reports nothing from here.
            if (isStopConnection()) {
                gatt.close();
                if(connectStatus == ConnectStatus.connecting || connectStatus == ConnectStatus.discovering){
                    System.out.println("连接取消！");
                    if(iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                    }
                }
                return;
            }

            if (newState == BluetoothGatt.STATE_CONNECTING) {
                // 正在连接
                System.out.println("正在连接...");
            } else if (newState == BluetoothGatt.STATE_DISCONNECTING) {
                // 正在断开
                gatt.close();
                System.out.println("正在断开连接...");
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // 断开
                gatt.close();
                // A disconnect counts as a failed connect only while one is in progress. Status
                // goes back to disconnected before any retry because doConnect returns at once
                // unless the status is disconnected.
                if(connectStatus == ConnectStatus.connecting || connectStatus == ConnectStatus.discovering){
                    System.out.println("连接蓝牙BLE失败，状态码："+status);
                    connectStatus = ConnectStatus.disconnected;

                    // Status 133 starts a fresh LE doConnect instead of reporting failure. No
                    // retry count is kept, and each doConnect call removes and re-posts
                    // connectTimeoutRunnable, so the connect timeout starts again with every
                    // retry.
                    if(status == 133){
                        System.out.println("自动重连...");
                        doConnect(ConnectTypeEnum.TRANSPORT_LE);
                    }else {
                        if (iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                    }
                }else {
                    System.out.println("断开连接...");
                }
            } else if (newState == BluetoothGatt.STATE_CONNECTED) {
                // 已连接
                if(connectStatus == ConnectStatus.connected){
                    // Reached when STATE_CONNECTED arrives while connectStatus is already
                    // connected. Success is reported again and the connect timer is cancelled.
                    System.out.println("连接蓝牙BLE成功！");
                    connectStatus = ConnectStatus.connected;
                    mHandler.removeCallbacks(connectTimeoutRunnable);

                    if(iBluetoothConnectionInterface != null) {
                        iBluetoothConnectionInterface.OnBluetoothConnectOver(true);
                    }
                }else {
                    // Normal path after the first STATE_CONNECTED: start service discovery and go
                    // on in onServicesDiscovered.
                    System.out.println("开始搜索Services！");
                    if(!gatt.discoverServices()){
                        gatt.close();
                        System.out.println("连接蓝牙BLE失败，搜索Services失败！");

                        if(iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                    }else {
                        // discovering is set only when the stack accepts discoverServices. This is
                        // the state that setBleMtu checks before it calls onMtuChanged itself.
                        connectStatus = ConnectStatus.discovering;
                    }
                }
            }
        }

        /**
         * After services are found, the device name is read into printerName and
         * setBleMtu(DEFAULT_MTU) is called. The connection completes in onMtuChanged, either from
         * the stack or from setBleMtu's direct call when requestMtu is refused.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (isStopConnection()) {
                gatt.close();
                System.out.println("连接取消！");
                if(iBluetoothConnectionInterface != null) {
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close();
                System.out.println("连接蓝牙BLE失败，搜索Services失败！");

                if(iBluetoothConnectionInterface != null) {
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }
                return;
            }

            // A device with no readable name fails the connect. printerName is then set back to
            // "", so getPrinterName does not return null after this path.
            printerName = mBluetoothDevice == null ? null : mBluetoothDevice.getName();
            if(printerName == null){
                gatt.close();
                printerName = "";
                System.out.println("连接蓝牙BLE失败，未获取到打印机名！");

                if(iBluetoothConnectionInterface != null) {
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }
                return;
            }

            // 修改MTU
            setBleMtu(DEFAULT_MTU);
        }

        /**
         * Builds one reply from one or more notification packets. Each packet is added to
         * readBufferArrays, and the whole list is joined again on every call. isReadingBuffer is
         * cleared once the reply counts as complete, which ends the polling loop in readData.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Packets are dropped when SendDataPro asked for no reply, or when no readData is
            // waiting. Late packets from a request that timed out are lost for that reason.
            if(isNotReadBuffer || !isReadingBuffer || characteristic == null || characteristic.getValue() == null){
                return;
            }

            if(isOutputDebugMessage()) {
                System.out.print("系统回调内容：===========>");
                ixvodorPrinterByteHelper.printHexString(characteristic.getValue());
            }

            byte[] tempBuff = characteristic.getValue();

            if(tempBuff.length < 1){
                return;
            }

            // 以0x23 0x23开头的数据去掉前4个字节
            byte[] tempReadBuff;
            // A packet starting 0x23 0x23 loses its first four bytes. For example, a 10-byte
            // packet of that kind adds 6 bytes. A packet of exactly 4 bytes with that start fails
            // the length test and is kept whole.
            if(tempBuff.length > 4 && tempBuff[0] == 0x23 && tempBuff[1] == 0x23){
                tempReadBuff = new byte[tempBuff.length - 4];
                System.arraycopy(characteristic.getValue(), 4, tempReadBuff, 0, tempReadBuff.length);
            }else {
                tempReadBuff = tempBuff;
            }

            // The stored packets are joined in arrival order, so byte 0 of the joined buffer is
            // byte 0 of the first packet, after any header stripping.
            readBufferArrays.add(tempReadBuff);

            int tempBufferLength = 0;
            for (byte[] bytes : readBufferArrays) {
                tempBufferLength += bytes.length;
            }

            byte[] tempAllReadBuff;
            if(tempBufferLength < 3){
                // 数据内容至少包含类型、长度字段，数据区域可以省略
                return;
            }else {
                tempAllReadBuff = new byte[tempBufferLength];
                int totalOffset = 0;
                for (byte[] bytes : readBufferArrays) {
                    System.arraycopy(bytes, 0, tempAllReadBuff, totalOffset, bytes.length);
                    totalOffset += bytes.length;
                }
            }

            // A joined buffer that starts 0x2A 0x2A is taken as complete at once, whatever its
            // length. It replaces readBufferArray, so the receiveCount that SendData set in
            // advance is ignored for this kind of reply.
            if(tempAllReadBuff[0] == 0x2A && tempAllReadBuff[1] == 0x2A){
                readBufferArray = tempAllReadBuff;

                // 成功读取完整数据
                isReadingBuffer = false;
                mHandler.removeCallbacks(readDataTimeoutRunnable);
                return;
            }

            // The expected size comes from the reply only when readBufferArray is empty, meaning
            // SendData was called with receiveCount 0. Any positive receiveCount is used as the
            // expected total size in place of the length field.
            int dataContentLength = 0;
            if(readBufferArray.length == 0){
                if(uuidType == UUIDType.old_printer){
                    dataContentLength = tempAllReadBuff[1] & 0xFF;
                }else {
                    // Little-endian length for the newer service. With byte 1 = 0x10 and byte 2 =
                    // 0x01 the value is 0x0110 = 272, and the buffer is sized to 272 bytes.
                    dataContentLength = (tempAllReadBuff[2] & 0xFF) << 8 | (tempAllReadBuff[1] & 0xFF);
                }
                readBufferArray = new byte[dataContentLength];
            }

            // The expected size counts from byte 0 of the joined stream, so the type and length
            // bytes are included. For example, with 5 bytes expected and packets of 3 and 4 bytes,
            // the total of 7 passes the test, the first 5 bytes are copied and 2 are dropped. An
            // expected size of 0 never passes this test, so such a read ends by timeout.
            if(readBufferArray.length != 0 && tempBufferLength >= readBufferArray.length) {
                System.arraycopy(tempAllReadBuff, 0, readBufferArray, 0, readBufferArray.length);

                // 成功读取完整数据
                isReadingBuffer = false;
                mHandler.removeCallbacks(readDataTimeoutRunnable);
                return;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        /**
         * A failed write callback clears the chunk state. With isWritingBuffer false, the loops in
         * SendData and SendDataPro stop at their next check of that flag.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                isWritingBuffer = false;
                writeBufferArrayIndex = 0;
                writeBufferArray = null;
                System.out.println("蓝牙BLE写入数据失败，状态码："+status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        /**
         * Last step of the connect sequence. It runs for both the stack's MTU result and the
         * direct call from setBleMtu, and it alone sets connectStatus to connected on the normal
         * path.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (isStopConnection()) {
                gatt.close();
                System.out.println("连接取消！");
                if(iBluetoothConnectionInterface != null) {
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }
                return;
            }

            // The payload per write is the MTU less the 3-byte ATT write header. For example, 23
            // gives 20 and 512 gives 509. writeData cuts every outgoing buffer to this size.
            writeMTU = mtu - 3;

            if(writeMTU <= 0){
                gatt.close();
                System.out.println("蓝牙BLE的MTU值不可用，当前值为" + mtu + "！");

                if(iBluetoothConnectionInterface != null) {
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }
                return;
            }

            // A failed MTU status is only logged. Setup continues with the mtu value passed in,
            // which setBleMtu sets to DEFAULT_MTU when it calls this method itself.
            if(status == BluetoothGatt.GATT_SUCCESS){
                System.out.println("蓝牙BLE的MTU值设置成功，当前值为" + mtu + "！");
            }else {
                System.out.println("蓝牙BLE的MTU值设置失败，当前值为" + mtu + "！");
            }

            // 获取可读写的characteristic
            setBluetoothGattCharacteristic(gatt);

            // notifyCharacteristic is assigned only when setCharacteristicNotification's
            // descriptor write returns true, so a notify characteristic that exists but could not
            // be enabled also fails the connect here.
            if (writeCharacteristic == null || notifyCharacteristic == null) {
                gatt.close();
                System.out.println("连接蓝牙BLE失败，未获取到对应UUID的套接字 ！");

                if(iBluetoothConnectionInterface != null) {
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }
            } else {
                System.out.println("连接蓝牙BLE成功！");
                connectStatus = ConnectStatus.connected;
                mHandler.removeCallbacks(connectTimeoutRunnable);

                if(iBluetoothConnectionInterface != null) {
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(true);
                }
            }
        }
    }

    /**
     * Mapped onto the BluetoothDevice TRANSPORT_* values in doConnect. Every call of doConnect in
     * this class passes TRANSPORT_LE.
     */
    private enum ConnectTypeEnum {
        TRANSPORT_AUTO,
        TRANSPORT_BREDR,
        TRANSPORT_LE
    }

    /**
     * Usual order: disconnected, then connecting in doConnect, then discovering once discovery is
     * accepted, then connected in onMtuChanged. Failure paths and doCloseConnect set it back to
     * disconnected.
     */
    private enum ConnectStatus {
        connecting, connected, disconnected, discovering
    }

    /**
     * OnBluetoothConnectStart is called at the start of every connect request.
     * OnBluetoothConnectOver can be called more than once for one attempt: a cancel can report
     * from both setStopConnection's delayed check and a GATT callback.
     */
    public interface IBluetoothBLEConnectionInterface {
        void OnBluetoothConnectStart();
        void OnBluetoothConnectOver(boolean isSuccess);
    }

    private Context mContext;

    private Context getContext() {
        return mContext;
    }

    /**
     * A null context is ignored and the earlier one is kept. The stored value is whatever the
     * shared utility's getApplicationContext returns for the given context.
     */
    public void setContext(Context context) {
        if (context == null) {
            return;
        }
        this.mContext = ixvodorPrinterCommonUtil.getApplicationContext(context);
    }

    public BluetoothConnect_BLE(Context context) {
        setContext(context);

        // Because the Handler uses the main looper, posted doConnect calls and both timeout
        // runnables run on the main thread, apart from the direct timeout call in readData.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Highest MTU that setBleMtu will request.
     */
    private static final int DEFAULT_MAX_MTU = 512;
    /**
     * Default read timeout in seconds. ReadDataTimeout stores it as 2000 ms.
     */
    private static final int BLUETOOTH_READ_TIMEOUT = 2;
    /**
     * Maximum time, in seconds, that writeData keeps retrying one chunk.
     */
    private static final int BLUETOOTH_WRITE_TIMEOUT = 1;
    /**
     * Used only by doOpenBluetooth as its wait limit, in seconds.
     */
    private static final int BLUETOOTH_SERACH_CONNECT_TIMEOUT = 5;
    /**
     * A negative value makes the default ConnectionTimeout -1000 ms, so doConnect posts no connect
     * timer until setConnectionTimeout sets a positive value.
     */
    private static final int BLUETOOTH_CONNECT_TIMEOUT = -1;

    /**
     * UUIDs of the older service set. They are tried only when the new service is absent.
     */
    private static final String UUIDSTR_ESPRESSIF_SERVICE = "49535343-FE7D-4AE5-8FA9-9FAFD205E455";
    private static final String UUIDSTR_ESPRESSIF_WRITE = "49535343-8841-43F4-A8D4-ECBE34729BB3";
    private static final String UUIDSTR_ESPRESSIF_NOTIFY = "49535343-1E4D-4BD9-BA61-23C647249616";

    /**
     * UUIDs of the newer service set. setBluetoothGattCharacteristic checks these first.
     */
    public static final String UUIDSTR_ESPRESSIF_NEW_SERVICE = "0000ABF0-0000-1000-8000-00805F9B34FB";
    private static final String UUIDSTR_ESPRESSIF_NEW_WRITE = "0000ABF1-0000-1000-8000-00805F9B34FB";
    private static final String UUIDSTR_ESPRESSIF_NEW_NOTIFY = "0000ABF2-0000-1000-8000-00805F9B34FB";

    /**
     * The standard Client Characteristic Configuration descriptor, written to turn notifications
     * or indications on and off.
     */
    private static final String UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    private Handler mHandler;

    /**
     * Filled lazily by getBluetoothAdapter and then reused for the life of the object.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothDevice mBluetoothDevice = null;
    private String printerName = "";
    private boolean isSearchingDevice = false;

    /**
     * Used both as the MTU requested after discovery and as the lower bound in setBleMtu, so the
     * request equals DEFAULT_MTU capped at DEFAULT_MAX_MTU.
     */
    private int DEFAULT_MTU = 23;//蓝牙连接MTU值(默认23)

    public boolean isOutputDebugMessage() {
        return isOutputDebugMessage;
    }

    public void setOutputDebugMessage(boolean outputDebugMessage) {
        isOutputDebugMessage = outputDebugMessage;
    }

    public boolean isWritingBuffer() {
        return isWritingBuffer;
    }

    public boolean isReadingBuffer() {
        return isReadingBuffer;
    }

    /**
     * Takes effect at the next connection, when onServicesDiscovered requests the MTU. Values
     * above 512 are capped when the request is made.
     */
    public void setBleMTU(int mtu){
        DEFAULT_MTU = mtu;
    }

    /**
     * Prefers BluetoothManager on API 18 and later and falls back to getDefaultAdapter. The result
     * can still be null on hardware without Bluetooth, which doConnectDeviceByBluetooth checks.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager bluetoothManager = (BluetoothManager)getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager != null) {
                    mBluetoothAdapter = bluetoothManager.getAdapter();
                }
            }
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        return mBluetoothAdapter;
    }

    /**
     * The scanner can be null while Bluetooth is off, so the scan code checks it before each use.
     */
    public BluetoothLeScanner getBluetoothLeScanner() {
        return getBluetoothAdapter().getBluetoothLeScanner();
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public String getPrinterName() {
        return printerName;
    }
    /**
     * Set by SendDataPro and cleared by SendData. While it is true, onCharacteristicChanged drops
     * every notification.
     */
    private boolean isNotReadBuffer = false;
    /**
     * Handshake between readData, which sets it and polls it, and onCharacteristicChanged or
     * readDataTimeoutRunnable, which clear it. writeData also waits on it before each chunk.
     */
    private boolean isReadingBuffer = false;
    /**
     * Raw packets of the reply being built, after header stripping. SendData, SendDataPro and the
     * read timeout clear it.
     */
    private List<byte[]> readBufferArrays = new ArrayList<byte[]>();
    /**
     * The reply readData returns. SendData sizes it in advance to receiveCount, and the read
     * timeout sets it to null.
     */
    private byte[] readBufferArray = null;
    /**
     * Copy of the outgoing bytes that writeData slices by writeBufferArrayIndex * writeMTU.
     */
    private byte[] writeBufferArray = null;
    private boolean isWritingBuffer = false;
    /**
     * Zero-based chunk number. Chunk n starts at byte n * writeMTU.
     */
    private int writeBufferArrayIndex = 0;
    /**
     * Defaults to new_printer and stays unchanged when neither known service is found.
     */
    private UUIDType uuidType = UUIDType.new_printer;
    private boolean isOutputDebugMessage = false;

    public boolean isStopConnection() {
        return isStopConnection;
    }

    /**
     * true stops a running scan and, one second later, reports failure if connectStatus is not
     * disconnected. This covers an established link as well, so calling it after a successful
     * connect leads to OnBluetoothConnectOver(false). The GATT callbacks also read this flag and
     * close the gatt.
     */
    public void setStopConnection(boolean stopConnection) {
        isStopConnection = stopConnection;
        if (isStopConnection) {
            // doStopDiscovery ends with onFailedEvent, which prints the cancel message because the
            // flag is already set at this point.
            if (isSearchingDevice && discoveryBLEDevice != null) {
                discoveryBLEDevice.doStopDiscovery();
            }

            // The delayed check gives the GATT callbacks one second to notice the flag before this
            // fallback reports.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (connectStatus != ConnectStatus.disconnected) {
                        System.out.println("连接取消！");
                        if(iBluetoothConnectionInterface != null) {
                            iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Value in milliseconds. A value of zero or less turns off the connect timer in doConnect. A
     * value above 5000 also lengthens the search timeout in DiscoveryBLEDevice.
     */
    public void setConnectionTimeout(int ConnectionTimeout) {
        this.ConnectionTimeout = ConnectionTimeout;
    }

    /**
     * A value of zero or less becomes 2000 ms, so values set through here always leave readData
     * with a timeout.
     */
    public void setReadDataTimeout(int ReadDataTimeout) {
        if(ReadDataTimeout > 0) {
            this.ReadDataTimeout = ReadDataTimeout;
        }else {
            this.ReadDataTimeout = 2 * 1000;
        }
    }

    /**
     * Starts at -1000, which turns the connect timer off.
     */
    private int ConnectionTimeout = BLUETOOTH_CONNECT_TIMEOUT * 1000;
    private int ReadDataTimeout = BLUETOOTH_READ_TIMEOUT * 1000;

    /**
     * Cleared at the start of every connect request and by doCloseConnect.
     */
    private boolean isStopConnection = false;
    private ConnectStatus connectStatus = ConnectStatus.disconnected;
    private IBluetoothBLEConnectionInterface iBluetoothConnectionInterface;
    /**
     * Replaced by each connect request that needs a search, so setStopConnection can only stop the
     * most recent search.
     */
    private DiscoveryBLEDevice discoveryBLEDevice = null;
    private boolean isDoSearchDevice = false;

    /**
     * When true, the target address must appear in a scan before connectGatt is called.
     */
    public void setDoSearchDevice(boolean isDoSearchDevice) {
        this.isDoSearchDevice = isDoSearchDevice;
    }

    /**
     * Needs API 18 or later and the system BLE feature. A null context or an older API gives
     * false.
     */
    public boolean isSurpportedBLE(Context context) {
        if (context == null) {
            System.out.println("判断是否支持蓝牙BLE失败，Context为null！");
            return false;
        } else if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            return false;
        }
    }

    /**
     * 检查位置服务的状态
     */
    public boolean isEnabledLocationService(Context context) {
        if (context == null) {
            System.out.println("判断是否启动GPS定位失败，Context为null！");
            return false;
        }

        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // Either the GPS provider or the network provider is enough. doConnectDeviceByBluetooth
        // refuses to connect when both are off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Only a positive timeout replaces the stored one. Zero or a negative value keeps the previous
     * ConnectionTimeout and does not reset it to the default.
     */
    public synchronized void doConnectDeviceByBluetooth(final Object device, IBluetoothBLEConnectionInterface interface1, int ConnectionTimeout){
        if(ConnectionTimeout > 0){
            setConnectionTimeout(ConnectionTimeout);
        }

        doConnectDeviceByBluetooth(device, interface1);
    }

    /**
     * Each failed check reports OnBluetoothConnectOver(false) and returns. device may be a MAC
     * address string, which is validated, or a BluetoothDevice. Any other type, or an invalid
     * address, fails with "remote device not found".
     */
    private synchronized void doConnectDeviceByBluetooth(final Object device, final IBluetoothBLEConnectionInterface interface1) {
        iBluetoothConnectionInterface = interface1;

        if(iBluetoothConnectionInterface != null) {
            iBluetoothConnectionInterface.OnBluetoothConnectStart();
        }

        // Clearing the flag here lets a new attempt go ahead after an earlier cancel.
        setStopConnection(false);

        if (getContext() == null) {
            System.out.println("启动蓝牙BLE连接失败，Context为null！");
            if(iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        // May block this synchronized call for up to about six seconds while Bluetooth is switched
        // on. It runs before the device null check and the BLE support check.
        doOpenBluetooth();

        if (device == null) {
            System.out.println("获取连接设备失败！");
            if(iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        if (!isSurpportedBLE(getContext())) {
            System.out.println("蓝牙设备不支持BLE模式！");
            if(iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        if (!isEnabledLocationService(getContext())) {
            System.out.println("定位服务未开启！");
            if(iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        if(getBluetoothAdapter() == null){
            System.out.println("获取蓝牙设备失败！");
            if(iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        if(!getBluetoothAdapter().isEnabled()){
            System.out.println("蓝牙设备未启动！");
            if(iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        BluetoothDevice bluetoothDevice = null;
        if (device instanceof String) {
            String address =(String) device;
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                bluetoothDevice = getBluetoothAdapter().getRemoteDevice(address);
            }
        } else if (device instanceof BluetoothDevice) {
            bluetoothDevice = (BluetoothDevice) device;
        }

        if (bluetoothDevice == null) {
            System.out.println("连接失败，未获取到远程设备！");
            if(iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        // The target is stored before the status checks below, so a search that is already running
        // will connect to this new device if it succeeds.
        mBluetoothDevice = bluetoothDevice;
        // While a search runs, this call only swaps the target and returns. The running search
        // still matches the address it was created with and reports failure or timeout through the
        // interface it captured at that time.
        if(isSearchingDevice){
            // 正在搜索查找设备
            return;
        }

        // Starts only from disconnected. A request made while connecting or connected returns here
        // with no OnBluetoothConnectOver call.
        if(connectStatus == ConnectStatus.disconnected){
            if(!isDoSearchDevice) {
                // Posted rather than called, so connectGatt runs on the main thread after this
                // synchronized method returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doConnect(ConnectTypeEnum.TRANSPORT_LE);
                    }
                });
            }else {
                // 先搜索到指定设备再进行连接
                discoveryBLEDevice = new DiscoveryBLEDevice(getBluetoothAdapter(),
                        mBluetoothDevice.getAddress(),
                        new ISearchCallback() {
                            @Override
                            public void onSuccessEvent() {
                                // Cleared before the connect is posted so a later request is not
                                // mistaken for one arriving mid-search.
                                isSearchingDevice = false;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        doConnect(ConnectTypeEnum.TRANSPORT_LE);
                                    }
                                });
                            }

                            @Override
                            public void onFailedEvent() {
                                // Reports through interface1, captured when this search was
                                // created, not through the current iBluetoothConnectionInterface.
                                isSearchingDevice = false;

                                String msg = "连接蓝牙BLE失败，未搜索到打印机！";
                                if(isStopConnection()){
                                    msg = "连接取消！";
                                }
                                System.out.println(msg);

                                if(interface1 != null) {
                                    interface1.OnBluetoothConnectOver(false);
                                }
                            }

                            @Override
                            public void onTimeoutEvent() {
                                isSearchingDevice = false;

                                System.out.println("连接蓝牙BLE失败，搜索待连接蓝牙BLE超时！");

                                if(interface1 != null) {
                                    interface1.OnBluetoothConnectOver(false);
                                }
                            }
                        });
                // doDiscovery sets isSearchingDevice itself, so the flag is true from this call
                // until a search callback clears it.
                discoveryBLEDevice.doDiscovery();
            }
        }
    }

    /**
     * One-shot scan for a single address. Success and scan failure come from the scan callbacks,
     * timeout comes from a Timer thread, and cancellation comes from doStopDiscovery.
     */
    private class DiscoveryBLEDevice{
        private BluetoothAdapter bluetoothAdapter;
        private String deviceAddress;
        private ISearchCallback iSearchCallback;
        private boolean discoverySuccess;
        private Timer searchTimeoutTimer;
        /**
         * The real delay is the larger of this and ConnectionTimeout. For example,
         * ConnectionTimeout 8000 gives 8 s, while the default -1000 gives 5 s.
         */
        private int ConnectionSearchTimeout = 5 * 1000;

        private DiscoveryBLEDevice(BluetoothAdapter bluetoothAdapter, String deviceMac, ISearchCallback iSearchCallback){
            this.bluetoothAdapter = bluetoothAdapter;
            this.deviceAddress = deviceMac;
            this.iSearchCallback = iSearchCallback;
            discoverySuccess = false;
        }

        private void doDiscovery(){
            isSearchingDevice = true;
            // VERSION_CODES.M is 23, so API 24 and later use BluetoothLeScanner. That API gives no
            // start result: failures arrive in onScanFailed, and a null scanner starts no scan but
            // still schedules the timeout.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                if(getBluetoothLeScanner() != null) {
                    getBluetoothLeScanner().startScan(scanCallback);
                }
            }else {
                // The older API reports a start failure at once, before any timer is created.
                if (!getBluetoothAdapter().startLeScan(leScanCallback)) {
                    iSearchCallback.onFailedEvent();
                    return;
                }
            }

            if(searchTimeoutTimer == null) {
                searchTimeoutTimer = new Timer();
            }
            // After the delay the scan is stopped, and the timeout is reported unless a match has
            // already set discoverySuccess. A match cancels the timer, so success and timeout do
            // not normally both fire.
            searchTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        if(bluetoothAdapter.getBluetoothLeScanner() != null) {
                            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
                        }
                    }else {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }

                    if(discoverySuccess){
                        return;
                    }

                    iSearchCallback.onTimeoutEvent();
                }
            }, ConnectionSearchTimeout < ConnectionTimeout ? ConnectionTimeout : ConnectionSearchTimeout);
        }

        /**
         * Cancels the scan and the timer, then reports failure. The isSearchingDevice check in
         * setStopConnection keeps this from running after a search has finished.
         */
        private void doStopDiscovery(){
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                if(getBluetoothLeScanner() != null) {
                    getBluetoothLeScanner().stopScan(scanCallback);
                }
            }else {
                getBluetoothAdapter().stopLeScan(leScanCallback);
            }

            if(searchTimeoutTimer != null){
                searchTimeoutTimer.cancel();
                searchTimeoutTimer = null;
            }

            iSearchCallback.onFailedEvent();
        }

        /**
         * Matches on an exact, case-sensitive address string. The first match stops the scan,
         * cancels the timer and starts the connect through onSuccessEvent.
         */
        private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (device == null || !device.getAddress().equals(deviceAddress)) {
                    return;
                }

                bluetoothAdapter.stopLeScan(this);
                discoverySuccess = true;
                if(searchTimeoutTimer != null){
                    searchTimeoutTimer.cancel();
                    searchTimeoutTimer = null;
                }

                iSearchCallback.onSuccessEvent();
            }
        };

        private ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                if(getBluetoothLeScanner() != null) {
                    getBluetoothLeScanner().stopScan(this);
                }

                // A scan failure is reported only while a search is marked active, so a failure
                // after a match or a cancel stays silent.
                if(isSearchingDevice) {
                    iSearchCallback.onFailedEvent();
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                BluetoothDevice device = result.getDevice();
                if (device == null || !device.getAddress().equals(deviceAddress)) {
                    return;
                }

                if(bluetoothAdapter.getBluetoothLeScanner() != null) {
                    bluetoothAdapter.getBluetoothLeScanner().stopScan(this);
                }
                discoverySuccess = true;
                if(searchTimeoutTimer != null){
                    searchTimeoutTimer.cancel();
                    searchTimeoutTimer = null;
                }

                iSearchCallback.onSuccessEvent();
            }
        };
    }

    /**
     * Results of a DiscoveryBLEDevice search. The callback created in doConnectDeviceByBluetooth
     * clears isSearchingDevice in each of these methods.
     */
    interface ISearchCallback {
        void onSuccessEvent();
        void onFailedEvent();
        void onTimeoutEvent();
    }

    /**
     * Replaced on each doConnect, and the previous gatt is closed first. doCloseConnect closes it
     * but keeps the reference.
     */
    private BluetoothGatt mBluetoothGatt = null;
    private BluetoothGattCharacteristic writeCharacteristic = null;
    private BluetoothGattCharacteristic notifyCharacteristic = null;

    private synchronized void doConnect(ConnectTypeEnum connectType) {
        // The guard lets only one connectGatt run per disconnected period, even when a retry and a
        // posted connect overlap.
        if (connectStatus != ConnectStatus.disconnected) {
            return;
        }
        if (getContext() == null) {
            System.out.println("创建蓝牙BLE连接失败，Context为null！");
            if(iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
            return;
        }

        try {
            mHandler.removeCallbacks(connectTimeoutRunnable);

            // Set before connectGatt so that the first callbacks see a connect in progress.
            connectStatus = ConnectStatus.connecting;

            System.out.println("开始蓝牙BLE连接！");
            if(mBluetoothGatt != null){
                mBluetoothGatt.close();
            }

            int connectVal = BluetoothDevice.TRANSPORT_AUTO;
            switch (connectType) {
                case TRANSPORT_AUTO:
                    connectVal = BluetoothDevice.TRANSPORT_AUTO;
                    break;
                case TRANSPORT_BREDR:
                    connectVal = BluetoothDevice.TRANSPORT_BREDR;
                    break;
                case TRANSPORT_LE:
                    connectVal = BluetoothDevice.TRANSPORT_LE;
                    break;
            }

            // API 26 and later call the public four-argument connectGatt. Earlier versions find
            // the same signature by reflection, and lookup or invoke errors go to the catch below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBluetoothGatt = mBluetoothDevice.connectGatt(getContext(), false, new mBluetoothGattCallback(), connectVal);
            } else {
                Method connectGattMethod = mBluetoothDevice.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                mBluetoothGatt = (BluetoothGatt) connectGattMethod.invoke(mBluetoothDevice, getContext(), false, new mBluetoothGattCallback(), connectVal);
            }
        } catch (Exception e) {
            mHandler.removeCallbacks(connectTimeoutRunnable);

            System.out.println("连接蓝牙BLE失败，原因：" + e.getMessage());
            connectStatus = ConnectStatus.disconnected;

            if(iBluetoothConnectionInterface != null) {
                iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
            }
        }

        // Posted even after the catch path. There the status is already disconnected, so the
        // runnable does nothing when it fires.
        if(ConnectionTimeout > 0){
            mHandler.postDelayed(connectTimeoutRunnable, ConnectionTimeout);
        }
    }

    /**
     * Acts only when the connect is still connecting or discovering. It closes the gatt and
     * reports failure, and a connect that has already completed is left alone.
     */
    private final Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectStatus != ConnectStatus.disconnected && connectStatus != ConnectStatus.connected) {
                if (mBluetoothGatt != null){
                    mBluetoothGatt.close();
                }
                System.out.println("连接蓝牙BLE超时！");

                if(iBluetoothConnectionInterface != null) {
                    iBluetoothConnectionInterface.OnBluetoothConnectOver(false);
                }
            }
        }
    };

    /**
     * Clearing isReadingBuffer ends the polling loop in readData. Because readBufferArray is set
     * to null, SendData returns null for a timed-out read.
     */
    private final Runnable readDataTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(isReadingBuffer){
                isReadingBuffer = false;
                readBufferArray = null;
                readBufferArrays.clear();
                System.out.println("蓝牙BLE读取数据超时！");
            }
        }
    };

    public synchronized void doCloseConnect() {
        // Cleared first so that a writeData running at the same time fails its characteristic
        // check and does not write to a closing link.
        writeCharacteristic = null;
        if (mBluetoothGatt != null) {
            synchronized(mBluetoothGatt) {
                // Calls BluetoothGatt's hidden refresh by reflection to clear the cached service
                // list before disconnecting.
                refreshDeviceCache(mBluetoothGatt);

                if(notifyCharacteristic != null) {
                    // The disable call writes the descriptor and stores the characteristic again,
                    // so the field is set to null only after it.
                    disableNotification(mBluetoothGatt, notifyCharacteristic);
                    notifyCharacteristic = null;
                }
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
        }
        // Returns to disconnected even when no gatt existed, which lets the next doConnect run.
        // Clearing the stop flag means it does not carry over to the next request.
        connectStatus = ConnectStatus.disconnected;
        printerName = "";
        setStopConnection(false);
    }

    /**
     * When Bluetooth is already on, returns without doing anything. Otherwise it calls enable()
     * and polls every 500 ms. cancelDiscovery runs only on this enabling path, and exceptions are
     * only logged.
     */
    @SuppressWarnings("WeakerAccess")
    public void doOpenBluetooth() {
        try {
            if (getBluetoothAdapter().isEnabled()) {
                return;
            } else {
                System.out.println("启动蓝牙设备！");
                getBluetoothAdapter().enable();
                Date oldDate = new Date();
                // Whole elapsed seconds are compared with 5 using integer division, so the wait
                // ends near 6000 ms. At 5999 ms, 5999/1000 = 5 and the loop continues; at 6000 ms
                // it gives 6 and the loop stops.
                while (!getBluetoothAdapter().isEnabled()
                        && (new Date().getTime() - oldDate.getTime()) / 1000 <= BLUETOOTH_SERACH_CONNECT_TIMEOUT) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            getBluetoothAdapter().cancelDiscovery();
        } catch(Exception e) {
            System.out.println("启动蓝牙设备失败，原因："+e.getMessage());
        }
    }

    /**
     * Throws if no adapter can be obtained, because the result is used without a null check.
     */
    @SuppressWarnings("WeakerAccess")
    public void doCloseBluetooth() {
        getBluetoothAdapter().disable();
    }
    /**
     * 设置当前的MTU值(Android 5.0及以上版本支持)
     */
    public void setBleMtu(int mtu) {
        // When requestMtu is accepted, the result arrives later in onMtuChanged. Exceptions are
        // only logged.
        try {
            if (mBluetoothGatt == null) {
                System.out.println("蓝牙BLE设置MTU失败，未获取到BluetoothGatt协议对象！");
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.out.println("蓝牙BLE设置MTU失败，系统版本低于于21！");
                return;
            }

            // The request is held between DEFAULT_MTU and 512. For example, a request of 600
            // becomes 512, and one below DEFAULT_MTU is raised to DEFAULT_MTU.
            if(mtu < DEFAULT_MTU) {
                mtu = DEFAULT_MTU;
            }

            if(mtu > DEFAULT_MAX_MTU) {
                mtu = DEFAULT_MAX_MTU;
            }

            boolean setMTU = false;
            synchronized (mBluetoothGatt){
                setMTU = mBluetoothGatt.requestMtu(mtu);
            }
            // When the stack refuses the request, the payload size falls back to DEFAULT_MTU - 3.
            if(!setMTU){
                writeMTU = DEFAULT_MTU - 3;
                System.out.println("蓝牙BLE的MTU值设置失败，当前值为"+DEFAULT_MTU+"！");
                if(connectStatus == ConnectStatus.discovering) {
                    // A new instance of the inner callback shares this object's state. Calling
                    // onMtuChanged directly with GATT_FAILURE lets setup finish at the default MTU
                    // instead of waiting for a callback that never comes.
                    new mBluetoothGattCallback().onMtuChanged(mBluetoothGatt, DEFAULT_MTU, BluetoothGatt.GATT_FAILURE);
                }
            }
        } catch (Exception e) {
            System.out.println("设置蓝牙BLE的MTU值异常，原因："+ e.getMessage());
        }
    }

    /**
     * 异步获取RSSI值(Android 5.0及以上版本支持)
     */
    public void requestRemoteRssi() {
        // The RSSI result, if any, arrives asynchronously in onReadRemoteRssi. This method only
        // logs whether the request was accepted.
        try {
            if (mBluetoothGatt == null) {
                System.out.println("蓝牙BLE设备RSSI值获取失败，未获取到BluetoothGatt协议对象！");
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                System.out.println("蓝牙BLE设备RSSI值获取失败，系统版本低于于21！");
                return;
            }

            boolean requestStatus = false;
            synchronized (mBluetoothGatt) {
                // Looked up by reflection. getMethod throws rather than returning null when the
                // method is missing, and the catch then logs it.
                Method localMethod = mBluetoothGatt.getClass().getMethod("readRemoteRssi");
                if (localMethod != null) {
                    Object[] arrayOfObject = new Object[0];
                    requestStatus = (boolean)localMethod.invoke(mBluetoothGatt, arrayOfObject);
                }
            }
            if(requestStatus) {
                System.out.println("蓝牙BLE设备RSSI值获取成功！");
            }else {
                System.out.println("蓝牙BLE设备RSSI值获取失败！");
            }
        } catch (Exception e) {
            System.out.println("设置蓝牙BLE的MTU值异常，原因："+ e.getMessage());
        }
    }

    /**
     * Returns false for a null gatt or for any reflection error, and otherwise returns the hidden
     * method's boolean result.
     */
    private synchronized boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            if (gatt == null) {
                return false;
            }
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            if (refresh != null) {
                Object[] arrayOfObject = new Object[0];
                return (boolean) refresh.invoke(gatt, arrayOfObject);
            }
        } catch (Exception e) {
            System.out.println("刷新设备缓存异常，原因："+ e.getMessage());
        }
        return false;
    }

    /**
     * Finds the characteristic by service and characteristic UUID strings. A malformed UUID string
     * throws inside the try and gives false.
     */
    private boolean enableNotification(BluetoothGatt gatt, String serviceUUID, String notifyUUID) {
        boolean result = false;
        if (gatt == null) {
            return false;
        }

        try {
            UUID serviceUUID_1 = UUID.fromString(serviceUUID);
            UUID characteristicUUID_1 = UUID.fromString(notifyUUID);

            BluetoothGattService service = gatt.getService(serviceUUID_1);
            if (service == null) {
                return false;
            } else {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID_1);
                if (characteristic == null) {
                    return false;
                } else {
                    result = setCharacteristicNotification(gatt, characteristic, true);
                }
            }
        } catch (Exception e) {
            System.out.println("获取并设置NotifyCharacteristic监听异常，原因："+e.getMessage());
        }
        return result;
    }

    /**
     * Enables the first notify-capable characteristic that findNotifyCharacteristic returns,
     * whatever its service.
     */
    private boolean enableNotification(BluetoothGatt gatt) {
        boolean result = false;
        try {
            BluetoothGattCharacteristic notifyCharacteristic = findNotifyCharacteristic(gatt);
            if (notifyCharacteristic == null) {
                return false;
            } else {
                result = setCharacteristicNotification(gatt, notifyCharacteristic, true);
            }
        } catch (Exception e) {
            System.out.println("获取并设置NotifyCharacteristic监听异常，原因："+e.getMessage());
        }
        return result;
    }

    /**
     * The break leaves only the inner loop, so later services are still scanned. The result is the
     * first notify or indicate characteristic of the last service that has one: with c1 in service
     * A and c2 in service B, the result is c2.
     */
    private BluetoothGattCharacteristic findNotifyCharacteristic(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }

        BluetoothGattCharacteristic notifyCharactersitic = null;
        try {
            for (BluetoothGattService gattService : gatt.getServices()) {
                if (gattService == null) {
                    continue;
                }
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                            || (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                        notifyCharactersitic = gattCharacteristic;
                        break;
                    }
                }
            }
        } catch(Exception e) {
            System.out.println("获取非指定的WriteCharacteristic失败，原因："+e.getMessage());
        }

        return notifyCharactersitic;
    }

    /**
     * Enables or disables delivery on the local stack, then writes the CCCD. The parameter hides
     * the field of the same name, so the field is set through this only after a successful
     * writeDescriptor.
     */
    private boolean setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic, boolean enable) {
        if (gatt == null || notifyCharacteristic == null) {
            return false;
        } else {
            // A false result stops the method before the descriptor is touched.
            boolean setNotifyRes = gatt.setCharacteristicNotification(notifyCharacteristic, enable);
            if (!setNotifyRes) {
                return false;
            }

            // A characteristic without a CCCD cannot be subscribed, so the method returns false.
            UUID serviceUUID = UUID.fromString(UUID_CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR);
            BluetoothGattDescriptor serviceBDG = notifyCharacteristic.getDescriptor(serviceUUID);
            if (serviceBDG == null) {
                return false;
            } else {
                boolean notifyRet = false;
                if ((notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    notifyRet = serviceBDG.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                boolean isIndicate = (notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0;
                boolean indicateRet = false;
                // When a characteristic supports both modes, the indicate value is set last and is
                // the one written. When disabling, both branches write DISABLE_NOTIFICATION_VALUE,
                // which also turns indications off.
                if (isIndicate) {
                    indicateRet = serviceBDG.setValue(enable ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                // 支持Indicate时以Indicate的设置结果为准
                if (isIndicate ? !indicateRet : !notifyRet) {
                    return false;
                }
                // writeDescriptor only queues the write. true means it was queued, not that the
                // device accepted it.
                boolean resultResource = gatt.writeDescriptor(serviceBDG);
                if (resultResource) {
                    // onMtuChanged reads this field to decide whether the connect succeeded.
                    this.notifyCharacteristic = notifyCharacteristic;
                }
                return resultResource;
            }
        }
    }

    /**
     * Any exception from the stack is logged and gives false, so doCloseConnect goes on to
     * disconnect either way.
     */
    private boolean disableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic) {
        boolean result = false;
        if (gatt == null || notifyCharacteristic == null) {
            return result;
        }

        try {
            result = setCharacteristicNotification(gatt, notifyCharacteristic, false);
        } catch (Exception e) {
            System.out.println("获取并设置NotifyCharacteristic监听异常，原因："+e.getMessage());
        }
        return result;
    }

    /**
     * Prefers the newer service and falls back to the older one. The write characteristic is
     * stored directly, even when null. The notify characteristic is stored only through a
     * successful subscribe in setCharacteristicNotification.
     */
    private void setBluetoothGattCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService bluetoothGattService = null;
        bluetoothGattService = gatt.getService(UUID.fromString(UUIDSTR_ESPRESSIF_NEW_SERVICE));
        if (bluetoothGattService != null) {
            uuidType = UUIDType.new_printer;
        } else {
            bluetoothGattService = gatt.getService(UUID.fromString(UUIDSTR_ESPRESSIF_SERVICE));
            if(bluetoothGattService != null){
                uuidType = UUIDType.old_printer;
            }
        }

        // With neither service present, no field is changed here, and onMtuChanged then checks
        // whatever the fields already hold.
        if (bluetoothGattService == null) {
            return;
        }

        // 设置获取对应的写入和读取Characteristic
        if (uuidType == UUIDType.new_printer) {
            BluetoothGattCharacteristic writeBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(UUIDSTR_ESPRESSIF_NEW_WRITE));
            // Stored before the notify setup, so the write side is set even if the subscribe
            // fails.
            this.writeCharacteristic = writeBluetoothGattCharacteristic;
            BluetoothGattCharacteristic notifyBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(UUIDSTR_ESPRESSIF_NEW_NOTIFY));
            // Its boolean result is ignored here. onMtuChanged detects a failed subscribe through
            // a null notifyCharacteristic.
            setCharacteristicNotification(gatt, notifyBluetoothGattCharacteristic, true);
        }

        if (uuidType == UUIDType.old_printer) {
            BluetoothGattCharacteristic writeBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(UUIDSTR_ESPRESSIF_WRITE));
            this.writeCharacteristic = writeBluetoothGattCharacteristic;
            BluetoothGattCharacteristic notifyBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(UUIDSTR_ESPRESSIF_NOTIFY));
            setCharacteristicNotification(gatt, notifyBluetoothGattCharacteristic, true);
        }
    }

    /**
     * Returns null for a missing service, a missing characteristic or a malformed UUID string. The
     * exception case is logged.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String serviceUUID, String characteristicUUID) {
        BluetoothGattCharacteristic bluetoothGattCharacteristic = null;
        try {
            UUID serviceUUID_1 = UUID.fromString(serviceUUID);
            UUID characteristicUUID_1 = UUID.fromString(characteristicUUID);
            BluetoothGattService bluetoothGattService = gatt.getService(serviceUUID_1);
            if (bluetoothGattService == null) {
                return null;
            } else {
                bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristicUUID_1);
            }
        } catch (Exception e) {
            System.out.println("获取指定服务下的指定Characteristic失败，原因："+e.getMessage());
        }

        return bluetoothGattCharacteristic;
    }

    /**
     * Prints every service UUID and each characteristic's UUID, labelling Read, Write (write or
     * write-without-response) and Notify (notify or indicate).
     */
    private void showAllCharacteristicProperties(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }

        List<BluetoothGattService> gattServiceList = gatt.getServices();

        for (BluetoothGattService gattService : gattServiceList) {
            if (gattService == null) {
                continue;
            }
            String gattServiceUUD = "服务UUID：" + gattService.getUuid();
            System.out.println(gattServiceUUD);
            List<BluetoothGattCharacteristic> gattCharacteristicList = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristicList) {
                if (gattCharacteristic == null) {
                    continue;
                }
                System.out.println("\tCharacteristicUUID：" + gattCharacteristic.getUuid());
                int charaProp = gattCharacteristic.getProperties();
                // The prefix is never empty, so each label is added with a leading space, giving
                // for example "\tProperties： Read Write".
                String charaPropStr = "\tProperties：";
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                    charaPropStr += charaPropStr.isEmpty() ? "Read" : " Read";
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0 ) {
                    charaPropStr += charaPropStr.isEmpty() ? "Write" : " Write";
                }
                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0
                        || (charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                    charaPropStr += charaPropStr.isEmpty() ? "Notify" : " Notify";
                }
                System.out.println(charaPropStr);
            }
        }
    }

    /**
     * As in findNotifyCharacteristic, the break leaves only the inner loop, so the last service
     * with a writable characteristic supplies the result.
     */
    private BluetoothGattCharacteristic findWriteCharacteristic(BluetoothGatt mBluetoothGatt) {
        if (mBluetoothGatt == null) {
            return null;
        }

        BluetoothGattCharacteristic writeCharactersitic = null;
        try {
            for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
                if (gattService == null) {
                    continue;
                }
                for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                    if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                            || (gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        writeCharactersitic = gattCharacteristic;
                        break;
                    }

                }
            }
        } catch(Exception e) {
            System.out.println("获取非指定的WriteCharacteristic失败，原因："+e.getMessage());
        }

        return writeCharactersitic;
    }
    // 最大写入数据长度
    // 需要根据连接设备的MTU值进行确定
    private int writeMTU = 20;
    /**
     * 发送数据
     */
    public synchronized byte[] SendData(byte[] bytes, int receiveCount) {
        // 需要判断设备连接状态是否OK
        synchronized (connectStatus) {
            // connecting passes this check, but writeData requires connected. A send started
            // during connecting therefore fails on its first chunk and returns null.
            if (connectStatus != ConnectStatus.connected && connectStatus != ConnectStatus.connecting) {
                return null;
            }
        }

        // Read state is reset before any bytes are written, so a reply that comes back quickly
        // lands in fresh buffers.
        isNotReadBuffer = false;
        // A positive receiveCount fixes the reply size, and 0 lets the reply's length field
        // decide. A negative value makes the array allocation throw NegativeArraySizeException.
        readBufferArray = new byte[receiveCount];
        readBufferArrays.clear();

        // 开始写入数据
        writeBufferArrayIndex = 0;
        // The caller's array is copied. A null array throws here, before any write.
        writeBufferArray = new byte[bytes.length];
        System.arraycopy(bytes, 0, writeBufferArray, 0, writeBufferArray.length);

        // Cleared by a failed write callback. The loop below checks it before moving to each next
        // chunk.
        isWritingBuffer = true;
        if (!writeData()) {
            return null;
        }

        boolean isAllDataWriteOver = false;
        while (true) {
            // Chunk 0 was written above. For 45 bytes with writeMTU 20, 45 % 20 = 5: 0*20+5 = 5 <
            // 45 moves on to chunk 1, 20+5 = 25 < 45 moves on to chunk 2 (bytes 40 to 44), and
            // 40+5 = 45 ends the loop after three chunks.
            if (isWritingBuffer && (writeBufferArrayIndex * writeMTU) + (bytes.length % writeMTU) < bytes.length) {
                writeBufferArrayIndex += 1;
                isAllDataWriteOver = false;
            } else {
                isAllDataWriteOver = true;
                break;
            }

            if (!writeData()) {
                break;
            }
        }
        // A chunk that could not be written returns null without waiting for a reply.
        if (!isAllDataWriteOver) {
            return null;
        }

        // Write state is cleared before the read so that onCharacteristicWrite callbacks from this
        // send cannot affect the next one.
        isWritingBuffer = false;
        writeBufferArrayIndex = 0;
        writeBufferArray = null;

        // Blocks the calling thread until the reply is complete or ReadDataTimeout runs out.
        return readData();
    }

    // 只写入数据，不读取返回数据
    public synchronized void SendDataPro(byte[] bytes) {
        // 需要判断设备连接状态是否OK
        synchronized (connectStatus) {
            // The same state check as SendData. A call made while not connected returns with
            // nothing sent.
            if (connectStatus != ConnectStatus.connected && connectStatus != ConnectStatus.connecting) {
                return;
            }
        }

        // 不读取数据
        isNotReadBuffer = true;
        // An empty buffer and isNotReadBuffer together make onCharacteristicChanged drop every
        // notification until the next SendData.
        readBufferArray = new byte[0];
        readBufferArrays.clear();

        // 开始写入数据
        writeBufferArrayIndex = 0;
        writeBufferArray = new byte[bytes.length];
        System.arraycopy(bytes, 0, writeBufferArray, 0, writeBufferArray.length);

        isWritingBuffer = true;
        if (!writeData()) {
            return;
        }

        boolean isAllDataWriteOver = false;
        while (true) {
            // The same chunk stepping as SendData. Nothing waits for a reply after the last chunk.
            if (isWritingBuffer && (writeBufferArrayIndex * writeMTU) + (bytes.length % writeMTU) < bytes.length) {
                writeBufferArrayIndex += 1;
                isAllDataWriteOver = false;
            } else {
                isAllDataWriteOver = true;
                break;
            }

            if (!writeData()) {
                break;
            }
        }
        if (!isAllDataWriteOver) {
            return;
        }

        isWritingBuffer = false;
        writeBufferArrayIndex = 0;
        writeBufferArray = null;
    }

    /**
     * 向蓝牙写入数据
     */
    private boolean writeData() {
        long startTime;
        boolean writeData;

        // Waits without its own limit for any read in progress to finish. It depends on readData
        // or readDataTimeoutRunnable clearing isReadingBuffer.
        while (isReadingBuffer) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mBluetoothGatt == null) {
            System.out.println("蓝牙BLE发送数据失败，未获取到BluetoothGatt协议对象");
            return false;
        }
        // Writes are allowed only on a fully set-up link, after onMtuChanged has found both
        // characteristics.
        synchronized (connectStatus) {
            if (connectStatus != ConnectStatus.connected) {
                System.out.println("蓝牙BLE发送数据失败，未连接！");
                return false;
            }
        }

        writeData = false;
        // A cleared buffer, for example after a failed write callback, ends the send here with
        // false.
        if (writeBufferArray == null || writeBufferArray.length <= 0) {
            System.out.println("蓝牙BLE发送数据失败，未获取到发送内容！");
            return writeData;
        }

        if (writeCharacteristic == null) {
            System.out.println("蓝牙BLE发送数据失败，未获取到UUID套接字！");
            return writeData;
        }
        int writeLength = 0;
        // Chunk n starts at n * writeMTU and is full size unless it would run past the end. For 45
        // bytes with writeMTU 20, chunk 2 gives 40+20 = 60 > 45, so 45 - 40 = 5 bytes are sent
        // from offset 40.
        if ((writeBufferArrayIndex * writeMTU) + writeMTU <= writeBufferArray.length) {
            writeLength = writeMTU;
        } else {
            // 最后一个包，长度不足writeMTU
            writeLength = (writeBufferArray.length - (writeBufferArrayIndex * writeMTU));
        }
        byte[] _writeBufferArray = new byte[writeLength];
        System.arraycopy(writeBufferArray, writeBufferArrayIndex * writeMTU, _writeBufferArray, 0, writeLength);

        // The value is set once, and every retry below resends this same chunk.
        synchronized (writeCharacteristic) {
            writeCharacteristic.setValue(_writeBufferArray);
        }
        // 写入失败时重试，超过最大时长则放弃
        startTime = (new Date()).getTime();

        boolean resultWriteStatus = false;
        // writeCharacteristic returns false while the stack cannot queue another write. The write
        // is retried every 10 ms for up to 1 s from startTime.
        while (!writeData) {
            BluetoothGatt writeBluetoothGatt = mBluetoothGatt;
            synchronized (writeBluetoothGatt) {
                writeData = writeBluetoothGatt.writeCharacteristic(writeCharacteristic);
                if (writeData) {
                    resultWriteStatus = true;
                    break;
                }
            }

            // After a timeout, writeData is still false, so the caller sees a failed chunk.
            // resultWriteStatus only stops the generic failure line from being printed as well.
            if ((new Date()).getTime() - startTime > BLUETOOTH_WRITE_TIMEOUT * 1000) {
                // 重写入数据超时
                resultWriteStatus = true;
                System.out.println("蓝牙BLE写入数据失败，写入超时！");
                break;
            }
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(!writeData && !resultWriteStatus){
            System.out.println("蓝牙BLE写入数据失败！");
        }
        // true means the stack queued the chunk. The outcome reported by the device arrives later
        // in onCharacteristicWrite.
        return writeData;
    }

    /**
     * 从蓝牙读取数据
     */
    private byte[] readData() {
        // Set before the timer is posted, so a notification arriving at any moment after this is
        // accepted by onCharacteristicChanged.
        isReadingBuffer = true;

        // Two timeouts run side by side: the Handler runnable on the main thread and the
        // elapsed-time check in the loop below. The first to fire ends the read.
        if(ReadDataTimeout > 0){
            mHandler.postDelayed(readDataTimeoutRunnable, ReadDataTimeout);
        }

        long readStartTime = (new Date()).getTime();

        // Polls every 10 ms. onCharacteristicChanged ends the loop by clearing isReadingBuffer
        // once the reply is complete.
        while (isReadingBuffer) {
            if (ReadDataTimeout <= 0 || ((new Date()).getTime() - readStartTime <= ReadDataTimeout)) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Runs the timeout on this thread, which sets readBufferArray to null, so the
                // caller gets null.
                readDataTimeoutRunnable.run();
                // 读数据超时
                break;
            }
        }
        // Removed so that a timer left over from this read cannot clear the state of the next
        // request.
        mHandler.removeCallbacks(readDataTimeoutRunnable);
        // Returns one of four things: a buffer of receiveCount bytes, a buffer sized by the
        // reply's length field when receiveCount was 0, the whole joined bytes for a 0x2A 0x2A
        // reply, or null after a timeout.
        return readBufferArray;
    }
}
