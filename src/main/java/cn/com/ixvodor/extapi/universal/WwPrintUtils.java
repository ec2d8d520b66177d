/*
 * Wraps the printer operate API in one shared facade that searches for printers, connects, changes
 * settings and prints lists of Label or Bitmap items. A print request goes from syncPrint,
 * previewPrint or asyncPrint into asyncPrint, which checks the printer is free and builds the
 * label list. It then picks a route from the stored Wi‑Fi address or the bound device's connect
 * type: the W10 and H50 helpers, or commonPrint for serial, Bluetooth and Wi‑Fi. commonPrint
 * installs its callbacks before it connects or prints. The static context and the public static
 * flags are shared by every call and change how the connect and print paths behave.
 */
package cn.com.ixvodor.extapi.universal;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import cn.com.ixvodor.extapi.bitmap.BitmapUtils;
import cn.com.ixvodor.extapi.crash.CrashHandler;
import cn.com.ixvodor.extapi.declare.PrinterH50;
import cn.com.ixvodor.extapi.declare.PrinterW10;
import cn.com.ixvodor.extapi.imp.IBluetoothDeviceSelectedCallback;
import cn.com.ixvodor.extapi.imp.IPrintLabelCallback;
import cn.com.ixvodor.extapi.imp.IPrintPieceLabelCallback;
import cn.com.ixvodor.extapi.imp.IPrintPreviewCallback;
import cn.com.ixvodor.extapi.imp.IPrintSetCallback;
import cn.com.ixvodor.extapi.imp.OperatePrinterThreadClass;
import cn.com.ixvodor.extapi.imp.SetLabelParamThreadClass;
import cn.com.ixvodor.extapi.imp.SyncPrintLabelCallbackClass;
import cn.com.ixvodor.extapi.imp.SyncPrinterConnectionClass;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.permissions.PermissionsChecker;
import cn.com.ixvodor.extapi.toast.ApplicationUtil;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.ui.AlertDialogUtils;
import cn.com.ixvodor.extapi.ui.BluetoothDeviceDialog;
import cn.com.ixvodor.extapi.ui.PreviewDialog;
import cn.com.ixvodor.extapi.ui.UIUtils;
import cn.com.ixvodor.extapi.universal.WwCommon.ConnectType;
import cn.com.ixvodor.extapi.universal.WwCommon.CutOption;
import cn.com.ixvodor.extapi.universal.WwCommon.DPIDots;
import cn.com.ixvodor.extapi.universal.WwCommon.PrintResult;
import cn.com.ixvodor.extapi.universal.WwCommon.SetResult;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.wifi.WifiSearchHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * @Description: WwPrintUtils 标签打印通用模块
 */
public class WwPrintUtils {

    /**
     * Singleton built lazily by getInstance; volatile so that double-checked locking never hands
     * out a half-built object.
     */
    private static volatile WwPrintUtils instance;
    /**
     * Static and replaced on every getInstance call, even after the instance exists. Device
     * lookup, searching, Wi‑Fi printing and the dialogs all read the latest value.
     */
    private static Context context;
    /**
     * Read each time commonPrint runs, so it must be set before printing. It is passed to
     * OperatePrinterThreadClass with the print callback.
     */
    private IPrintPieceLabelCallback iPrintPieceLabelCallback;

    public static String popMessage = "";
    public static boolean previewFollowPaperDirection = true;
    public static boolean ifShowPrintingAlert = true;//使用alert调用API打印标签时，弹出Loading窗口
    /**
     * When true, commonPrint asks the user to pick a device while disconnected, and
     * bluetoothSppPrint no longer needs a bound device. syncPrint refuses to print while
     * disconnected.
     */
    public static boolean ifShowBluetoothList = false;
    /**
     * Turns on the label-type check in commonPrint for printers whose lower-cased name starts with
     * p30, p31 or p20.
     */
    public static boolean ifCheckLabelType = false;

    public static boolean ifShowPrintCountEdit = false;//是否显示数量编辑框
    public static boolean cancelAlignmentAutoSwitch = true;//取消自动校准切纸
    public static boolean ifDebug = false;

