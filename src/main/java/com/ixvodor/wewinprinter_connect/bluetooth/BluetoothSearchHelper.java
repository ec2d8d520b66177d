/*
 * Finds nearby Bluetooth devices and reports them to a SearchBluetoothListener, and can also read,
 * open and close the adapter. search() stores the listener and context, then runs the discovery
 * worker either behind a cancellable progress ring or on its own looper thread. The worker turns
 * Bluetooth on if needed, registers found and discovery-finished receivers, starts discovery and
 * waits on a lock condition for up to 15 seconds. The found receiver adds each new named device to
 * a shared list, and stopSearch() ends the wait by setting the finished flag and signalling. The
 * worker then reports the list, a cancel or a timeout, and every listener callback is posted to
 * the main thread.
 */
package com.ixvodor.wewinprinter_connect.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 蓝牙搜索辅助类
 * 方法列表：
 *      hasAdapter() - 获取是否有蓝牙适配器
 *      isEnabled() - 判断蓝牙是否已开启
 *      getBluetoothAdapter() - 获取蓝牙适配器
 *      isScanning() - 是否正在搜索蓝牙
 *      search() - 搜索蓝牙设备
 *      stopSearch() - 停止扫描蓝牙设备列表
 *      openBluetooth() - 打开蓝牙
 *      closeBluetooth() - 关闭蓝牙
 */

public class BluetoothSearchHelper {
    //搜索蓝牙的超时时间
    private static final int BLUETOOTH_SEARCH_TIMEOUT = 15;
    //当前上下文
    private Context mContext;
    //蓝牙适配器
    private BluetoothAdapter mBluetoothAdapter;
    //搜索到的蓝牙列表
    private List<BluetoothDevice> lstDevices = new ArrayList<>();
    //蓝牙扫描监听器
    private SearchBluetoothListener mSearchBluetoothListener;
    //搜索到蓝牙结束标示
    private boolean mDiscoveryFinished = true;
    //手机语言
    private String localeLanguage = "";

    /**
     * 获取上下文
     *
     * @return
     */
    private Context getContext() {
        return mContext;
    }

    /**
     * 设置上下文
     *
     * @param context
     */
    private void setContext(Context context) {
        // A null context is ignored, so an earlier context stays in place; search() then checks
        // getContext() for null.
        if (context == null) {
            return;
        }
        // Stores whatever the utility returns for this context; both receivers are registered on
        // and unregistered from this stored context.
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(context);
    }

    /**
     * 获取是否有蓝牙适配器
     *
     * @return
     */
    public Boolean hasAdapter() {
        // Goes through getBluetoothAdapter(), so the first call also caches the adapter.
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null;
    }

    /**
     * 蓝牙扫描监听类
     *
     */
    public interface SearchBluetoothListener {

        /**
         * 搜索到新设备
         * @param deviceList
         */
        void onSearchBluetoothSuccess(List<BluetoothDevice> deviceList);

        /**
         * 搜索已失败
         */
        void onSearchBluetoothFailed(BluetoothErrorType bluetoothErrorType);

        /**
         * 搜索完成，搜到的蓝牙设备回调
         * @param deviceList
         */
        void onSearchBluetoothOver(List<BluetoothDevice> deviceList);
    }

    /**
     * 判断是否开启了蓝牙
     *
     * @return
     */
    public boolean isEnabled() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 获取蓝牙适配器
     *
     * @return
     */
    public BluetoothAdapter getBluetoothAdapter() {
        // The adapter is looked up once and cached; later calls return the same object without
        // touching the context again.
        if (mBluetoothAdapter == null) {
            // The BluetoothManager route needs a context and API 18 or later; without a context
            // only the default adapter is tried.
            if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                BluetoothManager mBluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
                if (mBluetoothManager != null) {
                    mBluetoothAdapter = mBluetoothManager.getAdapter();
                }
            }

            // Used when the context is missing, the API level is lower, or the manager gave no
            // adapter; it can still be null, and then the lookup is repeated on the next call.
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        return mBluetoothAdapter;
    }

    /**
     * 正在扫描蓝牙列表
     *
     * @return
     */
    public boolean isScanning() {
        // mDiscoveryFinished starts true and is set false only inside the worker just before it
        // waits, so this is true only from then until the next stopSearch().
        return !mDiscoveryFinished;
    }

    /**
     * 搜索类型:正常的搜索会弹出取消搜索进度对话框，后台搜索则没有对话框
     */
    public enum SearchType {
        /**
         * Search runs the worker behind a progress ring with a cancel button; SearchByThread runs
         * it on a plain new thread.
         */
        Search, SearchByThread
    }

