/*
 * Scans for Wi-Fi networks on a background thread and reports to a listener on the main thread.
 * search stores the listener and context and starts a thread that runs _discoveryWorker. The
 * worker switches Wi-Fi on if needed, registers _scanResultsReceiver, starts a scan, then waits on
 * mCondition for up to WIFI_SEARCH_TIMEOUT seconds. The receiver collects networks with new,
 * non-empty SSIDs into lstWifi and signals once the list is non-empty; stopSearch signals as well
 * after setting mDiscoveryFinished. When the wait ends, the worker reports the list, a cancel or a
 * timeout, and unregisters the receiver. mDiscoveryFinished is true while idle and false while a
 * search is waiting.
 */
package com.ixvodor.wewinprinter_connect.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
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

/**
 * WIFI搜索辅助类
 * 方法列表：
 *      isScanning() - 是否正在搜索WIFI
 *      search() - 搜索WIFI设备
 *      stopSearch() - 停止搜索WIFI设备
 */
public class WifiSearchHelper {
    //搜索WIFI的超时时间
    private static final int WIFI_SEARCH_TIMEOUT = 15;
    //当前上下文
    private Context mContext;
    //WIFI管理器
    private WifiManager mWifiManager;
    //搜索到的WIFI列表
    private List<ScanResult> lstWifi = new ArrayList<>();
    //WIFI扫描监听器
    private SearchWifiListener mSearchWifiListener;
    //搜索结束标示
    private boolean mDiscoveryFinished = true;
    /**
     * Set only while the receiver is registered, so the finally block unregisters it only when
     * registration succeeded.
     */
    private boolean hasRegisterReceiver = false;

    /**
     * Guards the wait on mCondition and the signals from the receiver and stopSearch. The finally
     * block casts it to ReentrantLock to ask whether the worker still holds it.
     */
    private Lock mLock = new ReentrantLock();
    private Condition mCondition = mLock.newCondition();
    /**
     * Every listener callback, including success, over and postFailed, is posted here, so the
     * listener always runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public WifiSearchHelper() {
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * A null context is ignored and the earlier one kept, so search checks getContext afterwards
     * rather than the argument.
     */
    private void setContext(Context context) {
        if (context == null) {
            return;
        }
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(context);
    }

    /**
     * WIFI扫描监听类
     */
    public interface SearchWifiListener {
        /**
         * 搜索到新设备
         */
        void onSearchWifiSuccess(List<ScanResult> wifiList);

        /**
         * 搜索已失败
         */
        void onSearchWifiFailed(WifiErrorType wifiErrorType);

        /**
         * 搜索完成，搜到的WIFI设备回调
         */
        void onSearchWifiOver(List<ScanResult> wifiList);
    }

    /**
     * 正在扫描WIFI列表
     */
    public boolean isScanning() {
        // False from the moment the worker clears the flag until its wait ends or stopSearch sets
        // the flag.
        return !mDiscoveryFinished;
    }

