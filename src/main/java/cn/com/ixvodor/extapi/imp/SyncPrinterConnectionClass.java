/*
 * Receives connection events from the printer operate API for one print job and either starts
 * printing or reports an error through the print callback. On a successful connection it may first
 * compare the printer's loaded label type with the first label in the list. Connection failure and
 * disconnect both report connectError. A progress dialog with a three-second timer is shown from
 * construction until the connection result arrives, but only when a live context is given and the
 * callback is not a SyncPrintLabelCallbackClass. Callbacks of that type print directly on the
 * calling thread and get errors instead of dialogs. For other callbacks, printing and the mismatch
 * prompt are posted to the main looper.
 */
package cn.com.ixvodor.extapi.imp;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;

import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.ui.AlertDialogUtils;
import cn.com.ixvodor.extapi.ui.AsyncProgressDialog;
import cn.com.ixvodor.extapi.ui.UIUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * 同步Api中连接打印机时内部回调方法的实现类
 */
public final class SyncPrinterConnectionClass implements ixvodorPrinterOperateAPI.IPrinterConnectionInterface {
    private ixvodorPrinterOperateAPI operateApi;
    private Context context;
    private List<Object> printLabelList;
    private IPrintLabelCallback iPrintLabelCallback;
    /**
     * Stays null unless the constructor's dialog condition held, so every listener re-checks that
     * condition before touching it.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in the same block as progressDialog, so it is non-null whenever the dialog is, which
     * makes the cancel calls below safe to reach.
     */
    private CountDownTimer countTimer;