    //监听搜索蓝牙的结束事件
    private BroadcastReceiver _discoveryFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the system's discovery-finished broadcast and wakes the waiting worker,
            // which then reports before the 15 seconds are up.
            stopSearch();
        }
    };

    /**
     * 搜索蓝牙
     */
    private Runnable _discoveryWorker = new Runnable() {
        public void run() {
            try {
                // Each failure path posts its listener callback through mHandler, so callbacks run
                // on the main looper rather than this thread.
                if (!hasAdapter()) {
                    System.out.println("获取蓝牙设备失败！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSearchBluetoothListener!=null){
                                mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_ADAPTER_ERROR);
                            }
                        }
                    });
                    return;
                }
                //搜索蓝牙
                BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                // Turns Bluetooth on without asking and then polls every 100 ms until it is up.
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }
                Date startTime = new Date();
                while (!bluetoothAdapter.isEnabled()) {
                    Date currentTime = new Date();
                    long time = currentTime.getTime() - startTime.getTime();
                    // Integer division: at 3999 ms elapsed 3999/1000 is 3 and polling goes on; at
                    // 4000 ms it is 4 and the loop stops, so the wait lasts about four seconds.
                    if (time / 1000 > 3) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!bluetoothAdapter.isEnabled()) {
                    System.out.println("蓝牙设备未开启！");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSearchBluetoothListener!=null){
                                mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_ENABLE_ERROR);
                            }
                        }
                    });
                    return;
                }
                // Marks any earlier wait as finished and signals it before this run begins its own
                // wait.
                stopSearch();
                try {
                    // Set before registering so the finally block unregisters the receivers; if
                    // registration throws, it is cleared again.
                    hasRegisterReceiver = true;
                    //注册蓝牙搜索广播接收者，接收并处理搜索结果
                    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    getContext().registerReceiver(_discoveryFinishedReceiver, filter);
                    IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    getContext().registerReceiver(_foundReceiver, filter1);
                } catch (Exception e) {
                    hasRegisterReceiver = false;
                    System.out.println("注册蓝牙接收器异常，原因：" + e.getMessage());
                }
                bluetoothAdapter.startDiscovery();
                // The lock is held from here; await releases it while waiting, so stopSearch()
                // from a broadcast or the cancel action can take it and signal.
                mLock.lock();
                // Cleared after starting discovery, so devices from an earlier search do not carry
                // over into this result.
                lstDevices.clear();
                mDiscoveryFinished = false;
                try {
                    // Returns on a signal from stopSearch() or after 15 seconds, whichever comes
                    // first; the flag read next tells the two cases apart.
                    mCondition.await(BLUETOOTH_SEARCH_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    System.out.println("搜索蓝牙时阻塞异常，原因：" + e.getMessage());
                }
                // True when stopSearch() ran during the wait, which includes the
                // discovery-finished broadcast, so an empty list then yields
                // SEARCH_BLUETOOTH_CANCEL; false means the 15 seconds ran out, giving
                // SEARCH_BLUETOOTH_TIMEOUT.
                final boolean searchCancelled = mDiscoveryFinished;
                //搜索结束后进行返回已搜索到结果
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mSearchBluetoothListener!=null){
                            // Any device found takes precedence over cancel or timeout: the
                            // listener gets onSearchBluetoothOver with the same list object the
                            // found receiver filled.
                            if(lstDevices!=null && !lstDevices.isEmpty()){
                                mSearchBluetoothListener.onSearchBluetoothOver(lstDevices);//搜索完成
                            }else{
                                if(searchCancelled){
                                    mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.SEARCH_BLUETOOTH_CANCEL);//搜索被取消
                                }else{
                                    mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.SEARCH_BLUETOOTH_TIMEOUT);//搜索超时
                                }
                            }
                        }
                    }
                });
                // Leaves mDiscoveryFinished true so isScanning() reports false after the run, then
                // releases the lock taken before the wait.
                stopSearch();
                mLock.unlock();
                // Discovery may still be running after a timeout or cancel, so it is stopped
                // before the receivers are removed.
                if (bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.cancelDiscovery();
                }
            } catch (Exception ex) {
                // Any other exception in the run is reported to the listener as
                // BLUETOOTH_ADAPTER_ERROR.
                System.out.println("搜索蓝牙线程异常，原因：" + ex.getMessage());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mSearchBluetoothListener!=null){
                            mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.BLUETOOTH_ADAPTER_ERROR);
                        }
                    }
                });
            } finally {
                try {
                    // Runs on every exit path, including the early returns; an unregister that
                    // throws is caught and printed so it cannot leave the worker.
                    if (hasRegisterReceiver) {
                        getContext().unregisterReceiver(_foundReceiver);
                        getContext().unregisterReceiver(_discoveryFinishedReceiver);
                    }
                } catch (Exception ex) {
                    System.out.println("卸载蓝牙接收器异常，原因：" + ex.getMessage());
                }
            }
        }
    };

    /**
     * Shared between the worker's registration step and its finally block.
     */
    private boolean hasRegisterReceiver = false;

    //搜到蓝牙设备，加入设备列表集合
    private BroadcastReceiver _foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            BluetoothDevice bDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Devices with a null or empty name are dropped, so only named devices reach the list
            // and the listener.
            if (bDevice == null || bDevice.getName() == null || bDevice.getName().isEmpty()) {
                return;
            }
            // Repeat broadcasts for an equal device are skipped, so each device appears once per
            // search.
            if (lstDevices.contains(bDevice)) {
                return;
            }
            lstDevices.add(bDevice);
            //搜索过程中回调已搜索到的设备列表
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mSearchBluetoothListener!=null){
                        mSearchBluetoothListener.onSearchBluetoothSuccess(lstDevices);
                    }
                }
            });
        }
    };

    /**
     * 搜索蓝牙设备列表
     */
    public void search(Context context, SearchBluetoothListener searchBluetoothListener, SearchType searchType) {
        // The listener is replaced before the context check, so a NO_CONTEXT callback goes to this
        // new listener.
        mSearchBluetoothListener = searchBluetoothListener;
        setContext(context);
        try {
            if (getContext() == null) {
                System.out.println("启动蓝牙SPP搜索失败，Context为null！");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(mSearchBluetoothListener!=null){
                            mSearchBluetoothListener.onSearchBluetoothFailed(BluetoothErrorType.NO_CONTEXT);
                        }
                    }
                });
                return;
            }
            // A null searchType throws here and is caught below, where it is only printed; the
            // listener gets no callback.
            switch (searchType) {
                case Search:
                    // localeLanguage is read once in the constructor; a language code containing
                    // "zh" selects the Chinese label.
                    String content = localeLanguage.contains("zh") ? "正在搜索..." : "Searching...";
                    ixvodorPrinterAsyncProgress.progressRingShowCancelButton(getContext(), "", content, "", "", _discoveryWorker,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Cancel stops discovery and calls stopSearch(), which wakes
                                    // the worker's wait; with no devices found it then reports
                                    // SEARCH_BLUETOOTH_CANCEL.
                                    BluetoothAdapter ba = getBluetoothAdapter();
                                    if (ba != null && ba.isDiscovering()) {
                                        ba.cancelDiscovery();
                                    }
                                    stopSearch();
                                }
                            }, null);
                    break;
                case SearchByThread:
                default:
                    Thread searchThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Gives the new thread its own looper before the worker runs on it.
                            Looper.prepare();
                            _discoveryWorker.run();
                            // quit() is called before loop(), so loop() returns at once and the
                            // thread ends right after the worker.
                            Looper.myLooper().quit();
                            Looper.loop();
                        }
                    });
                    searchThread.start();
                    break;
            }
        } catch (Exception ex) {
            System.out.println("搜索蓝牙设备列表异常，原因：" + ex.getMessage());
        }
    }

    /**
     * 停止搜索
     */
    public void stopSearch() {
        // Called by the worker, the discovery-finished receiver and the cancel action; if the
        // worker holds the lock before its await, this blocks until await releases it.
        mLock.lock();
        mDiscoveryFinished = true;
        mCondition.signalAll();
        mLock.unlock();
    }

    /**
     * 打开蓝牙
     */
    public void openBluetooth() {
        // Enables only when an adapter exists and is off; it does not wait for the adapter to come
        // up.
        BluetoothAdapter ba = getBluetoothAdapter();
        if (ba != null && !ba.isEnabled()) {
            ba.enable();
        }
    }

    /**
     * 关闭蓝牙
     */
    public void closeBluetooth() {
        // Disables only when an adapter exists and is on; an absent adapter is silently skipped.
        BluetoothAdapter ba = getBluetoothAdapter();
        if (ba != null && ba.isEnabled()) {
            ba.disable();
        }
    }

    public BluetoothSearchHelper() {
        // Captured once per instance, so a later locale change does not alter the progress text.
        localeLanguage = Locale.getDefault().getLanguage();
    }


    /**
     * Guards mDiscoveryFinished and the wait; mCondition is what the worker waits on and
     * stopSearch() signals.
     */
    private Lock mLock = new ReentrantLock();
    private Condition mCondition = mLock.newCondition();
    /**
     * Bound to the main looper, so every listener callback runs on the main thread whatever thread
     * the worker or receivers use.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Each failure callback passes one of these; the timeout and cancel values are sent only when
     * no devices were found.
     */
    public enum BluetoothErrorType{
        /**
         * 搜索蓝牙超时。
         */
        SEARCH_BLUETOOTH_TIMEOUT,
        /**
         * 蓝牙未能开启。
         */
        BLUETOOTH_ENABLE_ERROR,
        /**
         * 蓝牙适配器获取失败。
         */
        BLUETOOTH_ADAPTER_ERROR,
        /**
         * 传入当前的Context为Null。
         */
        NO_CONTEXT,
        /**
         * 搜索被取消。
         */
        SEARCH_BLUETOOTH_CANCEL
    }
}
