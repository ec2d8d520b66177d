/*
 * Drives a label printer from an Android app. It holds the settings of one print job, turns each
 * label the caller describes into dot data on a background producer thread, and runs
 * ixvodorPrinterManager's print runnable on a job thread. Every outcome goes back through
 * callbackPrinterOperateInterface to the caller's listeners and to a main-thread toast handler.
 * Raw commands are byte frames with a trailing checksum, sent through the shared connection helper
 * by sendMessage (waits for a reply) or sendMessagePro (send only), and both pause connection
 * checking while they talk. Printer families are told apart by lower-cased name prefixes and by
 * IsNewProtocolPrinter, which decide both the command sent and the reply bytes parsed. A job needs
 * a label-parameter callback and a positive label count before doOperatePrinter, and
 * doClearPrinterParam resets the shared state when the job ends.
 */
package com.ixvodor.wewinprinter_api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager;
import com.ixvodor.wewinprinter_api.printer.ixvodorPrinterParsingProtocol;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothBLESearchHelper;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterAsyncProgress;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterByteHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterLanguageHelper;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterMessageBox;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The constructor registers this object on the connection helper as both its connected listener
 * and its auto-check-status listener. That is how attribute queries, connection changes,
 * disconnect reasons and heartbeat replies reach this instance.
 */