    public SyncPrinterConnectionClass(ixvodorPrinterOperateAPI operateApi, List<Object> printLabelList, Context context,
                                      IPrintLabelCallback iPrintLabelCallback) {
        this.operateApi = operateApi;
        this.context = context;
        this.iPrintLabelCallback = iPrintLabelCallback;
        this.printLabelList = printLabelList;
        // Sync callbacks get no UI at all, and a dialog needs a context that still exists.
        if (context != null && UIUtils.isContextExisted(context) && !(iPrintLabelCallback instanceof SyncPrintLabelCallbackClass)) {
            progressDialog = AsyncProgressDialog.initProcessDialog(context, "连接打印机...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Runs for 3000 ms total with empty one-second ticks; only the finish matters.
            countTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // The dialog starts non-cancelable, so this stops the user being stuck when no
                    // connection result arrives within three seconds.
                    progressDialog.setCancelable(true);
                    ToastUtils.show("进度框弹出超时，可手动取消");
                }
            }.start();
        }
    }

    @Override
    public void OnPrinterConnectionChangeListener(boolean ifSuccess, final Object object) {
        // Mirrors the constructor's condition, so the dialog and timer are only touched when they
        // were created.
        if (progressDialog != null && UIUtils.isContextExisted(context) && context != null && (!(iPrintLabelCallback instanceof SyncPrintLabelCallbackClass))) {
            progressDialog.dismiss();
            countTimer.cancel();
        }
        if (ifSuccess) {
            // When the serial port is busy, the connection is closed and printingError is
            // reported, so nothing is printed.
            if (operateApi.isSerialWorking()) {
                operateApi.doCloseConnection();
                if (iPrintLabelCallback != null) {
                    iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.printingError);
                }
                return;
            }
            if (object != null) {
                if (object instanceof WifiInfo) {
                    WifiInfo wifi = (WifiInfo) object;
                    ToastUtils.show("WIFI连接(" + wifi.getSSID() + ")成功");
                } else if (object instanceof BluetoothDevice) {
                    BluetoothDevice btDevice = (BluetoothDevice) object;
                    ToastUtils.show("蓝牙连接(" + btDevice.getName() + ")成功");
                }
            }
            // Only the first element is checked; an empty list or a non-Label first element skips
            // the label-type check.
            if (printLabelList.size() > 0 && printLabelList.get(0) instanceof Label) {
                Label label = (Label) printLabelList.get(0);
                String printerName = operateApi.getPrinterName();
                // A null name becomes an empty string, so none of the prefixes match and the check
                // is skipped; lowercasing lets "P30..." match "p30".
                printerName = printerName == null ? "" : printerName.toLowerCase();
                //如果打开验证标签开关就进行验证
                if (WwPrintUtils.ifCheckLabelType && (printerName.startsWith("p30") || printerName.startsWith("p31") || printerName.startsWith("p20"))) {
                    List<ixvodorPrinterOperateAPI.OperateCheckStatus> operateCodeList = new ArrayList<>();
                    operateCodeList.add(ixvodorPrinterOperateAPI.OperateCheckStatus.labelTypeNumber);
                    Object queryResult = operateApi.doOperateCheckPrinter(operateCodeList).get(ixvodorPrinterOperateAPI.OperateCheckStatus.labelTypeNumber);
                    // A mismatch is a null result, a non-String result, or a String that differs
                    // from the label's detectionTypeKey.
                    if (queryResult==null||!(queryResult instanceof String) || !((String) queryResult).equals(label.detectionTypeKey)) {
                        System.out.println(queryResult);
                        // With a sync callback or no context there is no one to ask, so the
                        // mismatch is reported as labelTypeError.
                        if (iPrintLabelCallback instanceof SyncPrintLabelCallbackClass || context == null) {
                            if (iPrintLabelCallback != null) {
                                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.labelTypeError);
                            }
                        } else {
                            // Posting to the main looper makes the confirmation dialog run on the
                            // UI thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialogUtils.showAlertDialog(context, "提示", "标签不匹配，是否继续打印？", "继续",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Choosing to continue prints anyway; the context is
                                                    // passed only when ifShowPrintingAlert is set,
                                                    // otherwise null.
                                                    if (WwPrintUtils.ifShowPrintingAlert) {
                                                        operateApi.doOperatePrinter(context);
                                                    } else {
                                                        operateApi.doOperatePrinter(null);
                                                    }
                                                }
                                            }, "取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (iPrintLabelCallback != null) {
                                                        iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.labelTypeError);
                                                    }
                                                }
                                            });
                                }
                            });
                        }
                        // Skips the normal print path below, so after a mismatch printing happens
                        // only if the user taps continue.
                        return;
                    }
                }
            }
            // A sync callback prints on the current thread; other callbacks have printing posted
            // to the main thread.
            if (iPrintLabelCallback instanceof SyncPrintLabelCallbackClass) {
                if (WwPrintUtils.ifShowPrintingAlert) {
                    operateApi.doOperatePrinter(context);
                } else {
                    operateApi.doOperatePrinter(null);
                }
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (WwPrintUtils.ifShowPrintingAlert) {
                            operateApi.doOperatePrinter(context);
                        } else {
                            operateApi.doOperatePrinter(null);
                        }
                    }
                });
            }
        } else {
            // A failed connection never prints and reports connectError.
            if (iPrintLabelCallback != null) {
                iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.connectError);
            }
        }
    }

    @Override
    public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason reason) {
        // Every disconnect reports connectError, even one that happens after a successful
        // connection.
        if (iPrintLabelCallback != null) {
            iPrintLabelCallback.OnPrintErrorEvent(WwCommon.PrintResult.connectError);
        }
        ToastUtils.show("连接断开，原因:" + reason);
        // Also requires the dialog to be showing, so a dialog that is already dismissed is not
        // dismissed again.
        if (progressDialog != null && UIUtils.isContextExisted(context) && context != null && (!(iPrintLabelCallback instanceof SyncPrintLabelCallbackClass)) && progressDialog.isShowing()) {
            progressDialog.dismiss();
            countTimer.cancel();
        }
    }

    /**
     * The DPI bytes are ignored.
     */
    @Override
    public void OnPrinterGetDPIListener(byte[] bytes) {

    }
}