    /**
     * Returned unchanged by getVersion.
     */
    private static final String version = "0.1.15";
    /**
     * In seconds; each call site multiplies it by 1000, so doOpenConnection gets 5000 ms.
     */
    private static final int CONNECT_DEVICE_TIMEOUT = 5;

    private ixvodorPrinterOperateAPI operateApi;
    private PrinterW10 w10;
    private PrinterH50 h50;

    /**
     * Takes effect from the next print; a print already in progress keeps the object it was
     * started with.
     */
    public void setiPrintPieceLabelCallback(IPrintPieceLabelCallback iPrintPieceLabelCallback) {
        this.iPrintPieceLabelCallback = iPrintPieceLabelCallback;
    }

    /**
     * Always answers unknow; the route is worked out inside asyncPrint on each print.
     */
    @Deprecated
    public ConnectType getConnectType() {
        return ConnectType.unknow;
    }

    /**
     * Ignores its argument and only returns the shared instance, so the chained call style still
     * compiles.
     */
    @Deprecated
    public WwPrintUtils setConnectType(ConnectType connectType) {
        return instance;
    }

    /**
     * Sets up the operate API with debug output and debug images off, creates the W10 and H50
     * helpers, and installs the crash handler and permission checker. Toast setup is posted to the
     * main looper, so it runs after the constructor returns, not inside it.
     */
    public WwPrintUtils(Context context) {
        if (operateApi == null) {
            operateApi = ixvodorPrinterOperateAPI.getInstance(context);
            operateApi.setOutputDebugMessage(false);
            operateApi.setSaveDebugImage(false);
        }

        if (w10 == null) {
            w10 = new PrinterW10();
        }

        if (h50 == null) {
            h50 = new PrinterH50();
        }

        //设置异常捕捉，防止闪退
        CrashHandler.getInstance().init(context);
        //初始化权限检查
        PermissionsChecker.getInstance().init(context);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                //初始化Toast
                ToastUtils.init(ApplicationUtil.application());
            }
        });
    }


    /**
     * The context is stored before the null check, so a later call with a different context
     * redirects every static use of it. Only the first call's context reaches the constructor.
     */
    public static WwPrintUtils getInstance(Context context) {

        WwPrintUtils.context = context;

        if (instance == null) {
            synchronized (WwPrintUtils.class) {
                if (instance == null) {
                    instance = new WwPrintUtils(context);
                }
            }
        }
        return instance;
    }

    /**
     * @Description: 自动关联连接类型
     */
    private ConnectType autoConnectType() {
        Object device = WwBoundDeviceUtils.getWwWifiDevice(context).getDevice();
        if (device instanceof String) {
            String ip = (String) device;
            if (ip == null || "".equals(ip)) {
                System.out.println("使用蓝牙连接，进行打印");
                return ConnectType.bluetooth;
            } else {
                System.out.println("使用WIFI连接，进行打印");
                return ConnectType.wifi;
            }
        }

        System.out.println("使用蓝牙连接，进行打印");
        return ConnectType.bluetooth;
    }

    /**
     * @param blackdata
     * @param setCallback
     * @Description: 设置黑度
     */
    public void singleSetDarkness(final int blackdata, final IPrintSetCallback setCallback) {
        String.valueOf(operateApi.isConnected());
        // While disconnected, the command is not sent now. A connection listener is installed that
        // sends it after a successful connect, and it replaces any listener set earlier. Success
        // is reported once the command is issued, not confirmed by the printer.
        if (!operateApi.isConnected()) {
            operateApi.setIPrinterConnectionInterface(new ixvodorPrinterOperateAPI.IPrinterConnectionInterface() {
                @Override
                public void OnPrinterConnectionChangeListener(boolean status, Object device) {
                    if (status) {

                        operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateDarkness, blackdata);

                        if (setCallback != null) {
                            setCallback.OnSetResultEvent(SetResult.darknessSetSuccess);
                        }
                    } else {
                        ToastUtils.show("打印机连接失败");
                        if (setCallback != null) {
                            setCallback.OnSetResultEvent(SetResult.darknessSetfailed);
                        }
                    }
                }

                @Override
                public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason printerDisconnectReason) {
                    ToastUtils.show("连接断开，原因:" + printerDisconnectReason);
                }

                @Override
                public void OnPrinterGetDPIListener(byte[] bytes) {

                }
            });

            // Bluetooth uses the bound device and Wi‑Fi uses the stored address, both with the
            // 5000 ms timeout. A failure reported later arrives through the listener above.
            ConnectType connectType = autoConnectType();
            if (connectType == ConnectType.bluetooth) {
                operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth,
                        WwBoundDeviceUtils.getWwBoundDevice().getDevice(), CONNECT_DEVICE_TIMEOUT * 1000);
            } else if (connectType == ConnectType.wifi) {
                if (context != null) {
                    operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi,
                            WwBoundDeviceUtils.getWwWifiDevice(context).getDevice(), CONNECT_DEVICE_TIMEOUT * 1000);
                } else {
                    ToastUtils.show("黑度设置失败");
                    if (setCallback != null) {
                        setCallback.OnSetResultEvent(SetResult.darknessSetfailed);
                    }
                }
            } else {
                ToastUtils.show("黑度设置失败");
                if (setCallback != null) {
                    setCallback.OnSetResultEvent(SetResult.darknessSetfailed);
                }
            }
        } else {
            // Already connected: the darkness value is sent at once and success is reported on the
            // calling thread.
            operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateDarkness, blackdata);
            if (setCallback != null) {
                setCallback.OnSetResultEvent(SetResult.darknessSetSuccess);
            }
        }
    }

    /**
     * @param cutOption
     * @param setCallback
     * @Description: 设置切刀选项
     */
    public void singleSetCutOption(final CutOption cutOption, final IPrintSetCallback setCallback) {
        // Same connect-then-send pattern as singleSetDarkness. Option0 sends tear-paper and
        // Option1 sends manual cutting, both with argument 0. Any other option sends nothing but
        // still reports cutOptionSetSuccess.
        if (!operateApi.isConnected()) {
            operateApi.setIPrinterConnectionInterface(new ixvodorPrinterOperateAPI.IPrinterConnectionInterface() {
                @Override
                public void OnPrinterConnectionChangeListener(boolean status, Object device) {
                    if (status) {
                        if (cutOption == CutOption.Option0) {
                            operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateTearPaper, 0);
                        } else if (cutOption == CutOption.Option1) {
                            operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateManualCuttingPaper, 0);
                        }

                        if (setCallback != null) {
                            setCallback.OnSetResultEvent(SetResult.cutOptionSetSuccess);
                        }
                    } else {
                        ToastUtils.show("打印机连接失败");
                        if (setCallback != null) {
                            setCallback.OnSetResultEvent(SetResult.cutOptionSetfailed);
                        }
                    }
                }

                @Override
                public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason printerDisconnectReason) {
                    ToastUtils.show("连接断开，原因:" + printerDisconnectReason);
                }

                @Override
                public void OnPrinterGetDPIListener(byte[] bytes) {

                }
            });

            ConnectType connectType = autoConnectType();
            if (connectType == ConnectType.bluetooth) {
                operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth,
                        WwBoundDeviceUtils.getWwBoundDevice().getDevice(), CONNECT_DEVICE_TIMEOUT * 1000);
            } else if (connectType == ConnectType.wifi) {
                if (context != null) {
                    operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi,
                            WwBoundDeviceUtils.getWwWifiDevice(context).getDevice(), CONNECT_DEVICE_TIMEOUT * 1000);
                } else {
                    ToastUtils.show("切刀设置失败");
                    if (setCallback != null) {
                        setCallback.OnSetResultEvent(SetResult.cutOptionSetfailed);
                    }
                }
            } else {
                ToastUtils.show("切刀设置失败");
                if (setCallback != null) {
                    setCallback.OnSetResultEvent(SetResult.cutOptionSetfailed);
                }
            }
        } else {

            // Connected path: the same option mapping as in the listener, run right away.
            if (cutOption == CutOption.Option0) {
                operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateTearPaper, 0);
            } else if (cutOption == CutOption.Option1) {
                operateApi.doOperatePrinterCommand(ixvodorPrinterOperateAPI.OperatePrinterType.operateManualCuttingPaper, 0);
            }

            if (setCallback != null) {
                setCallback.OnSetResultEvent(SetResult.cutOptionSetSuccess);
            }
        }
    }


    /**
     * @return boolean
     * @Description: 判断连接是否打开
     */
    public boolean isConnected() {
        return operateApi.isConnected();
    }

    public boolean isPrinting() {
        return operateApi.isPrinting();
    }

    /**
     * @Description: 获取打印机名称
     */
    public String getPrinterName() {
        return operateApi.getPrinterName();
    }

    public void setOutputLogAndImage(boolean flag) {
        if (operateApi != null) {
            operateApi.setOutputDebugMessage(flag);
            operateApi.setSaveDebugImage(flag);
        }
    }

    /**
     * @return float 图片生成像素
     * @Description: 获取打印机DPI，相对于点的转换值
     */
    public float getPrinterDpiDot() {
        // While connected, the printer's horizontal DPI is converted to a dots value. While
        // disconnected, the Dots8 default is returned, so images rendered before connecting use
        // that density.
        if (operateApi.isConnected()) {
            return DotsUtils.dpiConvert2Dots(operateApi.getPrinterHorizontalDPI()).getValue();
        }
        return DPIDots.Dots8.getValue();
    }

    public void setDotConvertValue(int value) {
        operateApi.setDotConvertValue(value);
    }

    /**
     * @param searchListener
     * @Description: 搜索蓝牙设备
     */
    public void searchDevice(BluetoothSearchHelper.SearchBluetoothListener searchListener) {
        // Only one scan at a time. A running scan, or missing fine-location permission, ends in a
        // toast and the listener is never called.
        if (operateApi.isScanning()) {
            ToastUtils.show("正在搜索蓝牙打印机");
        } else {
            if (PermissionsChecker.getInstance().lacksPermissions("android.permission.ACCESS_FINE_LOCATION")) {
                ToastUtils.show("蓝牙搜索，需要开启定位权限");
            } else {
                operateApi.doSearchBluetooth(context, searchListener);
            }
        }
    }

    /**
     * @param searchListener
     * @Description: 搜索WIFI设备
     */
    public void searchDevice(WifiSearchHelper.SearchWifiListener searchListener) {
        if (operateApi.isScanning()) {
            ToastUtils.show("正在搜索WIFI打印机");
        } else {
            if (PermissionsChecker.getInstance().lacksPermissions("android.permission.ACCESS_FINE_LOCATION")) {
                ToastUtils.show("WIFI搜索，需要开启定位权限");
            } else {
                operateApi.doSearchWifi(context, searchListener);
            }
        }
    }

    /**
     * Only stops a scan that is running, so calling it when idle does nothing.
     */
    public void stopSearchDevice() {
        if (operateApi.isScanning()) {
            operateApi.doStopSearch();
        }
    }


    /**
     * @param type            连接类型
     * @param device          地址
     * @param connectListener 连接回调
     * @Description: 连接打印机
     */
    public void connectDevice(final ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType type, final Object device, ixvodorPrinterOperateAPI.IPrinterConnectionInterface connectListener) {
        // Without fine-location permission it returns before touching any connection, and the
        // listener is never notified.
        if (PermissionsChecker.getInstance().lacksPermissions("android.permission.ACCESS_FINE_LOCATION")) {
            ToastUtils.show("连接打印机，需要开启定位权限");
            return;
        }
        // An open connection is closed first, which also closes the W10 and H50 helpers.
        if (operateApi.isConnected()) {
            closeConnection();
        }

        // Only Bluetooth and Wi‑Fi open a connection, here without an explicit timeout. Any other
        // type returns after the close above, having done nothing else.
        if (type.equals(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth) || type.equals(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi)) {
            operateApi.setIPrinterConnectionInterface(connectListener);
            operateApi.doOpenConnection(type, device);
        }
    }

    /**
     * @Description: 关闭连接
     */
    public void closeConnection() {
        // Closes the API link and both helper printers, so a later print of either kind has to
        // open its own link.
        operateApi.doCloseConnection();
        w10.Close();
        h50.Close();
    }


    /**
     * @param labelSource Bitmap数组，或Label数组
     * @Description: 同步阻塞方式打印
     */
    public PrintResult syncPrint(Object labelSource) {
        // Prints one copy and blocks the caller until a result is known.
        return syncPrint(1, labelSource);
    }

    //同步打印
    private PrintResult syncPrint(int copies, Object labelSource) {

        //判断连接状态
        if (ifShowBluetoothList && !operateApi.isConnected()) {
            // With a picker dialog pending, no result could arrive while this thread waits. The
            // dialog's cancel path sends no event at all, so the call is refused here instead of
            // waiting forever.
            System.out.println("同步打印请使用配对方式，无法弹出设备选出框：设置ifShowBluetoothList=false");
            return PrintResult.printError;
        }

        // Starts with zero permits, so acquire waits for the semaphore handed to the callback
        // object. A release that happens before acquire, as on asyncPrint's early error returns,
        // is still counted and does not block.
        Semaphore semaphore = new Semaphore(0);
        SyncPrintLabelCallbackClass iPrintLabelCallback = new SyncPrintLabelCallbackClass(semaphore);

        //启动打印
        asyncPrint(copies, labelSource, iPrintLabelCallback);
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            ToastUtils.show("未知异常" + e.getMessage());
            return PrintResult.unknowError;
        }

        //返回打印结果
        PrintResult result = iPrintLabelCallback.getPrintResult();
        return result;
    }

    /**
     * @param labelSource Bitmap数组，或Label数组
     * @param callback
     * @Description: 预览打印
     */
    public void previewPrint(final Object labelSource, final IPrintLabelCallback callback) {
        // The list is built on the calling thread only so the preview can be shown. The print
        // action passes the original source to asyncPrint, which builds the list again.
        final List<Object> labelList = createLabelList(labelSource);

        Handler handler = new Handler(Looper.getMainLooper());
        // Dialogs must run on the main thread, so the preview is posted to the main looper even
        // when called from a worker thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (context != null && UIUtils.isContextExisted(context) && labelList != null) {
                    PreviewDialog.getInstance(context).preview(labelList, new IPrintPreviewCallback() {
                        @Override
                        public void OnPrintAction(int copies) {
                            // Copies chosen in the preview replace the default of one.
                            asyncPrint(copies, labelSource, callback);
                        }

                        @Override
                        public void OnCancelAction() {
                            if (callback != null) {
                                callback.OnPrintErrorEvent(PrintResult.printCancel);
                            }
                        }
                    });

                } else {
                    ToastUtils.show("预览异常-context或者labelList为null");
                    if (callback != null) {
                        callback.OnPrintErrorEvent(PrintResult.previewError);
                    }
                }
            }
        });
    }

    /**
     * @param labelSource Bitmap数组，或Label数组
     * @param callback
     * @Description: 异步回调方式打印
     */
    public void asyncPrint(Object labelSource, IPrintLabelCallback callback) {
        // Public entry that always prints a single copy; the copy count is applied only by the
        // serial, Bluetooth and Wi‑Fi routes.
        asyncPrint(1, labelSource, callback);
    }

    /**
     * @param copies      打印张数
     * @param labelSource 打印List，包括Bitmap数组，或Label数组
     * @param callback    回调函数，IPrintLabelCallback或SyncPrintLabelCallbackClass
     * @Description: 异步回调或阻塞方式打印
     */
    private void asyncPrint(int copies, Object labelSource, IPrintLabelCallback callback) {
        //判断打印机是否被占用
        if (operateApi.isPrinting() || operateApi.isSerialWorking()) {
            ToastUtils.show("打印机被占用（或正在打印）");
            if (callback != null) {
                callback.OnPrintErrorEvent(PrintResult.printingError);
            }
            return;
        }

        //创建List
        List<Object> labelList = createLabelList(labelSource);
        if (labelList == null) {
            ToastUtils.show("创建标签异常-labelList为null");
            if (callback != null) {
                callback.OnPrintErrorEvent(PrintResult.createLabelError);
            }
            return;
        }

        //判断连接类型
        ConnectType connectType = autoConnectType();
        // autoConnectType returns only wifi or bluetooth. When it says bluetooth, the bound
        // device's own type decides the route, which may also be w10, h50_old or serialport.
        // Example: no Wi‑Fi address and a bound W10 goes to w10Print.
        if (connectType != ConnectType.wifi) {
            connectType = WwBoundDeviceUtils.getWwBoundDevice().getConnectType();
        }
        if (connectType == ConnectType.unknow) {
            ToastUtils.show("连接设备异常-未知设备，请先在系统设置连接打印机");
            if (callback != null) {
                callback.OnPrintErrorEvent(PrintResult.connectDeviceError);
            }
            return;
        }

        // The W10 and H50 routes ignore copies and always print once.
        if (connectType == ConnectType.w10) {
            w10Print(labelList, callback);
        } else if (connectType == ConnectType.h50_old) {
            h50OldPrint(labelList, callback);
        } else if (connectType == ConnectType.serialport) {
            serialportPrint(copies, labelList, callback);
        } else if (connectType == ConnectType.bluetooth) {
            bluetoothSppPrint(copies, labelList, callback);
        } else if (connectType == ConnectType.wifi) {
            wifiPrint(copies, labelList, callback);
        }

    }

    /**
     * @param labelSource Bitmap数组，或Label数组
     * @return List<Object>
     * @Description: 创建标签
     */
    private List<Object> createLabelList(Object labelSource) {
        //Label或着Bitmap转换为List数组
        List<Object> labelList = new ArrayList<>();

        // Only an ArrayList is read. Any other type, including arrays or other List classes,
        // leaves the list empty and ends in the null return below.
        if (labelSource == null) {
            ToastUtils.show("初始调用===============>null");
            return null;
        } else if (labelSource instanceof ArrayList) {
            ArrayList list = (ArrayList) labelSource;
            for (Object item : list) {
                if (item instanceof Label) {
                    Label label = (Label) item;
                    // Labels with a width or height of 0 or less are skipped one by one with a
                    // toast, while the rest are kept. Example: [Label 40x30, Label 0x30, Bitmap]
                    // gives two items.
                    if (label.getLabelWidth() > 0 && label.getLabelHeight() > 0) {
                        labelList.add(label);
                    } else {
                        ToastUtils.show("有标签宽度或者高度<=0");
                    }
                } else if (item instanceof Bitmap) {
                    if (item != null) {
                        labelList.add(item);
                    } else {
                        ToastUtils.show("有空图片");
                    }
                } else {
                    ToastUtils.show("打印模块支持bitmap和Label数组");
                }
            }
        }

        // Null, not an empty list, is the signal callers test for to report createLabelError or
        // previewError.
        if (labelList.size() < 1) {
            ToastUtils.show("初始调用===============> 数量 0");
            return null;
        }

        return labelList;
    }

    /**
     * @param labelList
     * @param callback
     * @Description: W10打印
     */
    private void w10Print(List<Object> labelList, IPrintLabelCallback callback) {
        // Renders every item at the Dots8 density, whatever printer is attached.
        List<Bitmap> bitList = BitmapUtils.createLabelBitmap(labelList, DPIDots.Dots8.getValue(), false, false);
        if (bitList == null || bitList.size() < 1) {
            ToastUtils.show("W10创建标签异常");
            if (callback != null) {
                callback.OnPrintErrorEvent(PrintResult.createLabelError);
            }
            return;
        }
        int successCount = w10.LabelPrint(bitList, 1);

        if (callback != null) {
            // Only a return value of exactly 3 is reported as success; any other value is a print
            // error. With a null callback the outcome is only seen through the toast.
            if (successCount == 3) {
                callback.OnPrintSuccessEvent();
            } else {
                ToastUtils.show("W10打印异常");
                callback.OnPrintErrorEvent(PrintResult.printError);
            }
        }
    }

    /**
     * @param labelList
     * @param callback
     * @Description: H50黑白打印
     */
    private void h50OldPrint(List<Object> labelList, IPrintLabelCallback callback) {
        List<Bitmap> bitList = BitmapUtils.createLabelBitmap(labelList, DPIDots.Dots8.getValue(), false, false);
        if (bitList == null || bitList.size() < 1) {
            ToastUtils.show("H50创建标签异常");
            if (callback != null) {
                callback.OnPrintErrorEvent(PrintResult.createLabelError);
            }
            return;
        }

        // The width and height passed on come from the last bitmap, so every page in the list is
        // assumed to share one size.
        int width = 0;
        int height = 0;
        ArrayList<HashMap<String, Object>> DataList = new ArrayList<>();
        for (Bitmap bitmap : bitList) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            DataList.add(PrinterH50.GetPrintHashMap(bitmap));
        }
        // Uses the gap value held by the operate API and one copy. As with W10, only a return of 3
        // counts as success.
        int successCount = h50.PrintContent_H50(DataList, 1, context, width, height, operateApi.getDdfGap());
        if (callback != null) {
            if (successCount == 3) {
                callback.OnPrintSuccessEvent();
            } else {
                ToastUtils.show("H50打印异常");
                callback.OnPrintErrorEvent(PrintResult.printError);
            }
        }
    }

    /**
     * @param copies
     * @param labelList
     * @param callback
     * @Description: 串口打印
     */
    private void serialportPrint(int copies, List<Object> labelList, IPrintLabelCallback callback) {
        // Serial needs no device object, so null is passed.
        commonPrint(copies, labelList, ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport, null, callback);
    }

    /**
     * @param copies
     * @param labelList
     * @param callback
     * @Description: 蓝牙打印
     */
    private void bluetoothSppPrint(final int copies, final List<Object> labelList, final IPrintLabelCallback callback) {
        // A bound device is required unless the picker dialog is on, in which case commonPrint
        // lets the user choose one.
        if (WwBoundDeviceUtils.getWwBoundDevice().getDevice() == null && !ifShowBluetoothList) {
            ToastUtils.show("连接蓝牙操作异常-未获取配对打印机");
            if (callback != null) {
                callback.OnPrintErrorEvent(PrintResult.connectError);
            }
            return;
        }

        commonPrint(copies, labelList, ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth,
                WwBoundDeviceUtils.getWwBoundDevice().getDevice(), callback);
    }

    /**
     * @param copies
     * @param labelList
     * @param callback
     * @Description: WIFI打印
     */
    private void wifiPrint(int copies, List<Object> labelList, IPrintLabelCallback callback) {
        // The stored Wi‑Fi address can only be read with a context, so a null context fails before
        // any connect attempt.
        if (context == null) {
            ToastUtils.show("连接WIFI操作异常-context为null");
            if (callback != null) {
                callback.OnPrintErrorEvent(PrintResult.connectError);
            }
            return;
        }

        commonPrint(copies, labelList, ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi,
                WwBoundDeviceUtils.getWwWifiDevice(context).getDevice(), callback);
    }

    /**
     * @param copies
     * @param labelList
     * @param type
     * @param device
     * @param callback
     * @Description: 公共打印
     */
    private void commonPrint(final int copies, final List<Object> labelList,
                             final ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType type,
                             final Object device,
                             final IPrintLabelCallback callback) {

        //设置标签数量，设置打印份数
        operateApi.setPrintListCount(labelList.size());
        operateApi.setPrintCounts(copies);

        operateApi.setHiddenPrintButton(true);

        //设置打印回调和标签参数回调
        final OperatePrinterThreadClass operatePrinterThreadCallback =
                new OperatePrinterThreadClass(callback, iPrintPieceLabelCallback);
        // The operation and label-parameter callbacks are replaced on every job. A later job
        // therefore redirects events of one still running.
        operateApi.setIPrinterOperationInterface(operatePrinterThreadCallback);
        final SetLabelParamThreadClass setLabelParamThreadCallback =
                new SetLabelParamThreadClass(operateApi, labelList, callback);
        operateApi.setIPrinterSetLabelParamInterface(setLabelParamThreadCallback);

        //判断连接状态
        if (!operateApi.isConnected()) {
            // While disconnected nothing is printed here. The list, context and callback go to
            // SyncPrinterConnectionClass as the connection listener, and the connection is opened
            // with the 5000 ms timeout. With the picker on, this happens only after the user picks
            // a device.
            if (ifShowBluetoothList) {
                BluetoothDeviceDialog.getInstance(operateApi, context).show(new IBluetoothDeviceSelectedCallback() {
                    @Override
                    public void OnSelected(BluetoothDevice device) {

                        operateApi.setIPrinterConnectionInterface(new SyncPrinterConnectionClass(operateApi, labelList, context, callback));

                        operateApi.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, device, CONNECT_DEVICE_TIMEOUT * 1000);
                    }

                    // Cancelling the picker sends no event to the print callback.
                    @Override
                    public void OnCancel() {

                    }
                });

            } else {
                //自动连接
                operateApi.setIPrinterConnectionInterface(new SyncPrinterConnectionClass(operateApi, labelList, context, callback));
                operateApi.doOpenConnection(type, device, CONNECT_DEVICE_TIMEOUT * 1000);
            }

        } else {
            //对P系列进行检测标签，暂时不支持Bitmap打印检测
            if (labelList.size() > 0 && labelList.get(0) instanceof Label) {
                Label label = (Label) labelList.get(0);
                String printerName = operateApi.getPrinterName();
                if (printerName == null) {
                    printerName = "";
                } else {
                    printerName = printerName.toLowerCase();
                }

                if (ifCheckLabelType && (printerName.startsWith("p30") || printerName.startsWith("p31") || printerName.startsWith("p20"))) {
                    List<ixvodorPrinterOperateAPI.OperateCheckStatus> checkTypeList = new ArrayList<>();
                    checkTypeList.add(ixvodorPrinterOperateAPI.OperateCheckStatus.labelTypeNumber);

                    Map<ixvodorPrinterOperateAPI.OperateCheckStatus, Object> ret = operateApi.doOperateCheckPrinter(checkTypeList);
                    Object state = ret.get(ixvodorPrinterOperateAPI.OperateCheckStatus.labelTypeNumber);
                    // The printer's reported label type must be a String equal to the first
                    // label's detectionTypeKey. A missing or non-String value also counts as a
                    // mismatch.
                    if (state == null || !(state instanceof String) || !((String) state).equals(label.detectionTypeKey)) {
                        System.out.println(state);
                        // The blocking caller gets labelTypeError at once, with no dialog. An
                        // async caller with a context is asked on the main thread whether to
                        // continue, and "继续" starts printing anyway.
                        if (callback instanceof SyncPrintLabelCallbackClass) {
                            //同步打印
                            if (callback != null) {
                                callback.OnPrintErrorEvent(PrintResult.labelTypeError);
                            }
                        } else {
                            if (context != null) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialogUtils.showAlertDialog(context, "提示", "标签不匹配，是否继续打印？", "继续", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (ifShowPrintingAlert) {
                                                    //必须得到其context实例
                                                    operateApi.doOperatePrinter(context);
                                                } else {
                                                    operateApi.doOperatePrinter(null);
                                                }
                                            }
                                        }, "取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (callback != null) {
                                                    callback.OnPrintErrorEvent(PrintResult.labelTypeError);
                                                }
                                            }
                                        });
                                    }
                                });
                            } else {
                                if (callback != null) {
                                    callback.OnPrintErrorEvent(PrintResult.labelTypeError);
                                }
                            }
                        }
                        // Every mismatch case ends here; printing goes on only through the
                        // dialog's continue button.
                        return;
                    }
                }
            }

            //已经连接
            if (ifShowPrintingAlert) {
                //必须得到其context实例
                operateApi.doOperatePrinter(context);
            } else {
                // Passing null prints without the loading window that the context would allow.
                operateApi.doOperatePrinter(null);
            }
        }
    }

    /**
     * @return String
     * @Description: 获取SDK版本号
     */
    public String getVersion() {
        // Fixed string compiled into the class; it does not come from the printer.
        return version;
    }
}
