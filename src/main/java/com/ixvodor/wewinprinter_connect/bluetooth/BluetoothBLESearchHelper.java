/*
 * Runs a time-limited Bluetooth Low Energy scan and reports named devices to a listener on the
 * main thread. scanLeDevice starts a worker thread that checks the context, BLE support, location
 * service and the adapter, tries to turn Bluetooth on, then starts either the legacy adapter scan
 * or a BluetoothLeScanner scan depending on SDK level. The worker then waits on a lock condition
 * for up to the timeout while the scan callbacks add devices to a shared list, and
 * stopScanLeDevice sets the finished flag and signals that condition to end the wait early.
 * Afterwards the worker reports the list, or a cancel or timeout error when it is empty, and stops
 * the platform scan.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothBLESearchHelper {

    /**
     * Failure reasons passed to onSearchBluetoothFailed; each precondition check in scanLeDevice
     * maps to one value, and the two ways a wait can end with no devices map to the timeout and
     * cancel values.
     */
    public enum BluetoothBLEErrorType {
        /**
         * 未传入Context参数，无法进行蓝牙搜索
         */
        NO_CONTEXT,
        /**
         * 蓝牙搜索超时，
         */
        SEARCH_BLUETOOTH_TIMEOUT,
        /**
         * 主动取消蓝牙搜索
         */
        SEARCH_BLUETOOTH_CANCEL,
        /**
         * 蓝牙不可用
         */
        BLUETOOTH_ENABLE_ERROR,
        /**
         * 设备不支持BLE模式
         */
        BLUETOOTH_UNSUPPORT_BLE,
        /**
         * 获取蓝牙设备适配器失败
         */
        BLUETOOTH_ADAPTER_ERROR,
        /**
         * 调起蓝牙搜索失败
         */
        BLUETOOTH_SCAN_ERROR,
        /**
         * 定位服务未启用
         */
        LOCATION_SERVICE_UNENABLE
    }

    /**
     * Maximum wait in seconds for one scan, passed to await with TimeUnit.SECONDS.
     */
    private static final int BLUETOOTH_SEARCH_TIMEOUT = 15;
    /**
     * True while no scan wait is in progress; set false under the lock just before waiting and
     * back to true by stopScanLeDevice, so right after the wait it tells a requested stop (true)
     * from a timeout (false).
     */
    private boolean mDiscoveryFinished = true;
    /**
     * Devices found in the current scan, in discovery order and without duplicates; the same list
     * object is handed to every listener call and is cleared at the start of each wait.
     */
    private List<BluetoothDevice> scanDevices = new ArrayList<>();
    private BluetoothAdapter mBluetoothAdapter = null;
    private Context mContext;
    /**
     * Guards mDiscoveryFinished and backs mCondition, on which the worker thread waits and which
     * stopScanLeDevice signals.
     */
    private Lock mLock = new ReentrantLock();//锁
    private Condition mCondition = mLock.newCondition();

    /**
     * Main-thread handler; listener calls are posted through it so they run on the UI thread
     * rather than on the worker or scan callback threads.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private SearchBluetoothBLEListener mSearchBluetoothBLEListener;
    private LeScanCallbackClass leScanCallbackClass;
    private ScanCallbackClass scanCallbackClass;

    /**
     * Callback for the legacy startLeScan API, used when SDK_INT is M or lower.
     */
    class LeScanCallbackClass implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Unnamed devices are ignored; contains relies on BluetoothDevice.equals, so a device
            // seen again is neither re-added nor re-reported.
            if (device == null || device.getName() == null || device.getName().isEmpty()) return;
            if (scanDevices.contains(device)) return;
            scanDevices.add(device);
            // Each new device triggers a progress call with the whole list so far, e.g. the third
            // distinct named device yields a call with three entries.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSearchBluetoothBLEListener != null) {
                        mSearchBluetoothBLEListener.onSearchBluetoothSuccess(scanDevices);
                    }
                }
            });
        }
    }

    /**
     * Callback for BluetoothLeScanner scans, used when SDK_INT is above M.
     */
    class ScanCallbackClass extends ScanCallback {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Stops this scan but does not signal mCondition, so the worker still waits until the
            // timeout or stopScanLeDevice and then also sends its own end-of-search report.
            getBluetoothAdapter().getBluetoothLeScanner().stopScan(this);
            System.out.println("\u84dd\u7259BLE\u641c\u7d22\u8bbe\u5907\u5f02\u5e38\uff0c\u9519\u8bef\u7801\uff1a======>" + errorCode);
            if (mSearchBluetoothBLEListener != null) {
                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            // Same name filter and de-duplication as the legacy callback.
            if (device == null || device.getName() == null || device.getName().isEmpty()) return;
            if (scanDevices.contains(device)) return;
            scanDevices.add(device);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSearchBluetoothBLEListener != null) {
                        mSearchBluetoothBLEListener.onSearchBluetoothSuccess(scanDevices);
                    }
                }
            });
        }
    }

    /**
     * Callbacks for one scan: progress with the growing list, the final list when the wait ends
     * with devices found, or a failure reason.
     */
    public interface SearchBluetoothBLEListener {
        //搜索蓝牙过程中
        public void onSearchBluetoothSuccess(List<BluetoothDevice> devices);

        //搜索蓝牙结束后
        public void onSearchBluetoothOver(List<BluetoothDevice> devices);

        //搜索蓝牙失败时
        public void onSearchBluetoothFailed(BluetoothBLEErrorType errorType);
    }

    private Context getContext() {
        return mContext;
    }

    private void setContext(Context context) {
        if (context == null) {
            return;
        }
        // A null context is ignored, so any previous context stays in use; otherwise the value
        // from ixvodorPrinterCommonUtil.getApplicationContext is stored.
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(context);
    }

    /**
     * Resolves the adapter once and caches it: through BluetoothManager on API 18 and up when a
     * context is set, otherwise BluetoothAdapter.getDefaultAdapter; a null result is retried on
     * the next call.
     */
    public BluetoothAdapter getBluetoothAdapter() {
        if (mBluetoothAdapter == null) {
            if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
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
     * True only from just before the wait starts until stopScanLeDevice runs, including the
     * worker's own closing call after a timeout.
     */
    public boolean isScanning() {
        return !mDiscoveryFinished;
    }

    /**
     * Returns at once; all checks and the scan run on a new thread and results arrive through the
     * listener. The listener field is shared, so a second call replaces the listener seen by a
     * scan that is already running.
     */
    public void scanLeDevice(Context context, SearchBluetoothBLEListener searchBluetoothBLEListener) {
        this.mSearchBluetoothBLEListener = searchBluetoothBLEListener;
        setContext(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker its own Looper; it is quit at the end before loop is called, so
                // loop returns without blocking.
                Looper.prepare();
                // Checks run in a fixed order, and the first failure posts its error and ends the
                // thread.
                if (getContext() == null) {
                    System.out.println("\u542f\u52a8\u84dd\u7259BLE\u641c\u7d22\u5931\u8d25\uff0cContext\u4e3anull\uff01");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothBLEListener != null) {
                                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.NO_CONTEXT);
                            }
                        }
                    });
                    return;
                }
                if (!isSurpportedBLE(getContext())) {
                    System.out.println("\u84dd\u7259\u8bbe\u5907\u4e0d\u652f\u6301BLE\u6a21\u5f0f\uff01");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothBLEListener != null) {
                                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_UNSUPPORT_BLE);
                            }
                        }
                    });
                    return;
                }

                if (!isEnabledLocationService(getContext())){
                    System.out.println("\u5b9a\u4f4d\u670d\u52a1\u672a\u5f00\u542f\uff01");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothBLEListener != null) {
                                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.LOCATION_SERVICE_UNENABLE);
                            }
                        }
                    });
                    return;
                }

                if (getBluetoothAdapter() == null) {
                    System.out.println("\u83b7\u53d6\u84dd\u7259\u8bbe\u5907\u5931\u8d25\uff01");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothBLEListener != null) {
                                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_ADAPTER_ERROR);
                            }
                        }
                    });
                    return;
                }
                // Tries to turn Bluetooth on; a SecurityException is only printed, and the enabled
                // check below then reports the failure.
                if (!getBluetoothAdapter().isEnabled()) {
                    try {
                        getBluetoothAdapter().enable();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
                Date enableTimer = new Date();
                // Polls every 100 ms; because of integer division the loop gives up only after
                // about 4 seconds (3999 ms gives 3, not over 3; 4000 ms gives 4).
                while (!getBluetoothAdapter().isEnabled()) {
                    if ((new Date().getTime() - enableTimer.getTime()) / 1000 > 3) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!getBluetoothAdapter().isEnabled()) {
                    System.out.println("\u84dd\u7259\u8bbe\u5907\u672a\u5f00\u542f\uff01");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mSearchBluetoothBLEListener != null) {
                                mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_ENABLE_ERROR);
                            }
                        }
                    });
                    return;
                }
                // Signals any earlier worker still waiting so that its wait ends before this scan
                // starts.
                stopScanLeDevice();
                // Up to API 23 the legacy startLeScan API is used, later versions use
                // BluetoothLeScanner; each callback object is created once and reused so the
                // matching stop call can pass the same instance.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    if (leScanCallbackClass == null) {
                        leScanCallbackClass = new LeScanCallbackClass();
                    }
                    if (!getBluetoothAdapter().startLeScan(leScanCallbackClass)) {
                        System.out.println("\u84dd\u7259\u8bbe\u5907\u542f\u52a8\u641c\u7d22\u5931\u8d25\uff01");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mSearchBluetoothBLEListener != null) {
                                    mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
                                }
                            }
                        });
                        return;
                    }
                } else {
                    if (scanCallbackClass == null) {
                        scanCallbackClass = new ScanCallbackClass();
                    }
                    BluetoothLeScanner bluetoothLeScanner = getBluetoothAdapter().getBluetoothLeScanner();
                    if(bluetoothLeScanner == null){
                        System.out.println("\u84dd\u7259\u8bbe\u5907\u542f\u52a8\u641c\u7d22\u5931\u8d25\uff01");
                        if (mSearchBluetoothBLEListener != null) {
                            mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
                        }
                        return;
                    }
                    bluetoothLeScanner.startScan(scanCallbackClass);
                }
                //等待蓝牙检索结束
                mLock.lock();
                // The list is cleared and the flag lowered while the lock is held; await releases
                // the lock while waiting, which lets stopScanLeDevice acquire it and signal.
                scanDevices.clear();
                mDiscoveryFinished = false;
                try {
                    // Returns after the timeout or when signalled; an interrupt is only logged and
                    // then handled like a normal wake-up.
                    mCondition.await(BLUETOOTH_SEARCH_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    System.out.println("\u641c\u7d22\u84dd\u7259\u65f6\u963b\u585e\u5f02\u5e38\uff0c\u539f\u56e0\uff1a" + e.getMessage());
                }
                // Captured before the closing stopScanLeDevice call sets the flag to true: true
                // here means a stop was requested, false means the wait timed out.
                final boolean discoveryCanceled = mDiscoveryFinished;
                if (mSearchBluetoothBLEListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs later on the main thread and reads the shared list at that
                            // time; a non-empty list is reported as the result even when the scan
                            // was stopped early.
                            if (scanDevices != null && !scanDevices.isEmpty()) {
                                mSearchBluetoothBLEListener.onSearchBluetoothOver(scanDevices);
                            } else {
                                if (discoveryCanceled) {
                                    mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.SEARCH_BLUETOOTH_CANCEL);
                                } else {
                                    mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLEErrorType.SEARCH_BLUETOOTH_TIMEOUT);
                                }
                            }
                        }
                    });
                }
                // The lock is reentrant, so this call succeeds while the worker still holds it; it
                // leaves mDiscoveryFinished true so isScanning reports false.
                stopScanLeDevice();
                mLock.unlock();
                try {
                    // The platform scan is stopped only if Bluetooth is still on, and the stop
                    // call matches the SDK branch used to start it.
                    if (!getBluetoothAdapter().isEnabled()) return;
                    BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        if (leScanCallbackClass != null && bluetoothAdapter != null) {
                            bluetoothAdapter.stopLeScan(leScanCallbackClass);
                        }
                    } else {
                        if (scanCallbackClass != null && bluetoothAdapter != null) {
                            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                            if (bluetoothLeScanner != null) {
                                bluetoothLeScanner.stopScan(scanCallbackClass);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Ends a waiting scan early: the worker wakes, sees the flag true and reports a cancel if
     * nothing was found. With no scan waiting it only sets the flag.
     */
    public void stopScanLeDevice() {
        mLock.lock();
        mDiscoveryFinished = true;
        mCondition.signalAll();
        mLock.unlock();
    }

    /**
     * 判断设备是否支持蓝牙BLE模式
     */
    public boolean isSurpportedBLE(Context context) {
        if (context == null) {
            System.out.println("\u5224\u65ad\u8bbe\u5907\u662f\u5426\u652f\u6301\u84dd\u7259BLE\u5931\u8d25\uff0cContext\u4e3anull\uff01");
            return false;
        }
        boolean surpportedState;
        // The BLE feature check needs API 18; older versions report no support.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            surpportedState = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } else {
            surpportedState = false;
        }
        return surpportedState;
    }

    /**
     * 判断定位服务是否开启
     */
    public boolean isEnabledLocationService(Context context) {
        if (context == null) {
            System.out.println("\u5224\u65ad\u8bbe\u5907\u662f\u5426\u652f\u6301\u84dd\u7259BLE\u5931\u8d25\uff0cContext\u4e3anull\uff01");
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;
        // Either GPS or network location being enabled is enough; a missing LocationManager counts
        // as disabled.
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);//GPS卫星定位
        return gpsProvider || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);//网络定位（Wifi和基站）
    }
}