public class ixvodorPrinterOperateHelper implements ixvodorPrinterConnectionHelper.IPropertyConnectedListener
        ,ixvodorPrinterConnectionHelper.IPropertyAutoCheckStatusListener {

    //region 打印操作相关枚举

    //异步显示进程标题
    public enum AsyncProcessTitle {
        /**
         * Selects the localized dialog title in showAsyncProcessTitle; printing is also that
         * method's default branch, so any title other than waiting or pausing shows the printing
         * text.
         */
        printing,
        waiting,
        pausing
    }
    //异步显示进程内容
    public enum AsyncProcessMessage {
        /**
         * Selects the progress text in showAsyncProcessMessage. waiting is a fixed localized
         * string, printed and preprint (the default branch) are "current/total" counters, and
         * totalCount fills the grand total into a localized template.
         */
        waiting,
        preprint,
        printed,
        totalCount
    }

    //endregion

    //region 打印暂停监听接口

    public interface IPausedPrintThreadListener {
        /**
         * 暂停等待期间的状态监听
         * 【true：结束暂停等待；false：继续等待】
         */
        boolean onPausedStateChangeEvent();
    }

    //endregion


    //region 常量
    public static final int Printer_Busy_Error = 12;    //打印机忙
    /**
     * These codes serve three roles: Message.what for MyHandler, values passed to
     * callbackPrinterOperateInterface, and keys for getFindMessageById. Every code except
     * Printer_Pause (34) and Printer_Restore (36) has a case there. Those two therefore produce
     * empty text and never show a toast. The callback also uses -1, 0, 777 and 999, which are not
     * declared here.
     */
    public static final int Label_Input_Error = 17;    //标签异常(无标签盒)
    public static final int Label_Lost_Error = 10;    //无标签
    public static final int Label_Over_Error = 15;    //标签异常(标签用完)
    public static final int Message_Empty = 1;        //未输入打印内容
    public static final int Label_Template_Error = 16;  //模板与标签不符
    public static final int Connect_Error = 3;    //打印机断开
    public static final int Switch_Not_In_Place_Error = 6;//仓盖或锁紧杆异常
    public static final int EEPRom_Failed_Error = 7;    //内部存储器失效
    public static final int Ribbon_Lost_Error = 8;    //无碳带
    public static final int Ribbon_Over_Error = 9;    //碳带用完
    public static final int Printer_Error = 11;        //操作打印机异常
    public static final int Printing_Error = 13;        //正在打印
    public static final int No_Printing_Content = 14;    //无打印内容
    public static final int OperateError = 2;//发送控制指令失败
    public static final int Socket_Error = 5;    //打印机通信异常
    public static final int Address_Error = 4;    //未连接打印机
    public static final int MemoryCard_Error = 18;        //存储卡异常
    public static final int Label_Fake_Error = 19;//标签识别失败
    public static final int Label_Unlock_Error = 20;
    public static final int Chip_Wrong_Error = 21;//芯片故障
    public static final int Ribbon_Fake_Error = 22;//碳带异常
    public static final int Check_Connect_Error = 23; //检测连接异常
    public static final int Cutter_Error = 24; //切刀异常
    public static final int Cover_Error = 25; //出纸口盖板未打开
    public static final int Paper_Thick_Error = 26; //纸张过厚
    public static final int Adapter_Mismatch_Error = 27; //适配器不匹配
    public static final int Motor_Overheating_Error = 28; //电机过热
    public static final int Print_Head_Overheating_Error = 29; //打印头过热
    public static final int Cancel_Printing_Error = 30; //取消打印
    public static final int No_Memory_Error = 31; //内存不足
    public static final int Pause_Printing_Error = 32; //暂停打印
    public static final int Paper_Back_Error = 33; //纸张回退未到位
    public static final int Printer_Pause = 34;
    public static final int Printer_Unknow_Error = 35;
    public static final int Printer_Restore = 36;
    public static final int Printer_Paper_Jam = 37;//卡纸
    public static final int Printer_Closed_Or_Standby = 38;//关机或待机
    public static final int Label_Check_Error = 39;//标签异常
    public static final int Printer_SerialPort_Busy_Error = 40;//串口占用异常
    public static final int Print_Rfid_Error = 41;//打印RFID异常
    public static final int Security_Line_Fault_Error = 42;//标签识别失败/安全线故障
    public static final int Battery_Is_Too_Low_Error = 43;//电量过低
    //endregion

    private Context mContext;

    /**
     * Holds the application context derived in setContext, or null if the helper was built with a
     * null context and none was set later. Every connection-helper lookup in this class passes
     * this value.
     */
    private Context getContext() {
        return mContext;
    }

    /**
     * A null argument keeps the previous context. myHandler is rebuilt on the main looper on every
     * call. If no context was ever stored, the handler gets none and can never show toasts.
     * Because the constructor calls this, myHandler is non-null from construction on.
     */
    public void setContext(Context context) {
        if(context != null){
            mContext = ixvodorPrinterCommonUtil.getApplicationContext(context);
        }
        if(mContext != null) {
            myHandler = new MyHandler(mContext,Looper.getMainLooper());
        }else{
            myHandler = new MyHandler(Looper.getMainLooper());
        }
    }

    //定义当前操作打印机连接类型
    public ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType operatePrinterType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.none;
    //打印机连接对象，蓝牙或Wifi
    public Object deviceObject = null;

    //定义处理信息Handler
    private Handler myHandler;
    /**
     * Creates a context-less handler only when none exists, and such a handler cannot toast.
     * Messages posted here run on the main thread, which lets worker threads such as the print and
     * producer threads request toasts safely.
     */
    public Handler getMyHandler()
    {
        if(myHandler == null){
            myHandler = new MyHandler(Looper.getMainLooper());
        }
        return myHandler;
    }

    //定义点阵转换线程
    private MyDotArrayThread dotArrayThreadClass;
    /**
     * Synchronized on the helper, so concurrent first calls share one MyDotArrayThread. The same
     * instance is reused for every job; doClearPrinterParam empties its lists and counters instead
     * of replacing it.
     */
    public MyDotArrayThread getDotArrayThreadClass()
    {
        synchronized (this) {
            if (dotArrayThreadClass == null) {
                dotArrayThreadClass = new MyDotArrayThread();
            }
        }
        return dotArrayThreadClass;
    }
    /**
     * Producer side of a job. A worker asks the caller for each label's parameters, converts them
     * with ixvodorPrinterManager.CreateDotArray and appends the dot data, the label size and, for
     * RFID printers, the RFID payload to per-label lists. A successful conversion appends one
     * entry to each list, so index i holds label i+1. printWaitCount counts the labels converted
     * this way.
     */
    public class MyDotArrayThread{
        private Thread dotArrayThread;
        /**
         * Raised only once the conversion loop starts and lowered when it exits.
         * callbackPrinterOperateInterface polls it so that queues are cleared only after the
         * producer has stopped touching them.
         */
        private boolean isDotArrayThreadRunning = false;
        public boolean isDotArrayThreadRunning(){
            return isDotArrayThreadRunning;
        }

        /**
         * Incremented once per successfully converted label in PrivateDotArrayThread and reset to
         * 0 by doClearPrinterParam. The public setter lets other code adjust it as labels are
         * taken.
         */
        private int printWaitCount = 0;
        public int getPrintWaitCount(){
            return printWaitCount;
        }
        public void setPrintWaitCount(int value){
            printWaitCount = value;
        }

        /**
         * Queue of converted labels, one inner list per label. A null entry marks a label whose
         * conversion threw, both here and after DotArrayReSetThreadStart.
         */
        private ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>> currDotByteArrayList = null;

        /**
         * Trimmed RFID payload per label, filled only while isRFIDPrinter() is true. A label that
         * failed to convert gets an empty string, so this list keeps the same length as the dot
         * queue.
         */
        private ArrayList<String> rfidStringList = null;
        /**
         * Storage location and byte type per RFID label. A failed label gets the placeholders epc
         * and single_byte so these lists stay in step with the payload list.
         */
        private ArrayList<ixvodorPrinterOperateAPI.RFIDStorageLocation> rfidStorageLocationList = null;
        private ArrayList<ixvodorPrinterOperateAPI.RFIDStorageByteType> rfidStorageByteTypeList = null;

        /**
         * Pairs of {width, height} taken from each label's parameters and recorded just before
         * that label's dot data is generated.
         */
        private ArrayList<int[]> labelRectangleList = null;


        public MyDotArrayThread(){
            currDotByteArrayList = new ArrayList<>();
        }

        /**
         * Each list getter re-creates its list when the field is null, so callers such as
         * doClearPrinterParam can call clear() without a null check.
         */
        public ArrayList<ArrayList<ixvodorPrinterByteArrayHelper>> getCurrDotByteArrayList()
        {
            if(currDotByteArrayList == null){
                currDotByteArrayList = new ArrayList<>();
            }
            return currDotByteArrayList;
        }
        public void addCurrDotByteArray(ArrayList<ixvodorPrinterByteArrayHelper> value)
        {
            getCurrDotByteArrayList().add(value);
        }

        public ArrayList<String> getRfidStringList(){
            if(rfidStringList == null){
                rfidStringList = new ArrayList<>();
            }
            return rfidStringList;
        }
        private void addRfidString(String value){
            getRfidStringList().add(value.trim());
        }

        public ArrayList<ixvodorPrinterOperateAPI.RFIDStorageLocation> getRfidStorageLocationList(){
            if(rfidStorageLocationList == null){
                rfidStorageLocationList = new ArrayList<>();
            }
            return rfidStorageLocationList;
        }
        private void addRfidStorageLocation(ixvodorPrinterOperateAPI.RFIDStorageLocation value){
            getRfidStorageLocationList().add(value);
        }

        public ArrayList<ixvodorPrinterOperateAPI.RFIDStorageByteType> getRfidStorageByteTypeList(){
            if(rfidStorageByteTypeList == null){
                rfidStorageByteTypeList = new ArrayList<>();
            }
            return rfidStorageByteTypeList;
        }
        private void addRfidStorageByteType(ixvodorPrinterOperateAPI.RFIDStorageByteType value){
            getRfidStorageByteTypeList().add(value);
        }

        public ArrayList<int[]> getLabelRectangleList(){
            if(labelRectangleList == null){
                labelRectangleList = new ArrayList<>();
            }
            return labelRectangleList;
        }
        private void addLabelRectangle(int[] value){
            getLabelRectangleList().add(value);
        }


        /**
         * True while DotArrayReSetThreadStart's worker rebuilds the head of the queue. It is
         * cleared in finally, so it drops even when generation throws.
         */
        private boolean DotArrayReseting = false;
        /**
         * Rebuilds the dot data of the label at the head of the queue from new parameters on a new
         * thread and puts the result back at index 0. The call returns at once, so callers poll
         * isDotArrayReseting to know when the head is ready.
         */
        public void DotArrayReSetThreadStart(final ixvodorPrinterLabelParamHelper ixvodorPrinterLabelParam, final ixvodorPrinterOperateAPI.PrinterDPI printerDPI){
            DotArrayReseting = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // On an empty queue remove(0) throws. The catch then inserts null at index
                        // 0, so the queue grows by one instead of keeping its size.
                        getCurrDotByteArrayList().remove(0);
                        ArrayList<ixvodorPrinterByteArrayHelper> arrayList = ixvodorPrinterManager.getInstance().CreateDotArray(ixvodorPrinterOperateHelper.this,ixvodorPrinterLabelParam);
                        getCurrDotByteArrayList().add(0,arrayList);
                    }catch (Exception ex){
                        System.out.println("生成打印点阵队列异常，原因：" + ex.getMessage());
                        // A null head marks the failed rebuild, the same marker
                        // PrivateDotArrayThread appends when a conversion throws.
                        getCurrDotByteArrayList().add(0,null);
                    }finally {
                        DotArrayReseting = false;
                    }
                }
            }).start();
        }
        public boolean isDotArrayReseting(){
            return DotArrayReseting;
        }


        /**
         * Builds a fresh thread on every call and keeps the reference so StopDotArrayThread can
         * interrupt it. The job thread starts this just before running the manager's print
         * runnable, so conversion and printing overlap.
         */
        public void DotArrayThreadStart(){
            dotArrayThread = DotArrayThread();
            dotArrayThread.start();
        }
        /**
         * An interrupt only wakes the worker from a sleep; the exception is caught and the loop
         * continues. The worker actually ends when it sees isStopPrintThread. So the stop flag
         * must be raised before this call, as the shutdown paths in
         * callbackPrinterOperateInterface do.
         */
        public void StopDotArrayThread(){
            if(dotArrayThread != null){
                dotArrayThread.interrupt();
            }
            dotArrayThread = null;
        }

        /**
         * Body of the producer: it waits for connection checks to settle, confirms the DPI and the
         * label count, then converts labels one at a time until all are done, a label fails or a
         * stop is requested.
         */
        private Thread DotArrayThread(){
            return new Thread(new Runnable() {
                @Override
                public void run() {
                    // Waits at most checkSecond (5) seconds, polling every 10 ms, for a heartbeat
                    // or attribute query still in progress, because the attribute query sets the
                    // DPI and RFID flags that conversion reads. On timeout the whole job fails
                    // with -1, e.g. a check still running 5001 ms after entry ends the job.
                    int checkSecond = 5;
                    long currentDate = new Date().getTime();
                    //等待心跳结束！
                    while (isCheckingConnection() || isCheckingPrinterAttribute()) {
                        if (new Date().getTime() - currentDate > 1000 * checkSecond){
                            //超时后，终止打印
                            if (isCheckingConnection()) {
                                System.out.println("等待心跳结束超时，超时时间" + checkSecond + "秒！");
                            }else{
                                System.out.println("获取打印机属性超时，超时时间" + checkSecond + "秒！");
                            }
                            callbackPrinterOperateInterface(-1);
                            return;
                        }
                        // A stop during this wait returns without a -1 callback. The running flag
                        // has not been raised yet, so shutdown code waiting on it does not block.
                        if(isStopPrintThread()){
                            System.out.println("取消点阵换算！");
                            return;
                        }

                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The attribute query is rerun here only when a DPI field is null. A null raw
                    // reply from it fails the job, even though the query itself stores 203 DPI
                    // defaults.
                    if(getPrinterHorizontalDPI() == null || getPrinterVerticalDPI() == null){
                        if(CheckPrinterAttributeOperate() == null){
                            callbackPrinterOperateInterface(-1);
                            return;
                        }
                    }
                    System.out.println("当前打印头分辨率为：======>" + getPrinterHorizontalDPI() + " * " + getPrinterVerticalDPI());
                    // setPrintListCount must have been given a positive value. Zero or a negative
                    // count fails the job with -1 before any label is requested from the caller.
                    if(getPrintListCount() <= 0){
                        System.out.println("未设置待打印标签总张数！======>setPrintListCount");
                        callbackPrinterOperateInterface(-1);
                        return;
                    }

                    // Sets the shared static text the progress dialog shows, so the dialog starts
                    // in the printing/preprint state with the total count.
                    ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.printing);
                    ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
                    ixvodorPrinterAsyncProgress.showRemark = showAsyncProcessMessage(AsyncProcessMessage.totalCount);
                    ixvodorPrinterAsyncProgress.showIntro = "";

                    // The running flag is raised only here, after every early return. Shutdown
                    // code therefore never waits on a thread that left before converting anything.
                    int count = 0;isDotArrayThreadRunning = true;
                    // count is 0-based, and PrivateDotArrayThread asks the caller for label
                    // count+1. The limit is re-read on every pass, so changing setPrintListCount
                    // during a job moves the stopping point.
                    while (count < getPrintListCount()) {
                        try {
                            // While paused, polls every 100 ms. A stop request leaves this inner
                            // loop, and the check below then ends conversion.
                            while (isPauseDotArrayThread()) {
                                if(isStopPrintThread()){
                                    break;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            //监控应用剩余可用内存
                            {
                                // Logs heap figures in whole megabytes before each label, e.g. a
                                // maxMemory of 268435456 bytes prints 256M. It only logs and does
                                // not throttle conversion.
                                long maxMemory = Runtime.getRuntime().maxMemory();//最大可用内存
                                long totalMemory = Runtime.getRuntime().totalMemory();//已分配的内存
                                long freeMemory = Runtime.getRuntime().freeMemory();//已分配内存中的剩余空间
                                System.out.println("======> maxMemory=" + (maxMemory / 1024 / 1024) + "M,totalMemory=" + (totalMemory / 1024 / 1024) + "M,freeMemory=" + (freeMemory / 1024 / 1024) + "M");
                            }

                            if(isStopPrintThread()){
                                System.out.println("取消点阵换算！");
                                break;
                            }

                            //执行单个点阵换算
                            if(PrivateDotArrayThread(count, getPrinterHorizontalDPI())){
                                // A false return ends conversion. That happens when no callback is
                                // set, the label is empty or conversion threw. The log names the
                                // 1-based label that stopped it.
                                count++;
                            }else{
                                System.out.println("======>第" + (count + 1) + "张点阵换算！");
                                break;
                            }
                        } catch (Exception e) {
                            // Any exception escaping one pass also ends conversion, which is then
                            // reported as -1 below because count falls short.
                            System.out.println("执行点阵生成线程失败，原因：" + e.getMessage());
                            break;
                        }
                    }

                    // Cleared before the shortfall check. The -1 callback below runs on this
                    // thread and spins while this flag is true, so clearing it first lets that
                    // call pass straight through.
                    isDotArrayThreadRunning = false;
                    // Any shortfall is reported as -1, including a user stop mid-conversion, e.g.
                    // 2 of 5 labels converted. A full run reports nothing from this thread.
                    if (count != getPrintListCount()) {
                        callbackPrinterOperateInterface(-1);
                    }
                }
            });
        }
        /**
         * Builds one label. The caller's SetLabelParamThread fills a fresh parameter object for
         * 1-based label count+1, then the result is validated, converted and appended to the
         * queues. Returns true and increments printWaitCount only on success. Synchronized on the
         * MyDotArrayThread instance, so concurrent calls append whole labels one at a time.
         */
        private synchronized boolean PrivateDotArrayThread(int count, ixvodorPrinterOperateAPI.PrinterDPI printerDPI){
            ixvodorPrinterLabelParamHelper ixvodorPrinterLabelParam = new ixvodorPrinterLabelParamHelper();
            //回调，返回单张打印块对象列表
            try {
                // Without a label-parameter callback no label can be built, so the job ends here
                // and the running flag is dropped early.
                if(iPrinterSetLabelParamInterface != null) {
                    iPrinterSetLabelParamInterface.SetLabelParamThread(ixvodorPrinterLabelParam, count + 1);
                }else{
                    System.out.println("未设置标签参数列表回调对象！======>setIPrinterSetLabelParamInterface");
                    isDotArrayThreadRunning = false;
                    return false;
                }

                //返回的打印参数列表不能为空！
                boolean isNewLabelParam = false;
                // A label counts as set when it has at least one block or a background image. On
                // an RFID printer a non-empty RFID string alone is also enough, e.g. a tag that is
                // only encoded and carries no printed content.
                if(isRFIDPrinter()) {
                    if (!ixvodorPrinterLabelParam.getRfidString().isEmpty() || ixvodorPrinterLabelParam.getBlockParamList().size() != 0 || ixvodorPrinterLabelParam.getBackground() != null) {
                        isNewLabelParam = true;
                    }
                }else{
                    if (ixvodorPrinterLabelParam.getBlockParamList().size() != 0 || ixvodorPrinterLabelParam.getBackground() != null) {
                        isNewLabelParam = true;
                    }
                }

                if(!isNewLabelParam) {
                    System.out.println("未设置标签参数列表！======>ixvodorPrinterBlockParamHelper");
                    isDotArrayThreadRunning = false;
                    return false;
                }

                //生成打印点阵队列
                addLabelRectangle(new int[]{ixvodorPrinterLabelParam.getLabelWidth(),ixvodorPrinterLabelParam.getLabelHeight()});
                // The size entry was added before generation. If CreateDotArray throws, the catch
                // below appends a null dot entry after it, so the size and dot lists keep the same
                // length.
                ArrayList<ixvodorPrinterByteArrayHelper> arrayList = ixvodorPrinterManager.getInstance().CreateDotArray(ixvodorPrinterOperateHelper.this,ixvodorPrinterLabelParam);
                addCurrDotByteArray(arrayList);
                if(isRFIDPrinter()) {
                    addRfidString(ixvodorPrinterLabelParam.getRfidString());
                    addRfidStorageLocation(ixvodorPrinterLabelParam.getRFIDStorageLocation());
                    addRfidStorageByteType(ixvodorPrinterLabelParam.getRFIDStorageByteType());
                }
            }catch (Exception ex){
                // On failure a null dot entry is appended, plus placeholder RFID entries (empty
                // string, epc, single_byte) on RFID printers, so the dot and RFID lists keep
                // matching lengths. Returning false ends the conversion loop.
                System.out.println("生成打印点阵队列异常，原因：" + ex.getMessage());
                addCurrDotByteArray(null);
                if(isRFIDPrinter()) {
                    addRfidString("");
                    addRfidStorageLocation(ixvodorPrinterOperateAPI.RFIDStorageLocation.epc);
                    addRfidStorageByteType(ixvodorPrinterOperateAPI.RFIDStorageByteType.single_byte);
                }
                return false;
            }
            // Counted only after every list for this label has been appended, so printWaitCount
            // never exceeds the number of converted labels present.
            setPrintWaitCount(getPrintWaitCount() + 1);
            return true;
        }
    }

    //region 错误信息提示

    //打印机错误信息提示
    class MyHandler extends Handler {
        /**
         * Weak reference, so a message waiting in the main queue does not keep the context alive.
         * When the context has been collected or was never given, messages are dropped silently.
         */
        private WeakReference<Context> reference;

        public MyHandler(Looper mainLooper) {
            super(mainLooper);
        }
        public MyHandler(Context context,Looper mainLooper) {
            super(mainLooper);
            if (context == null) return;
            reference = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // Index 1 is the message text. A code with no case in getFindMessageById, such as
            // Printer_Pause, gives an empty string and shows nothing.
            String msgString = getFindMessageById(msg.what)[1];
            if (msgString.isEmpty()) return;
            // The message is consumed either way. The toast appears only while the context is
            // alive and setPopupToastMessage has not turned toasts off.
            if (reference != null && reference.get() != null && isPopupToastMessage()) {
                ixvodorPrinterMessageBox.ToastMessage(msgString, reference.get(), ixvodorPrinterMessageBox.timeType.shortTime);
            }
        }
    }
    //根据错误编号返回[标题,内容,说明]
    private String[] getFindMessageById(int msgType) {
        // Returns {title, message, explanation}. Each string is looked up by its Chinese key in
        // the language helper's resource map for the current language. Codes with no case return
        // three empty strings. A key missing from the map yields null, which the end of the method
        // turns into an empty string.
        String[] result = new String[3];
        String gettitial = "";
        String getcontent = "";
        String getintro = "";
        int id = msgType;
        switch (id) {
            case Message_Empty:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请输入您要打印的内容！");
                break;
            case Label_Lost_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("没有放入标签，请放入标签后重试！");
                break;
            case Label_Over_Error:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签用完");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请重新放入标签！");
                break;
            case Ribbon_Lost_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("没有插入碳带，请插入碳带后重试！");
                break;
            case Ribbon_Over_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("碳带已用完或碳带检测出错，请尝试更换碳带或整理碳带后重新插入！");
                break;
            case Printer_Busy_Error:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印机异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印机忙");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请按打印“确定”键退出模式选择！");
                break;
            case Printer_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("操作打印机异常！");
                break;

            case Printer_Paper_Jam:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("卡纸");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请在“设置>参数设置”中正确设置间隙类型后重新放入标签！");
                break;
            case Printer_Closed_Or_Standby:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印机已关机或待机，轻按开机键唤醒打印机！");
                break;
            case Label_Check_Error:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签异常");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请在“设置>参数设置”中正确设置间隙类型后重新放入标签！");
                break;
            case Printer_SerialPort_Busy_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请先断开与打印机连接的其他设备！");
                break;
            case Print_Rfid_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印RFID异常，内容可能过长，或者存储设置有误！");
                break;
            case Battery_Is_Too_Low_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("电量过低");
                break;
            case Printer_Unknow_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("未知状态！");
                break;
            case Printing_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印机正在打印，请稍候重试！");
                break;
            case OperateError:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("发送控制指令至打印机失败！");
                break;
            case Address_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("系统检测到尚未与打印机连接，现在进入系统设置？");
                break;
            case Connect_Error:
                gettitial = "";
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印机已断开！");
                getintro = "";
                break;
            case Switch_Not_In_Place_Error:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印机异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("仓盖/锁紧杆异常");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请关闭仓盖或合上锁紧杆！");
                break;
            case Cover_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("出纸口盖板未打开！");
                break;
            case Socket_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印机通信错误，请重启打印机！");
                break;
            case MemoryCard_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("存储卡检测出问题！");
                break;
            case EEPRom_Failed_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("数据存储器失效，请重试！");
                break;
            case Label_Input_Error:
            // Label_Unlock_Error shares the missing-cassette title, text and hint of
            // Label_Input_Error.
            case Label_Unlock_Error:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("无标签盒");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请放入标签盒！");
                break;
            case Label_Template_Error:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签与模板不相符！");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请重新放入标签！");
                break;
            case Chip_Wrong_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("芯片故障请联系客服！");
                break;
            case Label_Fake_Error:
            // Security_Line_Fault_Error shares the recognition-failure texts of Label_Fake_Error.
            case Security_Line_Fault_Error:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签识别失败");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请更换正品耗材/返厂维修！");
                break;
            case Cutter_Error:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("配件异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("切刀卡住");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("手动清理切刀/返厂维修！");
                break;

            case Ribbon_Fake_Error:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("碳带异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("碳带异常");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请重新放入碳带！");
                break;
            case Check_Connect_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请检查当前打印连接模式！");
                break;
            case Paper_Thick_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签纸太厚！");
                break;
            case No_Printing_Content:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("无打印内容！");
                break;
            case Adapter_Mismatch_Error:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("配件异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("适配器错误");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("请更换正确伏数适配器！");
                break;
            case Motor_Overheating_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("电机过热！");
                break;
            case Print_Head_Overheating_Error:
                gettitial = (String)  ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("配件异常");
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印头异常");
                getintro = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印头温度过高，请降温后重试！");
                break;
            case Cancel_Printing_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("取消打印！");
                break;
            case No_Memory_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("内存不足，请稍候！");
                break;
            case Pause_Printing_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("暂停打印！");
                break;
            case Paper_Back_Error:
                getcontent = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("标签纸回退未到位！");
                break;
        }
        // Nulls from missing resource keys become empty strings, so callers can test isEmpty()
        // safely on every element.
        result[0] = (gettitial == null ? "" : gettitial);
        result[1] = (getcontent == null ? "" : getcontent);
        result[2] = (getintro == null ? "" : getintro);return result;
    }
    //endregion

    //region 外部设置属性
    //是否保存调试图片
    public void setSaveDebugImage(boolean value)
    {
        ixvodorPrinterManager.getInstance().setSaveDebugImage(value);
    }

    //是否输出调试信息，显示收发数据
    private boolean isOutputDebugMessage = false;
    public boolean isOutputDebugMessage(){
        return isOutputDebugMessage;
    }
    /**
     * The flag is also forwarded to the connection helper. Here it makes sendMessage and
     * sendMessagePro hex-dump at most the first 32 bytes sent, and sendMessage the whole reply.
     */
    public void setOutputDebugMessage(boolean value){
        isOutputDebugMessage = value;
        ixvodorPrinterConnectionHelper.getInstance(getContext()).setOutputDebugMessage(isOutputDebugMessage);
    }

    //是否隐藏界面暂停按钮
    private boolean isHiddenPauseButton = false;
    public boolean isHiddenPrintButton(){ return isHiddenPauseButton; }
    public void setHiddenPrintButton(boolean value){ isHiddenPauseButton = value; }

    //是否弹出Toast提示信息
    private boolean isPopupToastMessage = true;
    /**
     * Read only by MyHandler. Turning it off hides every toast but still lets dialogs and
     * callbacks report errors.
     */
    private boolean isPopupToastMessage(){
        return isPopupToastMessage;
    }
    public void setPopupToastMessage(boolean value){
        isPopupToastMessage = value;
    }

    //endregion

    //region 打印过程控制量

    //是否正在打印任务中
    private boolean isPrinting = false;
    /**
     * The write is synchronized on the helper, the same monitor that sendMessage, sendMessagePro,
     * doOperatePrinter and doClearPrinterParam hold. The flag cannot be changed through here while
     * one of them runs. Reads through isPrinting take no lock.
     */
    private void setPrinting(boolean value)
    {
        synchronized (this){
            isPrinting = value;
        }
    }
    /**
     * Job threads spin on this so only one job runs at a time. sendMessage and sendMessagePro
     * check it to leave connection checking paused during a job.
     */
    public boolean isPrinting(){
        return isPrinting;
    }

    //是否在任务结束时，立即关闭打印机连接
    private boolean isCloseConnectionByPrintOver = false;
    /**
     * Set when doCloseConnection is called mid-job. doClearPrinterParam consumes it at the end of
     * the job and closes the socket then.
     */
    private boolean isCloseConnectionByPrintOver()
    {
        return isCloseConnectionByPrintOver;
    }
    private void setCloseConnectionByPrintOver(boolean value)
    {
        isCloseConnectionByPrintOver = value;
    }

    //当前打印单张标签号[下标基值为1]
    private int currPrintNum = 1;
    /**
     * 1-based index of the label being printed. It appears in failure and pause callbacks and in
     * the "current/total" progress text. It returns to 1 only when the last queued job is cleared.
     */
    public int getCurrPrintNum() {
        return currPrintNum;
    }
    public void setCurrPrintNum(int currPrintNum) {
        this.currPrintNum = currPrintNum;
    }

    //发送打印数量
    private int sendPrintNum = 0;
    /**
     * Reported to OnPrinterOperateSuccessEvent and shown in the "printed" progress text, where any
     * value below 1 is displayed as 1.
     */
    public int getSendPrintNum() {
        return sendPrintNum;
    }
    public void setSendPrintNum(int sendPrintNum) {
        this.sendPrintNum = sendPrintNum;
    }

    //设定打印标签总数量
    private int printListCount = 1;
    /**
     * Number of distinct labels; the producer requests exactly this many from the caller. Progress
     * for new-protocol printers multiplies it by getPrintCounts.
     */
    public int getPrintListCount(){
        return printListCount;
    }
    public void setPrintListCount(int value){
        printListCount = value;
    }

    //设置重复打印标签次数值
    private int printCounts = 1;
    public int getPrintCounts(){
        return printCounts;
    }
    /**
     * Values below 1 are stored as 1, e.g. 0 or -3 both become 1, so the totals shown never
     * multiply by zero copies.
     */
    public void setPrintCounts(int value){
        if(value < 1){
            value = 1;
        }
        printCounts = value;
    }

    //打印方向
    private int printDirect = 0;
    public int getPrintDirect(){
        return printDirect;
    }
    public void setPrintDirect(int value){
        printDirect = value;
    }

    //标签间隙值(非负时返回值乘以8)
    private int ddfGap = -1;
    /**
     * A negative value means "not set" and is returned unchanged. Otherwise the stored value is
     * scaled by 8, e.g. a stored 3 returns 24. The setter stores the unscaled value.
     */
    public int getDdfGap(){
        if(ddfGap < 0)return ddfGap;
        return ddfGap * 8;
    }
    public void setDdfGap(int value)
    {
        ddfGap = value;
    }

    //标签间隙类型
    private ixvodorPrinterOperateAPI.LableClearanceType labelClearanceType = ixvodorPrinterOperateAPI.LableClearanceType.none;
    public ixvodorPrinterOperateAPI.LableClearanceType getLabelClearanceType(){
        return labelClearanceType;
    }
    public void setLabelClearanceType(ixvodorPrinterOperateAPI.LableClearanceType value){
        labelClearanceType = value;
    }

    //标签名称
    private String labelName = "";
    public String getLabelName(){
        return labelName;
    }
    public void setLabelName(String value){
        if(value == null) value = "";
        labelName = value;
    }

    //打印深度
    private int darkness = 0;
    public int getDarkness() {
        return darkness;
    }
    public void setDarkness(int darkness) {
        this.darkness = darkness;
    }

    //标签模板编号
    private int modelId = 0;
    public int getModelId() {
        return modelId;
    }
    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    //标签切刀类型(切刀模式)
    private int labelCutType = -1;
    public int getLabelCutType() {
        return labelCutType;
    }
    public void setLabelCutType(int labelCutType) {
        this.labelCutType = labelCutType;
    }

    //标签存储模式
    private ixvodorPrinterOperateAPI.SaveLabelType saveLabelType = ixvodorPrinterOperateAPI.SaveLabelType.none;
    public ixvodorPrinterOperateAPI.SaveLabelType getLabelSaveType(){
        return saveLabelType;
    }
    public void setLabelSaveType(ixvodorPrinterOperateAPI.SaveLabelType value){
        saveLabelType = value;
    }

    //卡片厚度模式
    private int cardThickMode = -1;
    public int getCardThickMode(){
        return cardThickMode;
    }
    public void setCardThickMode(int value){
        cardThickMode = value;
    }

    //打印头横向/纵向分辨率
    ixvodorPrinterOperateAPI.PrinterDPI printerHorizontalDPI = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
    /**
     * Both resolutions default to 203 DPI and are replaced only by CheckPrinterAttributeOperate
     * through the private setters. The horizontal value is what the conversion loop passes per
     * label.
     */
    public ixvodorPrinterOperateAPI.PrinterDPI getPrinterHorizontalDPI()
    {
        return printerHorizontalDPI;
    }
    private void setPrinterHorizontalDPI(ixvodorPrinterOperateAPI.PrinterDPI value)
    {
        printerHorizontalDPI = value;
    }
    ixvodorPrinterOperateAPI.PrinterDPI printerVerticalDPI = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
    public ixvodorPrinterOperateAPI.PrinterDPI getPrinterVerticalDPI()
    {
        return printerVerticalDPI;
    }
    private void setPrinterVerticalDPI(ixvodorPrinterOperateAPI.PrinterDPI value)
    {
        printerVerticalDPI = value;
    }

    //是否正在校验打印机属性中
    private boolean isCheckingPrinterAttribute = false;
    /**
     * True for the whole run of CheckPrinterAttributeOperate. The producer thread waits on it so
     * labels are not converted while DPI and the RFID flag may still change.
     */
    private boolean isCheckingPrinterAttribute()
    {
        return isCheckingPrinterAttribute;
    }
    private void setCheckingPrinterAttribute(boolean value)
    {
        isCheckingPrinterAttribute = value;
    }

    //是否正在检测连接状态
    public boolean isCheckingConnection()
    {
        // sendMessage, sendMessagePro and the producer poll this so that their own traffic never
        // overlaps a connection check still in progress.
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).isCheckingConnection();
    }

    //是否支持RFID标签操作
    private boolean isRFIDPrinter = false;
    /**
     * Set from the capability bit read by CheckPrinterAttributeOperate and reset to false by
     * doOpenConnection. It decides whether a label may be RFID-only and whether RFID data is
     * collected per label.
     */
    public boolean isRFIDPrinter()
    {
        return isRFIDPrinter;
    }
    private void setRFIDPrinter(boolean value)
    {
        if(value){
            System.out.println("设置打印机为RFID打印机！");
        }else{
            System.out.println("设置打印机为非RFID打印机！");
        }
        isRFIDPrinter = value;
    }

    //endregion


    public ixvodorPrinterOperateHelper(Context context){
        // Runs first so the context and handler exist before the connection-helper calls below and
        // inside doClearPrinterParam.
        setContext(context);
        // After these two registrations the shared helper calls this object for attribute queries,
        // connection changes, disconnect reasons and heartbeat replies.
        ixvodorPrinterConnectionHelper.getInstance(context).setIPropertyConnectedListener(this);
        ixvodorPrinterConnectionHelper.getInstance(context).setIPropertyAutoCheckStatusListener(this);
        // With no job threads queued, this reset also restores every job default and resumes
        // connection checking.
        doClearPrinterParam();
    }


    //region 打印过程控制量
    //是否暂停打印点阵换算线程
    private boolean isPauseDotArrayThread = false;
    /**
     * Checked by the producer's inner pause loop. doPauseOperatePrinter sets it and
     * doRestoreOperatePrinter clears it, in step with the print-side flag.
     */
    private boolean isPauseDotArrayThread()
    {
        return isPauseDotArrayThread;
    }
    private void setPauseDotArrayThread(boolean value)
    {
        isPauseDotArrayThread = value;
    }

    //是否停止打印点阵换算线程
    private boolean isStopPrintThread = false;
    /**
     * Raised by doStopOperatePrinter and cleared at job end and at the start of each job. The
     * producer and pausedPrintThread both check it, and it overrides a pause.
     */
    public boolean isStopPrintThread()
    {
        return isStopPrintThread;
    }
    public void setStopPrintThread(boolean value)
    {
        isStopPrintThread = value;
    }

    //是否正在执行取消点阵换算方法【若已经取消，则不重复执行】
    private boolean isStoppingPrintThread = false;
    /**
     * Guards doStopOperatePrinter so a repeated cancel does nothing until the job is cleared.
     */
    public boolean isStoppingPrintThread()
    {
        return isStoppingPrintThread;
    }
    private void setStoppingPrintThread(boolean value)
    {
        isStoppingPrintThread = value;
    }

    //是否暂停打印队列线程
    private boolean isPausePrintThread = false;
    /**
     * Print-side pause state; pausedPrintThread blocks its caller while this is true.
     */
    public boolean isPausePrintThread() {
        return isPausePrintThread;
    }
    private void setPausePrintThread(boolean value){
        isPausePrintThread = value;
    }

    //是否启动自动暂停功能【true:打印机发生异常,会自动暂停,等待恢复后继续操作】
    private boolean isPrinterAutoThread = false;
    /**
     * When true, any printer error except OperateError pauses the job instead of ending it.
     * doClearPrinterParam resets it to false, so it must be set again before each job.
     */
    public boolean isPrinterAutoPause() {
        return isPrinterAutoThread;
    }
    public void setPrinterAutoPause(boolean value){
        isPrinterAutoThread = value;
    }

    //进度框关闭时执行的回调
    private Runnable dismissRunnable = null;
    /**
     * Runs once when the progress dialog closes and is then cleared, so it must be set again
     * before each dialog-based job.
     */
    public void setDismissRunnable(Runnable value)
    {
        dismissRunnable = value;
    }
    //设置取消打印按钮回调方法！
    private Runnable cancalRunnable = null;
    /**
     * Runs once after the dialog's cancel button raises the stop flags, then is cleared.
     */
    public void setCancalRunnable(Runnable value)
    {
        cancalRunnable = value;
    }


    //endregion

    //region 外部属性控制
    //是否正在升级固件
    private boolean isUpdatingFirmware = false;
    /**
     * While true, sendMessage and sendMessagePro leave connection checking paused after each
     * exchange. A failed precheck in doUpdatePrinterFirmware clears it again.
     */
    public boolean isUpdatingFirmware(){
        return isUpdatingFirmware;
    }
    public void setUpdatingFirmware(boolean value){
        isUpdatingFirmware = value;
    }

    //是否停止检测连接状态
    public void setPausedCheckConnection(boolean value)
    {
        ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(value);
    }

    //打印机操作使用语言类型
    public ixvodorPrinterOperateAPI.LanguageType getShowLanguageType()
    {
        return ixvodorPrinterLanguageHelper.getInstance().getShowLanguageType();
    }
    public void setShowLanguageType(ixvodorPrinterOperateAPI.LanguageType value)
    {
        ixvodorPrinterLanguageHelper.getInstance().setShowLanguageType(value);
    }

    //打印机DPI转换精度(1-255)
    public void setDotConvertValue(int lowValue)
    {
        // Clamped to 1–255 and stored in a static field of ixvodorPrinterManager, so it applies to
        // every helper instance, e.g. 0 becomes 1 and 300 becomes 255.
        if(lowValue < 1) lowValue = 1;
        if(lowValue > 255) lowValue = 255;
        ixvodorPrinterManager.dotConvertValue = lowValue;
    }


    //endregion

    //region 打印机操作方法

    //执行打印操作
    public synchronized void doOperatePrinter(final Context context)
    {
        try {
            // The progress-dialog path is used only on the main thread with an Activity that is
            // not finishing. From a worker thread, or with any other context, the job runs on a
            // plain thread with no dialog, and errors go to toasts.
            boolean isThreadOperate = true;
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (context != null && context instanceof Activity && ((Activity) context).isFinishing() == false) {
                    isThreadOperate = false;
                }
            }

            //首先判断打印机状态是否异常！
            if (CheckStatusResult != null && CheckStatusResult.responseType == ixvodorPrinterParsingProtocol.ResponseType.error) {
                // CheckStatusResult is the last heartbeat parsed by OnPrinterAutoCheckStatusEvent,
                // which parses only while an auto-check interface is set. An error there aborts
                // before any thread starts, with the failure and over callbacks sent.
                String[] result = getFindMessageById(CheckStatusResult.reError);
                String MessageTitial = result[0];
                String msgString = result[1];
                String warnText = result[2];
                if(msgString == null || msgString.isEmpty())
                {
                    msgString = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("未知原因！");
                }
                // An alert needs a UI context and a title. Otherwise the error falls back to a
                // toast posted through the main-thread handler.
                if(isThreadOperate || MessageTitial.isEmpty()) {
                    getMyHandler().sendEmptyMessage(CheckStatusResult.reError);
                }else{
                    //弹窗提示异常！
                    ixvodorPrinterMessageBox.showAlertBox(context, MessageTitial, msgString, "", warnText, null, null, false);
                }
                System.out.println("打印任务异常终止！======>［"+CheckStatusResult.reError+"］：" + msgString);
                // Read before doClearPrinterParam, which may reset the current label number to 1.
                int printingIndex = getCurrPrintNum();
                doClearPrinterParam();
                try {
                    if (iPrinterOperationInterface != null) {
                        iPrinterOperationInterface.OnPrinterOperateFailedEvent(printingIndex, CheckStatusResult.reError, msgString);
                    }
                }catch (Exception ex){
                    System.out.println("打印单张标签失败时，回调异常，原因：" + ex.getMessage());
                }
                try {
                    if(iPrinterOperationInterface != null) {
                        iPrinterOperationInterface.OnPrinterOperateOverEvent();
                    }
                }catch (Exception ex){
                    System.out.println("打印任务结束时，回调异常，原因：" + ex.getMessage());
                }
                return;
            }
            //弹窗提示，当前电量过低！
            if(isBatteryTooLow) {
                // A low battery only raises a warning toast; the job still starts.
                getMyHandler().sendEmptyMessage(Battery_Is_Too_Low_Error);
            }

            if(isThreadOperate) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each job thread registers itself so doClearPrinterParam can tell when
                        // the last queued job has ended. printLock makes later jobs wait their
                        // turn, and the isPrinting spin also waits until the previous job has been
                        // cleared.
                        printThreadList.add(Thread.currentThread());
                        printLock.lock();
                        while (isPrinting()) {
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Connection checking stays paused for the whole job. doClearPrinterParam
                        // resumes it only when the last queued job ends.
                        ixvodorPrinterConnectionHelper.getInstance(context).setPausedCheckConnection(true);
                        setPrinting(true);
                        // Cleared before the producer starts, so a stop left from an earlier job
                        // cannot end this one immediately.
                        setStoppingPrintThread(false);
                        setStopPrintThread(false);
                        getDotArrayThreadClass().DotArrayThreadStart();
                        // run() is called directly, so printing happens on this job thread while
                        // the producer converts labels on its own thread.
                        ixvodorPrinterManager.getInstance().OperatePrinterRunnable(ixvodorPrinterOperateHelper.this).run();
                        printLock.unlock();
                    }
                });
                thread.start();
            } else {
                // Dialog path: the same job body is given to ixvodorPrinterAsyncProgress as its
                // work runnable, together with handlers for closing, cancelling, pausing and
                // restoring.
                ixvodorPrinterAsyncProgress.progressRingShowAllButton(context,
                        showAsyncProcessTitle(AsyncProcessTitle.printing),
                        showAsyncProcessMessage(AsyncProcessMessage.preprint),
                        showAsyncProcessMessage(AsyncProcessMessage.totalCount),
                        "",
                        new Runnable() {
                            @Override
                            public void run() {
                                printThreadList.add(Thread.currentThread());
                                printLock.lock();
                                while (isPrinting()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                ixvodorPrinterConnectionHelper.getInstance(context).setPausedCheckConnection(true);
                                setPrinting(true);
                                setStoppingPrintThread(false);
                                setStopPrintThread(false);
                                getDotArrayThreadClass().DotArrayThreadStart();
                                ixvodorPrinterManager.getInstance().OperatePrinterRunnable(ixvodorPrinterOperateHelper.this).run();
                                printLock.unlock();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                //进度框关闭时执行回调
                                if (dismissRunnable != null) {
                                    dismissRunnable.run();
                                    setDismissRunnable(null);
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                // Cancel only raises the stop flags here. The caller's cancel
                                // callback then runs once and is cleared.
                                doStopOperatePrinter();
                                if (cancalRunnable != null) {
                                    cancalRunnable.run();
                                    setCancalRunnable(null);
                                }
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                doPauseOperatePrinter();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                doRestoreOperatePrinter();
                            }
                        });
            }
        }catch (Exception ex){
            System.out.println("操作打印机失败，原因：" + ex.getMessage());
        }
    }
    //停止操作打印机
    public void doStopOperatePrinter(){
        // The first call raises both stop flags. Later calls return at once until
        // doClearPrinterParam or a new job clears the guard.
        if(isStoppingPrintThread()){
            return;
        }
        setStoppingPrintThread(true);
        setStopPrintThread(true);
    }
    //暂停操作打印机
    public void doPauseOperatePrinter(){
        // With empty arguments the three-argument form chooses the default pausing texts.
        doPauseOperatePrinter("","","");
    }
    private void doPauseOperatePrinter(String showTitle,String showMessage,String showIntro)
    {
        // Pauses both the producer and the print side, then fills the dialog text. Empty arguments
        // select the localized pausing title and a counter: preprint for new-protocol printers,
        // printed for others. A custom message replaces the counter and blanks the remark.
        setPauseDotArrayThread(true);
        setPausePrintThread(true);
        if(showTitle.isEmpty()) {
            ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.pausing);
        }else{
            ixvodorPrinterAsyncProgress.showTitle = showTitle;
        }
        if(showMessage.isEmpty()) {
            // New-protocol printers show the current label over labels × copies; others show the
            // sent count.
            if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
                ixvodorPrinterAsyncProgress.showRemark = showAsyncProcessMessage(AsyncProcessMessage.totalCount);
            }else{
                ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.printed);
                ixvodorPrinterAsyncProgress.showRemark = showAsyncProcessMessage(AsyncProcessMessage.totalCount);
            }
        }else{
            ixvodorPrinterAsyncProgress.showMessage = showMessage;
            ixvodorPrinterAsyncProgress.showRemark = "";
        }
        ixvodorPrinterAsyncProgress.showIntro = showIntro;
        ixvodorPrinterAsyncProgress.refreshProgressButton(isPausePrintThread());
    }
    //恢复操作打印机
    public void doRestoreOperatePrinter()
    {
        setPauseDotArrayThread(false);
        setPausePrintThread(false);
        ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.printing);
        ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
        ixvodorPrinterAsyncProgress.showRemark = showAsyncProcessMessage(AsyncProcessMessage.totalCount);
        ixvodorPrinterAsyncProgress.showIntro = "";
        ixvodorPrinterAsyncProgress.refreshProgressButton(isPausePrintThread());
    }

    //发送标准打印指令
    public byte[] doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType operateType)
    {
        return doOperatePrinterCommand(operateType,0);
    }
    public byte[] doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType operateType,int value)
    {
        // Lower-casing with Locale.US keeps prefix tests such as "p70" independent of the device
        // locale, and an empty name fails every prefix test. "p70s" names also start with "p70",
        // so the P70S checks are nested inside the P70 ones.
        String printerName = getPrinterName().toLowerCase(Locale.US);

        byte[] resultBytes = null;
        // Feed and retract are built only for printers that are neither new-protocol nor P70;
        // value is the feed length.
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateIntoPaper
                || operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateBackPaper) {
            //标签进纸或退纸
            if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) {
                return null;
            }else if(printerName.startsWith("p70")){
                return null;
            }else {
                resultBytes = operatePaper(value, operateType);
            }
        }
        // Darkness is sent only to printers that are neither new-protocol nor P70, clamped by
        // operateDarkness to 1–20.
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateDarkness) {
            //查询或设置打印机深度
            if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) {
                return null;
            }else if(printerName.startsWith("p70")){
                return null;
            }else {
                // Only the frame is prepared here; the shared send at the end of the method shows
                // errors on failure.
                resultBytes = operateDarkness(value);
            }
        }
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand) {
            //握手校验
            if(printerName.startsWith("p70")){
                return null;
            }else if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) {
                return null;
            }else {
                resultBytes = operateA0ShakeHand();
            }
        }
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck) {
            //执行打印机校验命令！
            if (printerName.startsWith("p70")){
                // P70S answers a single check frame; plain P70 needs the two-query merge below.
                if(printerName.startsWith("p70s")){
                    resultBytes = operateP70S_A1Check();
                }else{
                    // Plain P70 sends the A1 query, which must return at least 13 bytes, then the
                    // B5 query, which must return at least 16, and appends bytes 9–15 of the
                    // second reply. With a 13-byte first reply the merged array is 20 bytes, so
                    // the parse indices 17 and 19 land in the copied part. Either query failing
                    // returns null.
                    byte[] returnBytes1 = sendMessage(operateP70_A1Check(), 13, false, 0);
                    if(returnBytes1 != null) {
                        byte[] returnBytes2 = sendMessage(operateP70_B5Check(), 16, false, 0);
                        if(returnBytes2 != null) {
                            byte[] butteryBytes = new byte[7];
                            System.arraycopy(returnBytes2, 9, butteryBytes, 0, 7);
                            return ixvodorPrinterByteHelper.byteArrayMerger(returnBytes1, butteryBytes);
                        }
                    }
                    return null;
                }
            }else if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) {
                // New-protocol printers use the 0x10 status query; others fall back to the
                // standard A1 frame.
                resultBytes = operate10Check();
            }else {
                resultBytes = operateCheck();
            }
            // Check replies need no minimum length and show no toasts, so a missing reply returns
            // null quietly.
            return sendMessage(resultBytes, 0, false,0);
        }
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operatePrinterName) {
            //获取打印机名称
            if(printerName.startsWith("p70")){
                return null;
            }else if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) {
                return null;
            }else {
                // Only printers that are neither P70 nor new-protocol are asked for their name;
                // the raw reply is returned unchanged.
                return sendMessage(operatePrinterName(), 0, false, 0);
            }
        }
        // The charge command is built only for H50-series printers; all others get null without
        // anything being sent.
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operatePrinterCharge){
            //H50系列打印机充电指令
            if (ixvodorPrinterManager.IsH50SeriesPrinter(printerName)) {
                resultBytes = operatePrinterCharge();
            }else{
                return null;
            }
        }
        // Sent fire-and-forget only to P50 printers and only for positive IDs. This branch returns
        // null in every case.
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateSendModelId){
            //仅P50打印机发送模板编号
            if (printerName.startsWith("p50")){
                if(value > 0) {
                    sendMessagePro(operateSendModelID(value));
                }
            }
            return null;
        }
        // Tear and cutter commands go out fire-and-forget with method byte 1; callers get null in
        // every case.
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateTearPaper
                || operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateManualCuttingPaper
                || operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateAutoCuttingPaper) {
            //撕纸或切刀操作
            if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) {
                return null;
            }else if(printerName.startsWith("p70")){
                return null;
            }else {
                sendMessagePro(operateCuttingPaper(operateType, 1));
            }
            return null;
        }
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateCheckCuttingPaperType){
            //查询或设置切刀类型参数
            if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) {
                return null;
            }else if(printerName.startsWith("p70")){
                return null;
            }else{
                // The query uses method byte 0. Because this type is neither tear nor manual cut,
                // operateCuttingPaper puts 0x02 in the mode byte.
                resultBytes = operateCuttingPaper(operateType,0);
            }
        }
        if (operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operatePrinterFirmware){
            //获取固件列表
            if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) {
                // The firmware-list query exists only for new-protocol printers.
                resultBytes = operatePrinterFirmware();
            }else{
                return null;
            }
        }
        // A type matching no branch leaves resultBytes null. sendMessage then reports
        // OperateError, or Connect_Error when disconnected, and returns null.
        return sendMessage(resultBytes);
    }

    //查询打印机状态
    public void doOperateCheckPrinter(List<ixvodorPrinterOperateAPI.OperateCheckStatus> operateCheckStatuses, ixvodorPrinterOperateAPI.IPrinterCheckStatusInterface iPrinterCheckStatusInterface)
    {
        // Runs the query on a new thread and delivers the map on that same thread, not the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] returnBytes;
                // P30 printers are asked with the handshake frame; every other printer gets the
                // check frame.
                if(getPrinterName().toLowerCase(Locale.US).startsWith("p30")){
                    returnBytes = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand);
                }else{
                    returnBytes = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
                }
                HashMap<ixvodorPrinterOperateAPI.OperateCheckStatus, Object> result = parsePrinterStatus(operateCheckStatuses, returnBytes);
                if(iPrinterCheckStatusInterface != null) {
                    iPrinterCheckStatusInterface.OnPrinterCheckStatusEvent(result);
                }
            }
        }).start();
    }
    /**
     * Blocking form. It waits for the whole exchange on the calling thread, so a call from the
     * main thread holds the UI until the reply or timeout.
     */
    public HashMap<ixvodorPrinterOperateAPI.OperateCheckStatus, Object> doOperateCheckPrinter(List<ixvodorPrinterOperateAPI.OperateCheckStatus> operateCheckStatuses){
        byte[] returnBytes;
        if(getPrinterName().toLowerCase(Locale.US).startsWith("p30")){
            returnBytes = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateShakeHand);
        }else{
            returnBytes = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
        }
        return parsePrinterStatus(operateCheckStatuses,returnBytes);
    }

    //解析返回打印机状态结果！
    private HashMap<ixvodorPrinterOperateAPI.OperateCheckStatus, Object> parsePrinterStatus(List<ixvodorPrinterOperateAPI.OperateCheckStatus> operateCheckStatuses,byte[] returnBytes)
    {
        // Fills one map entry per requested status from a raw check reply, choosing byte offsets
        // by printer family. A status the family or reply length does not cover maps to "". Values
        // are Integer for most fields, Byte for the P70 printer status and String for label type
        // and printer type. A null reply or list gives an empty map.
        HashMap<ixvodorPrinterOperateAPI.OperateCheckStatus, Object> result = new HashMap<ixvodorPrinterOperateAPI.OperateCheckStatus, Object>();
        if (returnBytes != null && operateCheckStatuses != null) {
            for (ixvodorPrinterOperateAPI.OperateCheckStatus operateCheckStatus : operateCheckStatuses) {
                // Records whether any branch stored a value for this status; unset statuses get ""
                // at the end of the loop.
                boolean isConfig = false;
                if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.printerStatus) {
                    //打印机状态
                    {
                        if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                            if (returnBytes.length >= 5) {
                                isConfig = true;
                                // Low 6 bits of byte 4, e.g. 0x45 gives 5.
                                Integer printMode = (int) (returnBytes[4] & 0x3F) & 0xFF;
                                result.put(operateCheckStatus, printMode);
                            }
                        }
                        // P70S takes its status from bytes 3 and 4, plain P70 from bytes 9 and 10
                        // of the merged reply. Both store the result as a Byte.
                        if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")){
                            if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s")){
                                if (returnBytes.length >= 5) {
                                    isConfig = true;
                                    // Character i of the bit string is treated as bit 7−i, and the
                                    // first '0' decides the code, e.g. "11011111" has its first
                                    // '0' at i=2, bit 5, giving 13. Bit 4 maps to 0, which does
                                    // not stop the scan, so a later cleared bit can still set a
                                    // code. The numbers equal error constants declared above.
                                    String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[3]);
                                    int printMode = 0;
                                    if (status.indexOf("0") >= 0) {
                                        for (int i = 0; i < status.length(); i++) {
                                            String curr = status.substring(i, i + 1);
                                            if (curr.equals("1")) {
                                                continue;
                                            }
                                            if ((7 - i) == 0) {
                                                printMode = 6;
                                            } else if ((7 - i) == 1) {
                                                printMode = 3;
                                            } else if ((7 - i) == 2 || (7 - i) == 3) {
                                                printMode = 10;
                                            } else if ((7 - i) == 4) {
                                                printMode = 0;
                                            } else if ((7 - i) == 5 || (7 - i) == 6) {
                                                printMode = 13;
                                            } else if ((7 - i) == 7) {
                                                printMode = 9;
                                            }
                                            if (printMode != 0) {
                                                break;
                                            }
                                        }
                                    }
                                    // Byte 4 is examined only when byte 3 produced no code.
                                    if(printMode == 0) {
                                        status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[4]);
                                        if (status.indexOf("0") >= 0) {
                                            for (int i = 0; i < 8; i++) {
                                                String curr = status.substring(i, i + 1);
                                                if (curr.equals("1")) {
                                                    continue;
                                                }
                                                if ((7 - i) == 0) {
                                                    printMode = 8;
                                                } else if ((7 - i) == 1) {
                                                    printMode = 13;
                                                } else if ((7 - i) == 2) {
                                                    printMode = 12;
                                                } else if ((7 - i) == 3) {
                                                    printMode = 8;
                                                } else if ((7 - i) == 5 || (7 - i) == 4) {
                                                    printMode = 0;
                                                }
                                                if (printMode != 0) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // Cast to byte, so callers receive a Byte here but an Integer
                                    // from the new-protocol branch.
                                    result.put(operateCheckStatus, (byte) printMode);
                                }
                            }else {
                                if (returnBytes.length >= 11) {
                                    isConfig = true;
                                    // Here the character index itself selects the code, e.g.
                                    // "11101111" clears i=3, which maps to 0 and keeps the scan
                                    // going.
                                    String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[9]);
                                    int printMode = 0;
                                    if (status.indexOf("0") >= 0) {
                                        for (int i = 0; i < status.length(); i++) {
                                            String curr = status.substring(i, i + 1);
                                            if (curr.equals("1")) {
                                                continue;
                                            }
                                            if (i == 7) {
                                                printMode = 6;
                                            } else if (i == 6) {
                                                printMode = 3;
                                            } else if (i == 4 || i == 5) {
                                                printMode = 10;
                                            } else if (i == 3) {
                                                printMode = 0;
                                            } else if (i == 1 || i == 2) {
                                                printMode = 13;
                                            } else if (i == 0) {
                                                printMode = 9;
                                            }
                                            if (printMode != 0) {
                                                break;
                                            }
                                        }
                                    }
                                    // Byte 10 is examined only when byte 9 produced no code.
                                    if(printMode == 0) {
                                        status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[10]);
                                        if (status.indexOf("0") >= 0) {
                                            for (int i = 0; i < 8; i++) {
                                                String curr = status.substring(i, i + 1);
                                                if (curr.equals("1")) {
                                                    continue;
                                                }
                                                if (i == 4) {
                                                    printMode = 8;
                                                } else if (i == 5) {
                                                    printMode = 12;
                                                } else if (i == 6) {
                                                    printMode = 13;
                                                } else if (i == 7) {
                                                    printMode = 8;
                                                }
                                                if (printMode != 0) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    result.put(operateCheckStatus, (byte) printMode);
                                }
                            }
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.electricityPercent) {
                    //返回电池的电量百分比！
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 6) {
                            isConfig = true;
                            // Low 7 bits of byte 5 give the percentage, and 127 is reported as
                            // 100. Bit 7 of the same byte is the charging flag read further down.
                            int printValue = (int) (returnBytes[5] & 0x7F);
                            if (printValue == 127) printValue = 100;
                            result.put(operateCheckStatus, printValue);
                        }
                    }
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                        if (returnBytes.length >= 26) {
                            isConfig = true;
                            // P30 replies carry the value in byte 25. Negative Java bytes are
                            // shifted back to 0–255, e.g. -100 becomes 156.
                            int i25 = returnBytes[25];
                            if (i25 < 0) {
                                i25 = i25 + 256;
                            }
                            result.put(operateCheckStatus, i25);
                        }
                    }
                }else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.printerBlackness) {
                    //返回打印机的灰度等级【0-31】！
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 8) {
                            isConfig = true;
                            // Low 5 bits of byte 7, so the result is always 0–31.
                            Integer printMode = (int)(returnBytes[7] & 0x1F) & 0xFF;
                            result.put(operateCheckStatus, printMode);
                        }
                    }
                }else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.labelThickness
                        || operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.printerShearMode) {
                    //标签厚度/剪切模式(高3位)
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 8) {
                            isConfig = true;
                            // Top three bits of byte 7 shifted down, e.g. 0xA5 gives 0xA0 >> 5 =
                            // 5. The same value answers both labelThickness and printerShearMode.
                            Integer printMode = ((int)(returnBytes[7] & 0xE0) & 0xFF) >> 5;
                            result.put(operateCheckStatus, printMode);
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.isCharging) {
                    //1:打印机正在充电,0:打印机未充电
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 6) {
                            isConfig = true;
                            // Bit 7 of byte 5, reported as 1 or 0; P30 replies give byte 24
                            // instead.
                            boolean printMode = (returnBytes[5] & 0x80) == 0x80 ? true : false;
                            result.put(operateCheckStatus, printMode ? 1 : 0);
                        }
                    }
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                        if (returnBytes.length >= 25) {
                            isConfig = true;
                            int i24 = returnBytes[24];
                            if (i24 < 0) {
                                i24 = i24 + 256;
                            }
                            result.put(operateCheckStatus, i24);
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.labelRemainingCount) {
                    //标签剩余数量
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                        if(returnBytes.length >= 22) {
                            isConfig = true;
                            // Little-endian 16-bit value from bytes 20 and 21. << binds tighter
                            // than &, and the 0xFF00 mask drops the sign extension of the high
                            // byte, e.g. 0x34, 0x12 gives 0x1234 = 4660.
                            int remaining_number = (returnBytes[20] & 0xFF) | (returnBytes[21] << 8 & 0xFF00);
                            result.put(operateCheckStatus, remaining_number);
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.labelTotalCount) {
                    //标签总数量
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                        if(returnBytes.length >= 24) {
                            isConfig = true;
                            int printing_total_number = (returnBytes[22] & 0xFF) | (returnBytes[23] << 8 & 0xFF00);
                            result.put(operateCheckStatus, printing_total_number);
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.labelRemainingLength) {
                    //标签剩余长度
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 18) {
                            isConfig = true;
                            // Same little-endian decoding from bytes 16 and 17; the total length
                            // below uses bytes 18 and 19.
                            int remaining_length = (returnBytes[16] & 0xFF) | (returnBytes[17] << 8 & 0xFF00);
                            result.put(operateCheckStatus, remaining_length);
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.labelTotalLength) {
                    //标签总长度
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 20) {
                            isConfig = true;
                            int total_length = (returnBytes[18] & 0xFF) | (returnBytes[19] << 8 & 0xFF00);
                            result.put(operateCheckStatus, total_length);
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.labelHeight) {
                    //标签高度
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 10) {
                            isConfig = true;
                            // Label height is little-endian in bytes 8 and 9.
                            int label_height = (returnBytes[8] & 0xFF) | (returnBytes[9] << 8 & 0xFF00);
                            result.put(operateCheckStatus, label_height);
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.labelTypeNumber) {
                    //标签型号
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 34) {
                            isConfig = true;
                            // Bytes 20–33 as text, with zero bytes turned into spaces so trim()
                            // removes the padding.
                            byte[] tempBytes = new byte[14];
                            for (int i = 0; i < 14; i++) {
                                byte a = returnBytes[i + 20];
                                if (a == 0) a = 0x20;
                                tempBytes[i] = a;
                            }
                            String op = ixvodorPrinterByteHelper.Bytes2String(tempBytes, "utf-8");
                            op = op.trim();
                            result.put(operateCheckStatus, op);
                        }
                    }
                    //标签型号，长度
                    if(getPrinterName().toLowerCase(Locale.US).startsWith("p30")) {
                        // P30: byte 5 is a length, and 0xFF means no value. The text starts at
                        // byte 6 and reading stops after byte 25, so a length above 20 leaves the
                        // rest of tempBytes zero.
                        if (returnBytes.length >= 26 && returnBytes[5] != (byte) 0xFF) {
                            isConfig = true;
                            int num = returnBytes[5] & 0xFF;
                            byte[] tempBytes = new byte[num];
                            for (int i = 0; i < num; i++) {
                                if (i + 6 > 25) break;
                                byte a = returnBytes[i + 6];
                                if (a == 0) a = 0x20;
                                tempBytes[i] = a;
                            }
                            String op = ixvodorPrinterByteHelper.Bytes2String(tempBytes, "utf-8");
                            op = op.trim();
                            result.put(operateCheckStatus, op);
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.ribbonNumber) {
                    //碳带编号
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 35) {
                            isConfig = true;
                            // 0xFF means no ribbon number and is reported as 0; otherwise the low
                            // 7 bits are used.
                            if (returnBytes[34] == (byte) 0xFF) {
                                result.put(operateCheckStatus, 0);
                            } else {
                                Integer printMode = (int) (returnBytes[34] & 0x7F);
                                result.put(operateCheckStatus, printMode);
                            }
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.printSpeed) {
                    //打印速度
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 36) {
                            isConfig = true;
                            // Low nibble of byte 35, so the speed is 0–15.
                            Integer printMode = (int) (returnBytes[35] & 0x0F);
                            result.put(operateCheckStatus, printMode);
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.hasCutter) {
                    //是否有切刀
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 7) {
                            isConfig = true;
                            // Byte 6 carries capability bits on new-protocol printers: 0x08
                            // cutter, 0x10 Bluetooth, 0x20 Wi-Fi, 0x40 RFID, 0x80 M2M. Each is
                            // reported as 1 or 0.
                            Integer printMode = (int) (returnBytes[6] & 0x08);
                            result.put(operateCheckStatus, printMode == 8 ? 1 : 0);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")){
                        if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s")){
                            if (returnBytes.length >= 13) {
                                isConfig = true;
                                // P70 printers read the capability flags as characters of a bit
                                // string: byte 12 on P70S, byte 17 on plain P70. Index 5 is
                                // cutter, 7 Bluetooth, 6 Wi-Fi, 4 RFID and 3 M2M.
                                String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[12]);
                                Boolean isHasCutter;
                                isHasCutter = status.charAt(5) == '1' ? true : false;
                                result.put(operateCheckStatus, isHasCutter ? 1 : 0);
                            }
                        }else {
                            if (returnBytes.length >= 18) {
                                isConfig = true;
                                String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[17]);
                                Boolean isHasCutter;
                                isHasCutter = status.charAt(5) == '1' ? true : false;
                                result.put(operateCheckStatus, isHasCutter ? 1 : 0);
                            }
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.hasBluetooth) {
                    //是否有蓝牙模块
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 7) {
                            isConfig = true;
                            Integer printMode = (int) (returnBytes[6] & 0x10);
                            result.put(operateCheckStatus, printMode == 16 ? 1 : 0);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")){
                        if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s")){
                            if (returnBytes.length >= 13) {
                                isConfig = true;
                                String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[12]);
                                Boolean isHasBluetooth;
                                isHasBluetooth = status.charAt(7) == '1' ? true : false;
                                result.put(operateCheckStatus, isHasBluetooth ? 1 : 0);
                            }
                        }else {
                            if (returnBytes.length >= 18) {
                                isConfig = true;
                                String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[17]);
                                Boolean isHasBluetooth;
                                isHasBluetooth = status.charAt(7) == '1' ? true : false;
                                result.put(operateCheckStatus, isHasBluetooth ? 1 : 0);
                            }
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.hasWifi) {
                    //是否有Wifi模块
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 7) {
                            isConfig = true;
                            Integer printMode = (int) (returnBytes[6] & 0x20);
                            result.put(operateCheckStatus, (printMode == 32) ? 1 : 0);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")){
                        if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s")){
                            if (returnBytes.length >= 13) {
                                isConfig = true;
                                String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[12]);
                                Boolean isHasWifi;
                                isHasWifi = status.charAt(6) == '1' ? true : false;
                                result.put(operateCheckStatus, isHasWifi ? 1 : 0);
                            }
                        }else {
                            if (returnBytes.length >= 18) {
                                isConfig = true;
                                String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[17]);
                                Boolean isHasWifi;
                                isHasWifi = status.charAt(6) == '1' ? true : false;
                                result.put(operateCheckStatus, isHasWifi ? 1 : 0);
                            }
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.hasRfid) {
                    //是否有Rfid模块
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 7) {
                            isConfig = true;
                            Integer printMode = (int) (returnBytes[6] & 0x40);
                            result.put(operateCheckStatus, (printMode == 64) ? 1 : 0);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")){
                        if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s")){
                            if (returnBytes.length >= 13) {
                                isConfig = true;
                                String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[12]);
                                Boolean isHasRfid;
                                isHasRfid = status.charAt(4) == '1' ? true : false;
                                result.put(operateCheckStatus, isHasRfid ? 1 : 0);
                            }
                        }else {
                            if (returnBytes.length >= 18) {
                                isConfig = true;
                                String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[17]);
                                Boolean isHasRfid;
                                isHasRfid = status.charAt(4) == '1' ? true : false;
                                result.put(operateCheckStatus, isHasRfid ? 1 : 0);
                            }
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.hasM2M) {
                    //是否有M2M模块
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 7) {
                            isConfig = true;
                            Integer printMode = (int) (returnBytes[6] & 0x80);
                            result.put(operateCheckStatus, (printMode == 128) ? 1 : 0);
                        }
                    }
                    if (getPrinterName().toLowerCase(Locale.US).startsWith("p70")){
                        if(getPrinterName().toLowerCase(Locale.US).startsWith("p70s")){
                            if (returnBytes.length >= 13) {
                                isConfig = true;
                                String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[12]);
                                Boolean isHasM2M;
                                isHasM2M = status.charAt(3) == '1' ? true : false;
                                result.put(operateCheckStatus, isHasM2M ? 1 : 0);
                            }
                        }else {
                            if (returnBytes.length >= 18) {
                                isConfig = true;
                                String status = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[17]);
                                Boolean isHasM2M;
                                isHasM2M = status.charAt(3) == '1' ? true : false;
                                result.put(operateCheckStatus, isHasM2M ? 1 : 0);
                            }
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.printerHorizontalDpi) {
                    //打印头横向分辨率
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 7) {
                            isConfig = true;
                            // A 3-bit index, not a DPI number. CheckPrinterAttributeOperate maps
                            // the same bits to PrinterDPI values, where 0 is 203 and 1 is 300.
                            Integer printMode = (int) (returnBytes[6] & 0x07);
                            result.put(operateCheckStatus, printMode);
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.printerVerticalDpi) {
                    //打印头纵向分辨率
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 16) {
                            isConfig = true;
                            // A 4-bit index from byte 15, not a DPI number.
                            // CheckPrinterAttributeOperate maps it with a separate table.
                            Integer printMode = (int) (returnBytes[15] & 0x0F);
                            result.put(operateCheckStatus, printMode);
                        }
                    }
                } else if (operateCheckStatus == ixvodorPrinterOperateAPI.OperateCheckStatus.printerType) {
                    //打印机系列
                    String strPrinterType = "";
                    if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                        if (returnBytes.length >= 15) {
                            isConfig = true;
                            // Bytes 10–14 as text, with zero bytes turned into spaces and then
                            // trimmed.
                            byte[] tempBytes = new byte[5];
                            for (int i = 0; i < 5; i++) {
                                byte a = returnBytes[i + 10];
                                if (a == 0) a = 0x20;
                                tempBytes[i] = a;
                            }
                            String op = ixvodorPrinterByteHelper.Bytes2String(tempBytes, "utf-8");
                            op = op.trim();
                            strPrinterType = op;
                        }
                    } else {
                        String printerName = getPrinterName().toLowerCase(Locale.US);

                        if (printerName.startsWith("p1200")) {
                            strPrinterType = "P1200";
                        }
                        if (printerName.startsWith("p30")) {
                            strPrinterType = "P30";
                        }
                        if (printerName.startsWith("p50")) {
                            strPrinterType = "P50";
                        }
                        if (printerName.startsWith("p70")) {
                            strPrinterType = "P70";
                        }
                        if (printerName.startsWith("p70s")) {
                            strPrinterType = "P70S";
                        }
                    }
                    result.put(operateCheckStatus, strPrinterType);
                }
                // Every requested status gets a key, so callers can tell unsupported fields apart
                // by the empty string.
                if(!isConfig){
                    result.put(operateCheckStatus, "");
                }
            }
            return result;
        }
        return result;
    }

    //获取打印机的固件版本列表
    public List<String> doOperateCheckPrinterFirmware()
    {
        List<String> result = new ArrayList<>();
        byte[] resultBytes = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operatePrinterFirmware);
        // Replies shorter than 6 bytes give an empty list.
        if(resultBytes == null || resultBytes.length < 6) return  result;
        // Drops the 4 leading bytes and the final byte, then splits the rest at zero bytes into
        // trimmed strings. E.g. a 10-byte reply whose bytes 4–8 are 'A','1',0,'B',0 yields ["A1",
        // "B"]. Text after the last zero byte is not added.
        byte[] desBytes = new byte[resultBytes.length - 5];
        System.arraycopy(resultBytes,4,desBytes,0,desBytes.length);
        int bindex = 0;int index = 0;
        for (int i = 0; i < desBytes.length; i++) {
            if(desBytes[i] == 0){
                byte[] itemBytes = new byte[bindex];
                System.arraycopy(desBytes,index,itemBytes,0,itemBytes.length);
                String zi = ixvodorPrinterByteHelper.Bytes2String(itemBytes,"utf-8");
                result.add(zi.trim());
                index += (bindex + 1);
                bindex = 0;
            }else {
                bindex++;
            }
        }
        return result;
    }

    //是否正在搜索设备
    public boolean isScanning() {
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).isScanning();
    }
    //返回当前连接状态
    public boolean isConnected() {
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).isConnected();
    }
    public boolean isConnecting() {
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).isConnecting();
    }
    //串口是否正在工作
    public boolean isSerialWorking()
    {
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).isSerialPortWorking();
    }

    //返回当前连接打印机名称
    public String getPrinterName() {
        // Every printer-family decision in this class reads this name. An empty name makes
        // CheckPrinterAttributeOperate skip its queries and fall back to 203 DPI.
        return ixvodorPrinterConnectionHelper.getInstance(getContext()).getPrinterName();
    }

    //打开指定连接打印机
    public void doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType connectionPrinterType,Object connectionPrinterObject){
        // -1 is passed as the service port when the caller gives none.
        doOpenConnection(connectionPrinterType,connectionPrinterObject,-1);
    }
    public void doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType connectionPrinterType,Object connectionPrinterObject,int servicePort,boolean isSearchBLEDevice){
        // The BLE search flag is applied only for bluetooth_ble connections and ignored otherwise.
        if(connectionPrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble) {
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setDoSearchBLEDevice(isSearchBLEDevice);
        }
        doOpenConnection(connectionPrinterType,connectionPrinterObject,servicePort);
    }
    public void doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType connectionPrinterType,Object connectionPrinterObject,int servicePort)
    {
        // Connection object and type are kept for later sends. The RFID flag is cleared on every
        // new connection until the next attribute query sets it.
        deviceObject = connectionPrinterObject;
        isRFIDPrinter = false;//初始化RFID打印设备状态！
        operatePrinterType = connectionPrinterType;
        // Listed types pass through unchanged, and any other type becomes none, which blocks
        // firmware updates later.
        switch (operatePrinterType) {
            case bluetooth:
                operatePrinterType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth;
                break;
            case wifi:
                operatePrinterType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi;
                break;
            case serialport:
                operatePrinterType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport;
                break;
            case bluetooth_ble:
                operatePrinterType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble;
                break;
            default:
                operatePrinterType = ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.none;
                break;
        }
        // The connection itself, and the callbacks it triggers, are handled by the connection
        // helper from here on.
        ixvodorPrinterConnectionHelper.getInstance(getContext()).openSocket(operatePrinterType, connectionPrinterObject, servicePort);
    }

    /**
     * 断开当前打印机连接
     * 1.如果正在连接中，执行停止连接函数
     * 2.如果已连接成功，执行断开连接函数
     *   a)正在打印时，记录断开状态，等待打印完毕后，执行断开
     *   b)非打印时，直接执行断开操作即可
     */
    public void doCloseConnection() {
        //正在连接时，停止连接！
        if(isConnecting()){
            System.out.println("========>执行停止连接操作！");
            doStopConnection();
            return;
        }
        //如果未连接，直接退出！
        if(!isConnected()){
            return;
        }
        //正在打印中，等待完成后，再断开连接！
        if(isPrinting()){
            System.out.println("========>打印结束断开连接操作！");
            // The socket is closed by doClearPrinterParam when the job ends, not here.
            setCloseConnectionByPrintOver(true);
        }else {
            System.out.println("========>执行断开连接操作！");
            ixvodorPrinterConnectionHelper.getInstance(getContext()).closeSocket();
        }
    }

    //停止连接打印机
    public void doStopConnection(){
        System.out.println("停止连接打印机！");
        // Only raises a stop flag on the connection helper; no socket is touched here.
        ixvodorPrinterConnectionHelper.getInstance(getContext()).setStopConnection(true);
    }

    //打开蓝牙
    public void doOpenBluetooth()
    {
        ixvodorPrinterConnectionHelper.getInstance(getContext()).openBluetooth();
    }
    //关闭蓝牙
    public void doCloseBluetooth()
    {
        System.out.println("关闭蓝牙设备！");
        ixvodorPrinterConnectionHelper.getInstance(getContext()).closeBluetooth();
    }
    //打开WIFI
    public void doOpenWifi()
    {
        System.out.println("启动WIFI设备！");
        ixvodorPrinterConnectionHelper.getInstance(getContext()).openWifi();
    }
    //关闭WIFI
    public void doCloseWifi()
    {
        System.out.println("关闭WIFI设备！");
        ixvodorPrinterConnectionHelper.getInstance(getContext()).closeWifi();
    }

    //停止搜索设备
    public void doStopSearch(){
        ixvodorPrinterConnectionHelper.getInstance(getContext()).doStopSearch();
    }
    //搜索经典蓝牙设备
    public void doSearchBluetooth(Context context, BluetoothSearchHelper.SearchBluetoothListener searchBluetoothListener)
    {
        ixvodorPrinterConnectionHelper.getInstance(context).doSearchBluetooth(searchBluetoothListener);
    }
    //搜索低功耗蓝牙设备
    public void doSearchBluetoothBLE(Context context, BluetoothBLESearchHelper.SearchBluetoothBLEListener searchBluetoothBLEListener)
    {
        ixvodorPrinterConnectionHelper.getInstance(context).doSearchBluetoothBLE(searchBluetoothBLEListener);
    }
    //搜索Wifi设备
    public void doSearchWifi(Context context, WifiSearchHelper.SearchWifiListener searchWifiListener)
    {
        ixvodorPrinterConnectionHelper.getInstance(context).doSearchWifi(searchWifiListener);
    }


    //升级打印机固件
    public void doUpdatePrinterFirmware(String fileName, byte[] fileBytes, ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface iPrinterUpdateFirmwareInterface)
    {
        // Every check runs even after one fails, so one call can deliver several failure
        // callbacks. The updating flag is raised before the checks and dropped only if a check
        // failed.
        boolean isGood = true;
        setUpdatingFirmware(true);
        if(!isConnected()){
            System.out.println("升级打印机固件失败，未连接打印机！");
            if(iPrinterUpdateFirmwareInterface != null) {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.DisConnected);
            }
            isGood = false;
        }
        if(fileBytes == null || fileBytes.length <= 0){
            System.out.println("升级打印机固件失败，升级文件内容为空！");
            if(iPrinterUpdateFirmwareInterface != null) {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.FileError);
            }
            isGood = false;
        }
        if(operatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.none){
            System.out.println("升级打印机固件失败，未获取到打印机连接类型！");
            if(iPrinterUpdateFirmwareInterface != null) {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.DisConnected);
            }
            isGood = false;
        }
        if(!ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())){
            System.out.println("升级打印机固件失败，该打印机不支持固件升级！");
            if(iPrinterUpdateFirmwareInterface != null) {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.PrinterError);
            }
            isGood = false;
        }
        if(fileName == null || !fileName.contains("_")){
            System.out.println("升级打印机固件失败，固件型号不匹配！");
            if(iPrinterUpdateFirmwareInterface != null) {
                iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.FileNameError);
            }
            isGood = false;
        }else{
            // The text before the first underscore must appear in the printer name, ignoring case,
            // e.g. "P50_main.bin" gives "p50", accepted for any name containing "p50".
            int index = fileName.indexOf('_');
            String fileModel = fileName.substring(0,index).toLowerCase(Locale.US).trim();
            if(!getPrinterName().toLowerCase(Locale.US).contains(fileModel)){
                System.out.println("升级打印机固件失败，固件型号不匹配！");
                if(iPrinterUpdateFirmwareInterface != null) {
                    iPrinterUpdateFirmwareInterface.OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus.FileNameError);
                }
                isGood = false;
            }
        }
        // On success the updating flag stays raised, and the bytes and callback are handed to
        // ixvodorPrinterManager.OperatePrinterFirmware.
        if(!isGood){
            setUpdatingFirmware(false);
            return;
        }

        //执行固件升级操作
        ixvodorPrinterManager.getInstance().OperatePrinterFirmware(this,fileBytes,iPrinterUpdateFirmwareInterface);
    }


    //设置打印机日期
    public void doOperatePrinterSetDate(final Date inputDate, final ixvodorPrinterOperateAPI.DateType dateType, final ixvodorPrinterOperateAPI.IPrinterSetDateInterface iPrinterSetDateInterface)
    {
        // Validation runs on the caller's thread and reports a single failure callback. The frame
        // is then sent on a new thread, and both result callbacks run on that thread.
        boolean isGood = true;
        if(inputDate == null){
            System.out.println("打印机设置日期失败，日期对象为null！");
            isGood = false;
        }
        if(!isConnected()){
            System.out.println("打印机设置日期失败，未连接打印机！");
            isGood = false;
        }
        if(isPrinting()){
            System.out.println("打印机设置日期失败，打印机正在打印！");
            isGood = false;
        }
        if(!ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
            System.out.println("打印机设置日期失败，非新协议打印机不支持此操作！");
            isGood = false;
        }
        if(!isGood) {
            if(iPrinterSetDateInterface != null){
                iPrinterSetDateInterface.OnPrinterSetDateFailedEvent();
            }
            return;
        }


        // The printer is asked on a worker thread, so this method returns before the printer has
        // answered.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar ca = Calendar.getInstance();
                ca.setTime(inputDate);

                //星期转换为1-7(星期日为7)
                int dayOfWeek = ca.get(Calendar.DAY_OF_WEEK);
                // Calendar numbers Sunday 1 to Saturday 7. The table shifts this so Monday is 1
                // and Sunday is 7, e.g. Wednesday (4) reads index 3 and becomes 3.
                int[] dayIndexs = new int[] {7,1,2,3,4,5,6};
                dayOfWeek = dayIndexs[dayOfWeek - 1 < 0?0:dayOfWeek - 1];
                int month = ca.get(Calendar.MONTH) + 1;
                int day = ca.get(Calendar.DAY_OF_MONTH);
                // Only the last two digits of the year are sent, parsed back to an int to fit one
                // byte.
                String year = String.valueOf(ca.get(Calendar.YEAR)).substring(2);
                int year1 = Integer.parseInt(year);
                int d = ca.get(Calendar.HOUR_OF_DAY);//24小时制
                int min = ca.get(Calendar.MINUTE);
                int ss = ca.get(Calendar.SECOND);

                // 14-byte frame: 0x66, length 0x0E, 0x00 0x1C, weekday, month, day, two-digit
                // year, hour, minute, second, then a format flag that is 0 for 24-hour and 1
                // otherwise.
                byte[] sendBytes = new byte[14];
                sendBytes[0] = (byte) 0x66;
                sendBytes[1] = (byte) 0x0E;
                sendBytes[2] = (byte) 0x00;
                sendBytes[3] = (byte) 0x1C;
                sendBytes[4] = (byte) (dayOfWeek & 0xFF);
                sendBytes[5] = (byte) (month & 0xFF);
                sendBytes[6] = (byte) (day & 0xFF);
                sendBytes[7] = (byte) (year1 & 0xFF);
                sendBytes[8] = (byte) (d & 0xFF);
                sendBytes[9] = (byte) (min & 0xFF);
                sendBytes[10] = (byte) (ss & 0xFF);
                sendBytes[11] = (byte) ((dateType == ixvodorPrinterOperateAPI.DateType.Hours_24) ? 0 : 1);
                // The checksum is computed while byte 12 is still zero, and byte 13 stays zero.
                sendBytes[12] = getCheckNum(sendBytes);

                byte[] returnBytes = sendMessage(sendBytes);
                // A reply must be at least 6 bytes and echo 0x1C at byte 3; anything else reports
                // failure.
                if(returnBytes == null || returnBytes.length < 6 || returnBytes[3] != 0x1C){
                    if(iPrinterSetDateInterface != null){
                        iPrinterSetDateInterface.OnPrinterSetDateFailedEvent();
                    }
                    return;
                }

                // Byte 4 of the reply is passed unchanged, as 0–255, to the success callback.
                int resultInt = returnBytes[4] & 0xFF;

                if(iPrinterSetDateInterface != null){
                    iPrinterSetDateInterface.OnPrinterSetDateSuccessEvent(resultInt);
                }
            }
        }).start();
    }

    //设置蓝牙BLE的MTU值
    public void setBluetoothBleMtu(int mtu)
    {
        System.out.println("设置蓝牙BLE的MTU值为：" + mtu + "！");
        ixvodorPrinterConnectionHelper.getInstance(getContext()).setBluetoothBleMtu(mtu);
    }


    //endregion

    //region 打印操作方法

    //打印标准过程处理
    public String showAsyncProcessTitle(AsyncProcessTitle asyncProcessTitle)
    {
        // Resource values are cast to String. A missing key gives null, which is returned as an
        // empty string.
        String result = "";
        switch (asyncProcessTitle){
            case waiting:
                result = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("等待中");
                break;
            case pausing:
                result = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("暂停中");
                break;
            default:
                result = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印中");
                break;
        }
        if(result == null) result = "";
        return result;
    }
    public String showAsyncProcessMessage(AsyncProcessMessage asyncProcessMessage)
    {
        // Every branch returns a non-null string; counters are built from the current job fields
        // at the moment of the call.
        String result = "";
        switch (asyncProcessMessage){
            case waiting:
                result = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("等待生成...");
                break;
            case printed:
                //新协议打印机总数包含重复打印次数
                if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                    // Shows sendPrintNum, at least 1, over the total. E.g. sendPrintNum 0 with 3
                    // labels and 2 copies gives "1/6" on a new-protocol printer and "1/3" on
                    // others.
                    result = ((getSendPrintNum() >= 1) ? getSendPrintNum() : 1) + "/" + (getPrintListCount() * getPrintCounts());
                }else{
                    result = ((getSendPrintNum() >= 1) ? getSendPrintNum() : 1) + "/" + getPrintListCount();
                }
                break;
            case totalCount:
                // The localized template has its "**" replaced by labels × copies, e.g. 3 × 2
                // fills in 6.
                result = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("(共**张)");
                if(result == null) result = "";
                result = result.replace("**",String.valueOf((getPrintListCount() * getPrintCounts())));
                break;
            default:
                //新协议打印机总数包含重复打印次数
                if (ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
                    // preprint, and any value not handled above, shows the current label number
                    // over the same total.
                    result = (getCurrPrintNum()) + "/" + (getPrintListCount() * getPrintCounts());
                }else{
                    result = (getCurrPrintNum()) + "/" + getPrintListCount();
                }
                break;
        }
        if(result == null) result = "";
        return result;
    }


    //region 打印机异步操作

    //打印机事件回调检查[-1：异常；0：完成；777：取消；999：单张完成；34：暂停；36：恢复；其他：错误编号]
    public void callbackPrinterOperateInterface(int callbackValue)
    {
        // The ending codes -1, 0 and 777 share one shutdown sequence. It raises the stop flag if
        // needed, interrupts the producer every 50 ms until it reports not running, waits 50 ms
        // more, clears the job, then notifies. Only -1 also sends OnPrinterOperateFailedEvent,
        // with a generic localized message.
        if(callbackValue == -1) {
            //1.判断点阵转换线程是否完成!
            if(!isStopPrintThread()){
                doStopOperatePrinter();
            }
            // The producer lowers its running flag before calling back with -1, so this loop does
            // not spin when the call comes from the producer itself.
            while (getDotArrayThreadClass().isDotArrayThreadRunning()) {
                getDotArrayThreadClass().StopDotArrayThread();
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("打印任务失败告终！======>［" + callbackValue + "］：异常终止！");

            //发送失败回调，并结束打印任务
            int printingIndex = getCurrPrintNum();
            // The label index was read just before this reset, which may set the current label
            // number back to 1.
            doClearPrinterParam();

            try {
                if(iPrinterOperationInterface != null){
                    // -1 is passed on as the error code together with a generic "stopped or no
                    // reply" text.
                    String msgString = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("打印操作终止，或没有通信应答！");
                    iPrinterOperationInterface.OnPrinterOperateFailedEvent(printingIndex,callbackValue,msgString);
                }
            }catch (Exception e){
                System.out.println("打印单张标签失败时，回调异常，原因：" + e.getMessage());
            }

            try {
                if(iPrinterOperationInterface != null){
                    iPrinterOperationInterface.OnPrinterOperateOverEvent();
                }
            }catch (Exception e){
                System.out.println("打印任务结束时，回调异常，原因：" + e.getMessage());
            }
        }else if(callbackValue == 0){
            //1.判断点阵转换线程是否完成!
            if(!isStopPrintThread()){
                doStopOperatePrinter();
            }
            while (getDotArrayThreadClass().isDotArrayThreadRunning()) {
                getDotArrayThreadClass().StopDotArrayThread();
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("打印任务正常结束！======>［" + callbackValue + "］：打印完成！");

            doClearPrinterParam();

            try {
                if(iPrinterOperationInterface != null){
                    iPrinterOperationInterface.OnPrinterOperateOverEvent();
                }
            }catch (Exception e){
                System.out.println("打印任务结束时，回调异常，原因：" + e.getMessage());
            }
        }else if(callbackValue == 777){
            //返回正常的取消操作！
            //1.判断点阵转换线程是否完成!
            if(!isStopPrintThread()){
                doStopOperatePrinter();
            }
            while (getDotArrayThreadClass().isDotArrayThreadRunning()) {
                getDotArrayThreadClass().StopDotArrayThread();
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("打印任务取消！======>［" + callbackValue + "］：正常取消！");
            doClearPrinterParam();
            try {
                if(iPrinterOperationInterface != null){
                    iPrinterOperationInterface.OnPrinterOperateOverEvent();
                }
            }catch (Exception e){
                System.out.println("打印任务结束时，回调异常，原因：" + e.getMessage());
            }
        } else {
            // Printer-reported pause and restore only switch the pause state and notify the
            // auto-pause listener; the job keeps running.
            if(callbackValue == Printer_Pause){
                System.out.println("打印任务暂停操作！======>［" + callbackValue + "］：打印暂停！");
                doPauseOperatePrinter();
                try {
                    if(iPrinterAutoPauseInterface != null){
                        // getFindMessageById has no text for Printer_Pause, so the message passed
                        // here is an empty string.
                        iPrinterAutoPauseInterface.OnPrinterPausedEvent(getCurrPrintNum(),callbackValue,getFindMessageById(callbackValue)[1]);
                    }
                }catch (Exception e){
                    System.out.println("打印任务暂停时，回调异常，原因：" + e.getMessage());
                }
                return;
            }else if(callbackValue == Printer_Restore){
                System.out.println("打印任务恢复操作！======>［" + callbackValue + "］：打印恢复！");
                doRestoreOperatePrinter();
                try {
                    if(iPrinterAutoPauseInterface != null){
                        iPrinterAutoPauseInterface.OnPrinterRestoredEvent();
                    }
                }catch (Exception e){
                    System.out.println("打印任务恢复时，回调异常，原因：" + e.getMessage());
                }
                return;
            }else if(callbackValue == 999){
                System.out.println("打印单张标签结束！======>［" + callbackValue + "］：正常结束！");
                try {
                    if(iPrinterOperationInterface != null){
                        iPrinterOperationInterface.OnPrinterOperateSuccessEvent(getSendPrintNum());
                    }
                }catch (Exception e){
                    System.out.println("打印单张标签成功时，回调异常，原因：" + e.getMessage());
                }
                return;
            }

            //回调打印异常信息
            //1.执行Handler异常信息提示操作！
            getMyHandler().sendEmptyMessage(callbackValue);
            //2.非打印时，不执行回调
            if(!isPrinting()) return;

            //获取标题/内容/介绍
            String[] result = getFindMessageById(callbackValue);
            // For any other code a toast has been requested even outside a job; only a running job
            // gets this far.
            String MessageTitial = result[0];
            String msgString = result[1];
            String warnText = result[2];

            // Empty text falls back to a generic unknown-reason string. The branch below pauses
            // when auto-pause is on and the code is not 0x02, the value of OperateError. In that
            // case the error's title, text and hint go into the dialog. Otherwise the job ends
            // like -1, but with the specific code and text.
            if(msgString == null || msgString.isEmpty())
            {
                msgString = (String) ixvodorPrinterLanguageHelper.getInstance().getResourceString().get("未知原因！");
            }

            //自动暂停操作/自动终止
            if(isPrinterAutoPause() && callbackValue != 0x02) {
                //打印机自动暂停
                System.out.println("打印机异常，请检查打印机！======>［" + callbackValue + "］：" + msgString);
                try {
                    if(iPrinterAutoPauseInterface != null){
                        iPrinterAutoPauseInterface.OnPrinterPausedEvent(getCurrPrintNum(),callbackValue,msgString);
                    }
                }catch (Exception e){
                    System.out.println("打印任务暂停时，回调异常，原因：" + e.getMessage());
                }
                doPauseOperatePrinter(MessageTitial,msgString,warnText);
            }else {
                //打印机异常终止
                //1.判断点阵转换线程是否完成!
                if (!isStopPrintThread()) {
                    // Same shutdown as the -1 path: stop flag, wait for the producer, clear, then
                    // the failure and over callbacks.
                    doStopOperatePrinter();
                }
                while (getDotArrayThreadClass().isDotArrayThreadRunning()) {
                    getDotArrayThreadClass().StopDotArrayThread();
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("打印任务异常终止！======>［" + callbackValue + "］：" + msgString);

                //发送失败回调，并结束打印任务
                int printingIndex = getCurrPrintNum();
                doClearPrinterParam();

                try {
                    if(iPrinterOperationInterface != null){
                        iPrinterOperationInterface.OnPrinterOperateFailedEvent(printingIndex,callbackValue,msgString);
                    }
                }catch (Exception e){
                    System.out.println("打印单张标签失败时，回调异常，原因：" + e.getMessage());
                }

                try {
                    if(iPrinterOperationInterface != null){
                        iPrinterOperationInterface.OnPrinterOperateOverEvent();
                    }
                }catch (Exception e){
                    System.out.println("打印任务结束时，回调异常，原因：" + e.getMessage());
                }
            }
        }
    }

    //打印机暂停等待，直到恢复或停止
    public void pausedPrintThread(IPausedPrintThreadListener iPausedPrintThreadListener)
    {
        // Blocks the calling print thread, polling every 500 ms while the job is paused. It
        // returns early on a stop or when the listener returns true, and those early returns skip
        // the resume text at the end.
        boolean isRunning = false;
        while(isPausePrintThread()){
            if(!isRunning){
                isRunning = true;
                System.out.println("程序请求暂停打印操作！");
            }
            // A stop overrides the pause, so a paused job can still be cancelled.
            if(isStopPrintThread()) return;
            if(iPausedPrintThreadListener != null) {
                if(iPausedPrintThreadListener.onPausedStateChangeEvent()){
                    return;
                }
            }
            // The pausing texts are rewritten on every pass so the counter stays current during
            // the pause.
            ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.pausing);
            ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.printed);
            ixvodorPrinterAsyncProgress.showRemark = showAsyncProcessMessage(AsyncProcessMessage.totalCount);
            ixvodorPrinterAsyncProgress.showIntro = "";
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The printing texts are restored only if this call actually waited.
        if(isRunning) {
            System.out.println("程序请求恢复打印操作！");
            ixvodorPrinterAsyncProgress.showTitle = showAsyncProcessTitle(AsyncProcessTitle.printing);
            ixvodorPrinterAsyncProgress.showMessage = showAsyncProcessMessage(AsyncProcessMessage.preprint);
            ixvodorPrinterAsyncProgress.showRemark = showAsyncProcessMessage(AsyncProcessMessage.totalCount);
            ixvodorPrinterAsyncProgress.showIntro = "";
        }
    }
    //endregion

    //打印任务结束，清理打印参数
    private synchronized void doClearPrinterParam()
    {
        // Job teardown, synchronized on the helper. It lowers the control flags (auto-pause
        // included), stops the producer, empties every queue, performs a deferred close and
        // removes one print-thread entry. Job settings are reset only once no other job thread is
        // queued. Label name, model ID, save type and print direction are kept.
        setStoppingPrintThread(false);
        setStopPrintThread(false);
        setPauseDotArrayThread(false);
        setPausePrintThread(false);
        setPrinterAutoPause(false);
        getDotArrayThreadClass().setPrintWaitCount(0);
        // Only interrupts the producer. The shutdown paths in callbackPrinterOperateInterface have
        // already waited for it to stop.
        getDotArrayThreadClass().StopDotArrayThread();
        getDotArrayThreadClass().getCurrDotByteArrayList().clear();

        getDotArrayThreadClass().getRfidStringList().clear();
        getDotArrayThreadClass().getRfidStorageLocationList().clear();
        getDotArrayThreadClass().getRfidStorageByteTypeList().clear();

        getDotArrayThreadClass().getLabelRectangleList().clear();

        // A close requested by doCloseConnection during the job is carried out here, once.
        if(isCloseConnectionByPrintOver()) {
            setCloseConnectionByPrintOver(false);
            //打印结束，立即断开打印机连接
            ixvodorPrinterConnectionHelper.getInstance(getContext()).closeSocket();
        }

        // Removes the oldest entry rather than the calling thread, so the list works as a count of
        // jobs not yet cleared.
        if(printThreadList.size() > 0) {
            printThreadList.remove(0);
        }
        // Defaults return only when no other job is queued, and connection checking is resumed
        // then too. A job that started its thread but is still waiting on printLock keeps them
        // unchanged.
        if(printThreadList.size() <= 0) {
            //标签作业结束后，参数恢复初始化
            setLabelCutType(-1);
            setDdfGap(-1);
            setLabelClearanceType(ixvodorPrinterOperateAPI.LableClearanceType.none);
            setDarkness(0);
            setCardThickMode(-1);
            setPrintListCount(1);
            setCurrPrintNum(1);
            setSendPrintNum(0);
            setPrintCounts(1);
            //恢复连接状态检测
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(false);
        }

        // Cleared last, so a queued job thread spinning on isPrinting starts only after the reset
        // above.
        setPrinting(false);
        System.gc();
    }

    //锁，控制多线程无序打印
    private final Lock printLock = new ReentrantLock();
    //打印线程队列
    private ArrayList<Thread> printThreadList = new ArrayList<>();
    //校验打印机状态结果！
    private ixvodorPrinterParsingProtocol.ResponseResult CheckStatusResult = null;
    //电量低于20%,发包时，需要弹窗提示电量过低！
    private boolean isBatteryTooLow = false;
    //计算校验码(除最后一位外所有字节之和取补)
    public byte getCheckNum(byte[] buf) {
        // Sums every byte except the last modulo 256 and returns the two's complement, so all
        // bytes including the checksum add up to 0 mod 256. E.g. 66 05 A0 00: 0x66+0x05+0xA0 =
        // 267, 267 & 0xFF = 11, 256 − 11 = 245 = 0xF5, the last byte of operateA0ShakeHand. A sum
        // of 0 gives 0.
        int sum = 0;
        for (int i = 0; i < buf.length - 1; i++) {
            sum += Integer.parseInt(ixvodorPrinterByteHelper.Bytes2HexString(new byte[]{buf[i]}), 16) & 0xFF;
            sum = sum & 0xFF;
        }
        sum = 256 - sum;
        sum = sum & 0xFF;
        return ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sum))[0];
    }
    //计算P70S校验码(从第3位开始)
    public byte getP70SCheckNum(byte[] buf) {
        // Same rule, but the sum starts at index 2. E.g. operateP70S_A1Check: 0x66+0xA1+0x06 =
        // 269, 269 & 0xFF = 13, 256 − 13 = 243 = 0xF3, its last byte.
        int sum = 0;
        for (int i = 2; i < buf.length - 1; i++) {
            sum += Integer.parseInt(ixvodorPrinterByteHelper.Bytes2HexString(new byte[]{buf[i]}), 16) & 0xFF;
            sum = sum & 0xFF;
        }
        sum = 256 - sum;
        sum = sum & 0xFF;
        return ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(sum))[0];
    }
    //endregion

    //region 打印机控制指令方法

    //标准控制，标签进纸或退纸操作[方向：0x00:向前进纸, 0x01：向后退纸]
    private byte[] operatePaper(int lengthInt,ixvodorPrinterOperateAPI.OperatePrinterType operateType){
        // 7-byte frame: 0x66, length 7, 0xA2, a direction byte (0 forward, 1 back), 0x01, the
        // length value and the checksum.
        byte[] sendBytes = new byte[7];
        sendBytes[0] = (byte) 0x66;
        sendBytes[1] = (byte) 0x07;
        sendBytes[2] = (byte) 0xA2;
        if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateIntoPaper) {
            sendBytes[3] = 0x00;//向前进纸
        }else{
            sendBytes[3] = 0x01;//向后退纸
        }
        sendBytes[4] = 0x01;
        // Only the low 8 bits of the length are sent, e.g. 300 goes out as 44.
        sendBytes[5] = (byte) (lengthInt & 0xFF);
        sendBytes[6] = getCheckNum(sendBytes);
        return sendBytes;
    }
    //标准控制，查询或设置打印深度【1-20 可用】
    private byte[] operateDarkness(int value){
        // Out-of-range values are clamped, e.g. 0 becomes 1 and 25 becomes 20.
        if(value < 1) value = 1;
        if(value > 20) value = 20;
        byte[] sendBytes = new byte[5];
        sendBytes[0] = (byte) 0x66;
        sendBytes[1] = (byte) 0x05;
        sendBytes[2] = (byte) 0xA5;
        sendBytes[3] = (byte) (value & 0xFF);//深度参数：1-20
        sendBytes[4] = getCheckNum(sendBytes);
        return sendBytes;
    }
    //标准控制，标签切刀区域进行操作
    private byte[] operateCuttingPaper(ixvodorPrinterOperateAPI.OperatePrinterType operateType,int cutterMethod){
        // 6-byte frame: 0x66, length 6, 0xE5, method byte, mode byte (0 tear, 1 manual cut,
        // anything else 2), checksum.
        byte[] sendBytes = new byte[6];
        sendBytes[0] = (byte) 0x66;
        sendBytes[1] = (byte) 0x06;
        sendBytes[2] = (byte) 0xE5;
        sendBytes[3] = (byte) (cutterMethod & 0xFF);
        if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateTearPaper) {
            sendBytes[4] = 0x00;//撕纸
        }else if(operateType == ixvodorPrinterOperateAPI.OperatePrinterType.operateManualCuttingPaper) {
            sendBytes[4] = 0x01;//手动切刀
        }else{
            sendBytes[4] = 0x02;//自动切刀
        }
        sendBytes[5] = getCheckNum(sendBytes);
        return sendBytes;
    }

    //标准控制，校验标签打印机连接是否正常
    private byte[] operateA0ShakeHand() {
        // Fixed frame whose last byte equals what getCheckNum computes for the first four bytes.
        byte[] sendBytes = new byte[]{(byte) 0x66, (byte) 0x05, (byte) 0xA0, (byte) 0x00, (byte) 0xF5};
        return sendBytes;
    }

    //新协议打印机状态查询指令
    private byte[] operate10Check(){
        // The checksum covers 66 06 00 10 00: 102+6+16 = 124, 256 − 124 = 132 = 0x84.
        byte[] sendBytes = new byte[6];
        sendBytes[0] = 0x66;
        sendBytes[1] = (byte) 0x06;
        sendBytes[2] = (byte) 0x00;
        sendBytes[3] = (byte) 0x10;
        sendBytes[4] = (byte) 0x00;
        sendBytes[5] = getCheckNum(sendBytes);
        return sendBytes;
    }
    //标准打印机校验指令
    private byte[] operateCheck(){
        // Fixed frame; 0x66+0x05+0xA1 = 268, 268 & 0xFF = 12, 256 − 12 = 244 = 0xF4, matching
        // getCheckNum.
        byte[] sendBytes = new byte[5];
        sendBytes[0] = (byte) 0x66;
        sendBytes[1] = (byte) 0x05;
        sendBytes[2] = (byte) 0xA1;
        sendBytes[3] = (byte) 0x00;
        sendBytes[4] = (byte) 0xF4;
        return sendBytes;
    }
    //P70S打印机校验指令
    private byte[] operateP70S_A1Check() {
        // Fixed frame whose last byte matches getP70SCheckNum over bytes 2–6.
        byte[] sendBytes = new byte[]{(byte) 0x06, (byte) 0x00, (byte) 0x66, (byte) 0xA1, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF3};
        return sendBytes;
    }
    //P70打印机校验命令
    private byte[] operateP70_A1Check() {
        // The A1 and B5 P70 queries differ only in their last byte.
        byte[] sendBytes = new byte[]{(byte) 0x06, (byte) 0x0A, (byte) 0x16, (byte) 0x0F, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xA1};
        return sendBytes;
    }
    //P70打印机B5查询命令
    private byte[] operateP70_B5Check() {
        byte[] sendBytes = new byte[]{(byte) 0x06, (byte) 0x0A, (byte) 0x16, (byte) 0x0F, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0xB5};
        return sendBytes;
    }

    //标准控制，获取打印机名称
    private byte[] operatePrinterName(){
        // Fixed frame; 0x66+0x05+0xB5 = 288, 288 & 0xFF = 32, 256 − 32 = 224 = 0xE0, matching
        // getCheckNum.
        byte[] sendBytes = new byte[5];
        sendBytes[0] = (byte) 0x66;
        sendBytes[1] = (byte) 0x05;
        sendBytes[2] = (byte) 0xB5;
        sendBytes[3] = (byte) 0;
        sendBytes[4] = (byte) 0xE0;
        return sendBytes;
    }

    //H50打印机充电指令(新协议打印机多一位0x00)
    private byte[] operatePrinterCharge(){
        // New-protocol printers get a 6-byte frame with an extra 0x00 after the length; all others
        // get 5 bytes.
        byte[] sendBytes = new byte[5];
        if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
            sendBytes = new byte[6];
        }
        int index = 0;
        sendBytes[index++] = (byte) 0x66;
        // The length byte is taken from the array, so it reads 5 or 6. The checksum is written
        // into the last slot, which getCheckNum does not sum.
        sendBytes[index++] = (byte) (sendBytes.length & 0xFF);
        if(ixvodorPrinterManager.IsNewProtocolPrinter(getPrinterName())) {
            sendBytes[index++] = (byte) 0x00;
        }
        sendBytes[index++] = (byte) 0xB9;
        sendBytes[index++] = (byte) 0x00;
        sendBytes[index++] = getCheckNum(sendBytes);
        return sendBytes;
    }

    //发送模板ID编号
    private byte[] operateSendModelID(int modelId){
        byte[] sendBytes = new byte[6];
        sendBytes[0] = (byte) 0x66;
        sendBytes[1] = (byte) 0x06;
        sendBytes[2] = (byte) 0xBD;
        byte[] modelBytes = ixvodorPrinterByteHelper.HexString2Bytes(ixvodorPrinterByteHelper.Integer2HexString(modelId));
        // IDs of 0xFF or less fill byte 3 alone and leave byte 4 zero.
        if(modelId > 0xFF) {
            //低位放前，高位放后
            sendBytes[3] = modelBytes[1];
            sendBytes[4] = modelBytes[0];
        }else{
            sendBytes[3] = modelBytes[0];
            sendBytes[4] = 0x00;
        }
        sendBytes[5] = getCheckNum(sendBytes);
        return sendBytes;
    }

    //获取固件列表指令
    private byte[] operatePrinterFirmware(){
        // New-protocol firmware-list query; doOperateCheckPrinterFirmware splits its reply into
        // strings.
        byte[] sendBytes = new byte[5];
        sendBytes[0] = (byte) 0x66;
        sendBytes[1] = (byte) 0x05;
        sendBytes[2] = (byte) 0x00;
        sendBytes[3] = (byte) 0x50;
        sendBytes[4] = getCheckNum(sendBytes);
        return sendBytes;
    }


    //endregion

    //region 指令发信
    public synchronized byte[] sendMessage(byte[] sendBytes){
        // Accepts any non-null reply, shows error toasts and passes 0 as the read-time argument.
        return sendMessage(sendBytes,0,true,0);
    }
    /**
     * Same defaults as the single-argument form, with a minimum reply length.
     */
    public synchronized byte[] sendMessage(byte[] sendBytes,int returnLen){
        return sendMessage(sendBytes,returnLen,true,0);
    }


    //执行指令发送，并接收返回内容
    //recLen:最小返回字节数，不足时返回null
    //isShowErrorMessage:是否提示异常信息
    public synchronized byte[] sendMessage(byte[] sendBytes,int recLen,boolean isShowErrorMessage,int readDataMillions) {
        // Sends a frame and returns the reply, or null when disconnected, when sendBytes is null,
        // when the reply is shorter than recLen or when an exception is caught. Connection
        // checking is paused first and any running check is awaited, so the two exchanges never
        // interleave. Being synchronized on the helper, only one exchange runs at a time.
        byte[] returnBytes = null;
        try {
            // A link that is still connecting is let through as well.
            if(!(isConnected() || isConnecting())){
                if(isShowErrorMessage) {
                    myHandler.sendEmptyMessage(Connect_Error);
                }
                return null;
            }
            // Pausing before the wait stops a new check from starting while this frame is being
            // sent.
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(true);
            //等待心跳结束！
            while (isCheckingConnection()) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (sendBytes == null) {
                if(isShowErrorMessage) {
                    myHandler.sendEmptyMessage(OperateError);
                }
                return null;
            }

            // Debug output is limited to the first 32 bytes of the frame, while the whole reply is
            // printed.
            byte[] showBytes;//用于显示调试信息使用
            if(sendBytes.length > 32){
                showBytes = new byte[32];
                System.arraycopy(sendBytes,0,showBytes,0,showBytes.length);
            }else{
                showBytes = new byte[sendBytes.length];
                System.arraycopy(sendBytes,0,showBytes,0,showBytes.length);
            }
            if(isOutputDebugMessage()) {
                ixvodorPrinterByteHelper.printHexString(ixvodorPrinterByteHelper.PrintHexStringIntro.Send, showBytes);
            }

            // Android forbids network I/O on the main thread. A Wi-Fi send from there runs on a
            // worker while the main thread polls every 30 ms until the worker ends, so the main
            // thread still waits for the whole exchange.
            if(operatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi
                    && Looper.myLooper() == Looper.getMainLooper()) {
                //主线程中不能进行网络操作，在子线程中发送并等待结果
                final List<byte[]> waitObject = new ArrayList<>();
                Thread wifiThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[] tempBytes = ixvodorPrinterConnectionHelper.getInstance(getContext()).SendByteData(sendBytes, recLen,readDataMillions);
                        waitObject.add(tempBytes);
                    }
                });
                wifiThread.start();
                while (wifiThread.isAlive()) {
                    try {
                        Thread.sleep(30);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // If the worker ended without adding a result, a null is added so get(0) cannot
                // fail.
                if(waitObject.size() <= 0) waitObject.add(null);

                returnBytes = waitObject.get(0);
            }else{
                returnBytes = ixvodorPrinterConnectionHelper.getInstance(getContext()).SendByteData(sendBytes, recLen,readDataMillions);
            }

            if(isOutputDebugMessage()) {
                ixvodorPrinterByteHelper.printHexString(ixvodorPrinterByteHelper.PrintHexStringIntro.Receive, returnBytes);
            }
            // With recLen 0 any non-null reply passes; a reply shorter than recLen is discarded as
            // a whole, e.g. 10 bytes when 13 are required.
            if (returnBytes == null || returnBytes.length < recLen) {
                if(isShowErrorMessage) {
                    myHandler.sendEmptyMessage(Socket_Error);
                }
                returnBytes = null;
            }
        } catch (Exception ex) {
            System.out.println("异步返回打印消息异常，原因：" + ex.getMessage());
        }
        // Checking resumes here unless a job or a firmware update still needs it paused.
        if(!isPrinting() && !isUpdatingFirmware()) {
            //恢复连接状态检测
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(false);
        }
        return returnBytes;
    }
    protected synchronized void sendMessagePro(byte[] sendBytes){
        sendMessagePro(sendBytes,true);
    }
    /**
     * Send-only counterpart of sendMessage, with the same connection, check-pause and Wi-Fi
     * handling. No reply is read, so failures show only as toasts or a log line.
     */
    protected synchronized void sendMessagePro(byte[] sendBytes,boolean isShowErrorMessage) {
        try {
            if(!(isConnected() || isConnecting())){
                if(isShowErrorMessage) {
                    myHandler.sendEmptyMessage(Connect_Error);
                }
                return;
            }
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(true);
            //等待心跳结束！
            while (isCheckingConnection()) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (sendBytes == null) {
                if (isShowErrorMessage) {
                    myHandler.sendEmptyMessage(OperateError);
                }
                return;
            }

            byte[] showBytes;//用于显示调试信息使用
            if (sendBytes.length > 32) {
                showBytes = new byte[32];
                System.arraycopy(sendBytes, 0, showBytes, 0, showBytes.length);
            } else {
                showBytes = new byte[sendBytes.length];
                System.arraycopy(sendBytes, 0, showBytes, 0, showBytes.length);
            }
            if (isOutputDebugMessage()) {
                ixvodorPrinterByteHelper.printHexString(ixvodorPrinterByteHelper.PrintHexStringIntro.Send, showBytes);
            }

            // The Wi-Fi worker only sends; the main thread waits for it to end just as in
            // sendMessage.
            if (operatePrinterType == ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi
                    && Looper.myLooper() == Looper.getMainLooper()) {
                //主线程中不能进行网络操作，在子线程中发送并等待完成
                Thread wifiThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ixvodorPrinterConnectionHelper.getInstance(getContext()).SendByteDataPro(sendBytes);
                    }
                });
                wifiThread.start();
                while (wifiThread.isAlive()) {
                    try {
                        Thread.sleep(30);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ixvodorPrinterConnectionHelper.getInstance(getContext()).SendByteDataPro(sendBytes);
            }
        }catch (Exception ex){
            System.out.println("发送打印消息异常，原因：" + ex.getMessage());
        }
        if(!isPrinting() && !isUpdatingFirmware()) {
            //恢复连接状态检测
            ixvodorPrinterConnectionHelper.getInstance(getContext()).setPausedCheckConnection(false);
        }
    }

    //endregion

    //region 打印机操作错误状态回调接口
    private ixvodorPrinterOperateAPI.IPrinterSetLabelParamInterface iPrinterSetLabelParamInterface = null;
    /**
     * Required before printing. The producer calls it once per label on its own thread, with the
     * 1-based label number.
     */
    public void setIPrinterSetLabelParamInterface(ixvodorPrinterOperateAPI.IPrinterSetLabelParamInterface value)
    {
        iPrinterSetLabelParamInterface = value;
    }

    /**
     * Receives per-label success (999), failure and the final over event of each job; exceptions
     * it throws are caught and logged.
     */
    private ixvodorPrinterOperateAPI.IPrinterOperationInterface iPrinterOperationInterface = null;
    public void setIPrinterOperationInterface(ixvodorPrinterOperateAPI.IPrinterOperationInterface value)
    {
        iPrinterOperationInterface = value;
    }

    /**
     * Receives pause and restore notices, both printer-reported and auto-pause triggered by
     * errors.
     */
    private ixvodorPrinterOperateAPI.IPrinterAutoPauseInterface iPrinterAutoPauseInterface = null;
    public void setIPrinterAutoPauseInterface(ixvodorPrinterOperateAPI.IPrinterAutoPauseInterface value)
    {
        iPrinterAutoPauseInterface = value;
    }

    /**
     * Receives connection and disconnect changes and the raw reply of every attribute query.
     */
    private ixvodorPrinterOperateAPI.IPrinterConnectionInterface iPrinterConnectionInterface = null;
    public void setIPrinterConnectionInterface(ixvodorPrinterOperateAPI.IPrinterConnectionInterface value)
    {
        iPrinterConnectionInterface = value;
    }

    public ixvodorPrinterOperateAPI.IPrinterConnectionInterface getIPrinterConnectionInterface()
    {
        return iPrinterConnectionInterface;
    }

    /**
     * Setting this enables heartbeat parsing. Without it the cached status checked by
     * doOperatePrinter and the low-battery flag are never updated.
     */
    private ixvodorPrinterOperateAPI.IPrinterAutoCheckStatusInterface iPrinterAutoCheckStatusInterface = null;
    public void setIPrinterCheckStatusInterface(ixvodorPrinterOperateAPI.IPrinterAutoCheckStatusInterface value)
    {
        iPrinterAutoCheckStatusInterface = value;
    }
    //endregion

    //region 回调事件管理
    @Override
    public byte[] CheckPrinterAttributeEvent() {
        // Called by the connection helper through the listener interface. It runs the same query
        // the producer uses as a fallback.
        return CheckPrinterAttributeOperate();
    }
    //获取打印机属性(RFID支持、打印头分辨率)，最多尝试4次
    private byte[] CheckPrinterAttributeOperate()
    {
        // Asks the printer for its RFID capability and print-head DPI, up to four times (execNum
        // 3, 2, 1, 0) 200 ms apart. It then stores the results, with missing DPI values defaulting
        // to 203, and passes the last raw reply to OnPrinterGetDPIListener. The checking flag
        // stays raised throughout.
        ixvodorPrinterOperateAPI.PrinterDPI printerHorizontalDPI_Temp = null;
        ixvodorPrinterOperateAPI.PrinterDPI printerVerticalDPI_Temp = null;
        String printerName =  getPrinterName().toLowerCase(Locale.US);
        int execNum = 3;//执行次数
        byte[] returnBytes = null;
        setCheckingPrinterAttribute(true);
        boolean isReadOnlyPrinter = false;
        // An empty printer name skips every attempt, leaving both DPI values at their 203
        // defaults.
        while (execNum >= 0 && !printerName.isEmpty()) {
            if(execNum < 3)
            {
                // Logs the remaining counter, e.g. 2 on the second attempt.
                System.out.println("获取打印头分辨率失败，执行第" + execNum + "次！");
            }
            execNum--;

            //P70校验
            if (printerName.startsWith("p70")) {
                returnBytes = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
                //P70S
                if (printerName.startsWith("p70s")) {
                    if (returnBytes != null && returnBytes.length >= 15 && returnBytes[2] == (byte) 0xA1) {
                        // P70S: byte 2 must be 0xA1. Character 4 of byte 12 sets the RFID flag,
                        // and byte 14 equal to 1 selects 300 DPI, anything else 203, for both
                        // directions.
                        String rfidInfo = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[12]);
                        if (rfidInfo.charAt(4) == '1') isReadOnlyPrinter = true;

                        //1:300DPI，其他:203DPI
                        if (returnBytes[14] == 1) {
                            printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_300;
                        } else {
                            printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
                        }
                        printerVerticalDPI_Temp = printerHorizontalDPI_Temp;
                    }
                } else {
                    if (returnBytes != null && returnBytes.length >= 20 && returnBytes[8] == (byte) 0xA1) {
                        // Plain P70 uses the merged reply: byte 8 must be 0xA1. Character 4 of
                        // byte 17 sets the RFID flag, and byte 19 equal to 2 selects 300 DPI,
                        // anything else 203.
                        String rfidInfo = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[17]);
                        if (rfidInfo.charAt(4) == '1') isReadOnlyPrinter = true;

                        //2:300DPI，其他:203DPI
                        if (returnBytes[19] == 2) {
                            printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_300;
                        } else {
                            printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
                        }
                        printerVerticalDPI_Temp = printerHorizontalDPI_Temp;
                    }
                }
            } else {
                //设置新协议打印机的DPI值
                if (ixvodorPrinterManager.IsNewProtocolPrinter(printerName)) {
                    returnBytes = doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateCheck);
                    // The reply must echo 0x10 at byte 3. Shorter replies, or ones missing bytes 6
                    // or 15, leave the matching value unset.
                    if (returnBytes != null && returnBytes.length >= 4 && returnBytes[3] == (byte) 0x10) {
                        if (returnBytes.length >= 7) {
                            String rfidInfo = ixvodorPrinterByteHelper.Bytes2Bin(returnBytes[6]);
                            if (rfidInfo.charAt(1) == '1') isReadOnlyPrinter = true;

                            // An index above 4 leaves the horizontal value null. It then defaults
                            // to 203 unless a later attempt fills it.
                            int dpiIndex = (returnBytes[6] & 0x07);
                            if (dpiIndex == 0) printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
                            if (dpiIndex == 1) printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_300;
                            if (dpiIndex == 2) printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_600;
                            if (dpiIndex == 3) printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_180;
                            if (dpiIndex == 4) printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_288;
                        }
                        if (returnBytes.length >= 16) {
                            int dpiIndex =  (returnBytes[15] & 0x0F);
                            // Index 0 means 300 DPI, except for names starting with "c18" (180) or
                            // "p31" (288).
                            if (dpiIndex == 0) {
                                printerVerticalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_300;
                                if (printerName.startsWith("c18")) {
                                    printerVerticalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_180;
                                }
                                if (printerName.startsWith("p31")) {
                                    printerVerticalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_288;
                                }
                            }
                            if (dpiIndex == 1) printerVerticalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
                            if (dpiIndex == 2) printerVerticalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_300;
                            if (dpiIndex == 3) printerVerticalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_600;
                            if (dpiIndex == 4) printerVerticalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_180;
                            if (dpiIndex == 5) printerVerticalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_288;
                        }
                    }
                } else {
                    //查询打印头分辨率指令：66 04 AE [校验码]
                    byte[] sendPrinterNameCommand = new byte[4];
                    // The checksum covers 66 04 AE: 102+4+174 = 280, 280 & 0xFF = 24, 256 − 24 =
                    // 232 = 0xE8.
                    sendPrinterNameCommand[0] = (byte) 0x66;
                    sendPrinterNameCommand[1] = (byte) 0x04;
                    sendPrinterNameCommand[2] = (byte) 0xAE;
                    sendPrinterNameCommand[3] = getCheckNum(sendPrinterNameCommand);
                    returnBytes = sendMessage(sendPrinterNameCommand, 0, false, 0);

                    // A null reply sets nothing and triggers a retry. A reply under 6 bytes is
                    // taken as 203 DPI. In longer replies byte 4 values 1–4 pick the resolution,
                    // and any other value leaves it null for a retry.
                    if (returnBytes != null) {
                        if (returnBytes.length >= 6) {
                            if (returnBytes[4] == 0x01) {
                                printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
                            }
                            if (returnBytes[4] == 0x04) {
                                printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203_FontArea;
                            }
                            if (returnBytes[4] == 0x02) {
                                printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_300;
                            }
                            if (returnBytes[4] == 0x03) {
                                printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_300_FontArea;
                            }
                        } else {
                            printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
                        }
                    }
                }
            }

            //已获取到分辨率，或新协议打印机返回长度完整时，结束重试
            if(printerHorizontalDPI_Temp != null
                    || (ixvodorPrinterManager.IsNewProtocolPrinter(printerName) && returnBytes != null && returnBytes.length >= 2 && returnBytes[1] == returnBytes.length)){
                // Retries stop once a horizontal DPI is known. They also stop when a new-protocol
                // reply's byte 1 equals its own length, e.g. 36 bytes with byte 1 = 0x24, even
                // without a DPI.
                break;
            }
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The printer name decides which reason is logged; the default is the same in both cases.
        if(printerHorizontalDPI_Temp == null){
            printerHorizontalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
            if(printerName.isEmpty()) {
                System.out.println("获取打印机名称失败，将设置默认DPI为203！");
            }else {
                System.out.println("获取打印头分辨率失败，将设置默认DPI为203！");
            }
        }
        if(printerVerticalDPI_Temp == null){
            printerVerticalDPI_Temp = ixvodorPrinterOperateAPI.PrinterDPI.DPI_203;
        }

        // The RFID flag is set after every query, to false when no capability bit was seen or
        // every attempt failed.
        setRFIDPrinter(isReadOnlyPrinter);
        setPrinterHorizontalDPI(printerHorizontalDPI_Temp);
        setPrinterVerticalDPI(printerVerticalDPI_Temp);

        //回调获取结果
        if (iPrinterConnectionInterface != null) {
            // The listener receives the last raw reply, which is null if every attempt failed.
            iPrinterConnectionInterface.OnPrinterGetDPIListener(returnBytes);
        }
        // Dropped last, so the producer waits until the DPI and RFID values are final.
        setCheckingPrinterAttribute(false);
        return returnBytes;
    }
    @Override
    public void UpdatePrinterConnection(boolean isConnect,Object object) {
        // Without a connection interface the change is only logged.
        if(iPrinterConnectionInterface != null){
            System.out.println("设备连接回调成功，状态：" + isConnect + "！");
            iPrinterConnectionInterface.OnPrinterConnectionChangeListener(isConnect,object);
        }else{
            System.out.println("设备连接回调失败，接口为null！");
        }
    }

    //断开Socket返回方法
    @Override
    public void PrinterDisconnectReason(ixvodorPrinterOperateAPI.PrinterDisconnectReason value){
        // Without a connection interface the disconnect reason is only logged.
        if(iPrinterConnectionInterface != null){
            System.out.println("设备断开回调成功，状态：" + value + "！");
            iPrinterConnectionInterface.OnPrinterDisconnectChangeListener(value);
        }else{
            System.out.println("设备断开回调失败，接口为null！");
        }

    }
    @Override
    public void OnPrinterAutoCheckStatusEvent(byte[] returnBytes){
        if(iPrinterAutoCheckStatusInterface != null){
            // A null reply keeps the previous cached status. Otherwise the parsed result replaces
            // the cached status that doOperatePrinter checks before a job.
            if(returnBytes == null) return;
            //解析打印机心跳返回的数据，判断打印机状态！
            CheckStatusResult = new ixvodorPrinterParsingProtocol(this).parsingResponseByteArray(returnBytes);

            //电量低于20%,发包时，需要弹窗提示电量过低！
            isBatteryTooLow = false;
            {
                // The low-battery flag is reset on every reply. It is raised only when the parsed
                // percentage is 20 or less, e.g. 20 gives true and 21 false. A printer that
                // reports no percentage yields "" and leaves the flag false.
                List<ixvodorPrinterOperateAPI.OperateCheckStatus> operateCheckStatuses = new ArrayList<>();
                operateCheckStatuses.add(ixvodorPrinterOperateAPI.OperateCheckStatus.electricityPercent);
                HashMap<ixvodorPrinterOperateAPI.OperateCheckStatus, Object> hashMap = parsePrinterStatus(operateCheckStatuses,returnBytes);
                Object electricityPercentStr = hashMap.get(ixvodorPrinterOperateAPI.OperateCheckStatus.electricityPercent);
                if(electricityPercentStr != null){
                    String checkLowElectr = electricityPercentStr.toString();
                    if(!checkLowElectr.isEmpty()) isBatteryTooLow = (Integer.parseInt(checkLowElectr) <= 20);
                }
            }


            // Every status the API defines is parsed, so unsupported fields reach the listener as
            // "" rather than missing keys.
            List<ixvodorPrinterOperateAPI.OperateCheckStatus> operateCheckStatuses = new ArrayList<>();
            for (ixvodorPrinterOperateAPI.OperateCheckStatus status : ixvodorPrinterOperateAPI.OperateCheckStatus.values()) {
                operateCheckStatuses.add(status);
            }
            HashMap<ixvodorPrinterOperateAPI.OperateCheckStatus, Object> hashMap = parsePrinterStatus(operateCheckStatuses,returnBytes);
            operateCheckStatuses.clear();
            // The map is delivered on whichever thread the connection helper used for this
            // callback.
            iPrinterAutoCheckStatusInterface.OnPrinterAutoCheckStatusEvent(hashMap);
        }
    }

    //endregion
}