    //搜到WIFI设备，加入设备列表集合
    private BroadcastReceiver _scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the worker has fetched mWifiManager are dropped.
            if (mWifiManager == null) {
                return;
            }
            boolean isNewWifi = false;
            List<ScanResult> results = mWifiManager.getScanResults();
            if (results != null) {
                for (ScanResult result : results) {
                    // Results without an SSID are skipped, and SSIDs are deduplicated. For
                    // example, two access points both named "Office" give one entry, the first one
                    // seen.
                    if (result == null || result.SSID == null || result.SSID.isEmpty()) {
                        continue;
                    }
                    boolean isExist = false;
                    for (ScanResult item : lstWifi) {
                        if (item.SSID.equals(result.SSID)) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        lstWifi.add(result);
                        isNewWifi = true;
                    }
                }
            }
            if (isNewWifi) {
                // The listener gets a copy, so later additions to lstWifi do not change a list it
                // already holds.
                final List<ScanResult> wifiList = new ArrayList<>(lstWifi);
                //搜索过程中回调已搜索到的设备列表
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchWifiListener != null) {
                            mSearchWifiListener.onSearchWifiSuccess(wifiList);
                        }
                    }
                });
            }
            // The first broadcast with any named network ends the worker's wait early. Later
            // broadcasts still add entries until the receiver is unregistered.
            if (!lstWifi.isEmpty()) {
                //已搜索到设备，结束等待
                mLock.lock();
                mCondition.signalAll();
                mLock.unlock();
            }
        }
    };

    /**
     * 搜索WIFI
     */
    private Runnable _discoveryWorker = new Runnable() {
        public void run() {
            try {
                mWifiManager = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                if (mWifiManager == null) {
                    System.out.println("获取WIFI设备失败！");
                    postFailed(WifiErrorType.WIFI_ADAPTER_ERROR);
                    return;
                }
                // After asking to enable Wi-Fi, the worker polls every 100 ms. Integer division
                // makes the loop break only once 4000 ms have passed (3999/1000 = 3 is not > 3),
                // so it waits up to about 4 s.
                if (!mWifiManager.isWifiEnabled()) {
                    mWifiManager.setWifiEnabled(true);
                }
                Date startTime = new Date();
                while (!mWifiManager.isWifiEnabled()) {
                    if ((new Date().getTime() - startTime.getTime()) / 1000 > 3) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!mWifiManager.isWifiEnabled()) {
                    System.out.println("WIFI设备未开启！");
                    postFailed(WifiErrorType.WIFI_ENABLE_ERROR);
                    return;
                }
                // The lock is taken before the flag is cleared. A stopSearch made during setup
                // therefore blocks until await releases the lock, and its signal lands while the
                // worker is waiting.
                mLock.lock();
                lstWifi.clear();
                mDiscoveryFinished = false;
                try {
                    hasRegisterReceiver = true;
                    //注册WIFI搜索广播接收者，接收并处理搜索结果
                    getContext().registerReceiver(_scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                } catch (Exception e) {
                    hasRegisterReceiver = false;
                    System.out.println("注册WIFI接收器异常，原因：" + e.getMessage());
                }
                mWifiManager.startScan();
                try {
                    // await releases the lock while waiting and takes it back on signal or
                    // timeout. An interrupt is only logged, and results are still reported.
                    mCondition.await(WIFI_SEARCH_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    System.out.println("搜索WIFI时阻塞异常，原因：" + e.getMessage());
                }
                //搜索结束后进行返回已搜索到结果
                final List<ScanResult> wifiList = new ArrayList<>(lstWifi);
                // The worker set the flag false above, so it reads true here only if stopSearch
                // set it, which marks the search as cancelled.
                final boolean isCancel = mDiscoveryFinished;
                mDiscoveryFinished = true;
                mLock.unlock();
                // Any networks found win over cancellation. An empty cancelled search reports
                // SEARCH_WIFI_CANCEL, and any other empty search reports SEARCH_WIFI_TIMEOUT.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mSearchWifiListener != null) {
                            if (!wifiList.isEmpty()) {
                                mSearchWifiListener.onSearchWifiOver(wifiList);//搜索完成
                            } else if (isCancel) {
                                mSearchWifiListener.onSearchWifiFailed(WifiErrorType.SEARCH_WIFI_CANCEL);//搜索被取消
                            } else {
                                mSearchWifiListener.onSearchWifiFailed(WifiErrorType.SEARCH_WIFI_TIMEOUT);//搜索超时
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                System.out.println("搜索WIFI线程异常，原因：" + ex.getMessage());
            } finally {
                // Runs on every path, including the early failure returns. It unlocks only if an
                // exception left the lock held between lock and unlock above.
                try {
                    if (hasRegisterReceiver) {
                        hasRegisterReceiver = false;
                        getContext().unregisterReceiver(_scanResultsReceiver);
                    }
                } catch (Exception ex) {
                    System.out.println("卸载WIFI接收器异常，原因：" + ex.getMessage());
                }
                if (((ReentrantLock) mLock).isHeldByCurrentThread()) {
                    mLock.unlock();
                }
            }
        }
    };

    private void postFailed(final WifiErrorType wifiErrorType) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSearchWifiListener != null) {
                    mSearchWifiListener.onSearchWifiFailed(wifiErrorType);
                }
            }
        });
    }

    /**
     * 搜索WIFI设备列表
     */
    public void search(Context context, SearchWifiListener searchWifiListener) {
        // The listener is replaced before the context check, so the NO_CONTEXT failure reaches the
        // new listener.
        mSearchWifiListener = searchWifiListener;
        setContext(context);
        if (getContext() == null) {
            System.out.println("启动WIFI搜索失败，Context为null！");
            postFailed(WifiErrorType.NO_CONTEXT);
            return;
        }
        // Each call starts a new thread, whatever isScanning returns. The thread gets its own
        // Looper while the worker runs; quitting before loop() makes loop() return at once, so the
        // thread then ends.
        Thread searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                _discoveryWorker.run();
                Looper.myLooper().quit();
                Looper.loop();
            }
        });
        searchThread.start();
    }

    /**
     * 停止搜索
     */
    public void stopSearch() {
        // Only sets the flag and wakes a waiting worker, which then reports a cancel if it found
        // nothing. With no search running, only the flag changes.
        mLock.lock();
        mDiscoveryFinished = true;
        mCondition.signalAll();
        mLock.unlock();
    }

    /**
     * Passed to onSearchWifiFailed to say why a search ended without results.
     */
    public enum WifiErrorType {
        /**
         * 搜索WIFI超时。
         */
        SEARCH_WIFI_TIMEOUT,
        /**
         * WIFI未能开启。
         */
        WIFI_ENABLE_ERROR,
        /**
         * WIFI管理器获取失败。
         */
        WIFI_ADAPTER_ERROR,
        /**
         * 传入当前的Context为Null。
         */
        NO_CONTEXT,
        /**
         * 搜索被取消。
         */
        SEARCH_WIFI_CANCEL
    }
}
