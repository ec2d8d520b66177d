/*
 * Binds to an external printer service by action and package, keeps its interface and printer name
 * once connected, and reports progress through a caller-supplied callback. doBindService stores
 * the callback, signals the start, and only requests the bind; the real outcome arrives later in
 * the ServiceConnection. That connection sets the connected flag, registers a client that shows
 * the service's error messages, and reports success or failure. unBindService and
 * isSerialPortWorking depend on that flag and the stored interface, so they do nothing useful
 * before onServiceConnected has succeeded.
 */
package com.ixvodor.wewinprinter_connect.serial;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixvodor.wewinprinter2015_interface.IPrinterClient;
import com.ixvodor.wewinprinter2015_interface.IPrinterService;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterCommonUtil;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterMessageBox;

/**
 * H50主板串口连接类
 */
public class SerialPortConnect {
    /**
     * Stays null until onServiceConnected runs and is cleared again by onServiceDisconnected.
     */
    private IPrinterService iService = null;//打印服务接口对象
    private boolean isServiceConnected = false;//打印服务接通标识
    private String printerName = "";//打印机名称
    private ISerialPortConnectionInterface iSerialPortConnectionInterface;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        //实现服务接口对象
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                iService = IPrinterService.Stub.asInterface(service);
                if (iService != null) {
                    try {
                        //获取打印机名称，取不到时使用默认名称
                        printerName = iService.getPrinterName();
                        // The fallback name is used when the service returns null, blank text or
                        // throws, and a failure here does not abort the connection.
                        if (printerName == null || printerName.trim().isEmpty())
                            printerName = "H50_SerialPort";
                    } catch (Exception e) {
                        printerName = "H50_SerialPort";
                    }
                    // Set before registering the client, so unBindService can still unbind if a
                    // later step throws.
                    isServiceConnected = true;
                    iService.register(new SerialPortConnect.myClient(getContext()));
                    System.out.println("连接串口成功！");
                    if (iSerialPortConnectionInterface != null)
                        iSerialPortConnectionInterface.OnSerialPortConnectOver(true);
                    // Returning skips the failure report below, which is reached only for a null
                    // interface or a RemoteException.
                    return;
                } else {
                    System.out.println("连接串口失败，未获取到串口服务！");
                }
            } catch (RemoteException ex) {
                System.out.println("连接串口失败，原因：" + ex.getMessage());
            }
            if (iSerialPortConnectionInterface != null)
                iSerialPortConnectionInterface.OnSerialPortConnectOver(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            iService = null;
            isServiceConnected = false;//设置服务已断开标识
            System.out.println("断开串口连接！");
            // A later loss of the service uses the same callback with false, so callers see it the
            // same way as a failed connection.
            if (iSerialPortConnectionInterface != null)
                iSerialPortConnectionInterface.OnSerialPortConnectOver(false);
        }
    };

    private Context mContext = null;
    private Context getContext() {
        return mContext;
    }
    public void setContext(Context context) {
        // A null argument is ignored and keeps any earlier context.
        if (context == null) return;
        mContext = ixvodorPrinterCommonUtil.getApplicationContext(context);
    }
    public SerialPortConnect(Context context) {
        setContext(context);
    }

    public IPrinterService getService() {
        return this.iService;
    }
    public String getPrinterName() {
        return this.printerName;
    }

    //接通串口打印服务
    public void doBindService(ISerialPortConnectionInterface iSerialPortConnectionInterface) {
        this.iSerialPortConnectionInterface = iSerialPortConnectionInterface;
        if (iSerialPortConnectionInterface != null) iSerialPortConnectionInterface.OnSerialPortConnectStart();
        try {
            //根据包名与服务名接通服务
            if (getContext() != null) {
                // The action passed here is replaced by setAction, and the explicit package makes
                // the intent target only that service package.
                Intent service = new Intent("android.intent.action.SEND_MULTIPLE");
                service.setAction("com.ixvodor.wewinprinter.service.ixvodorPrinterService");
                service.setPackage("com.ixvodor.wewinprinter.service");
                // True only means the bind request was accepted; success or failure is reported
                // later by serviceConnection.
                if (getContext().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    System.out.println("获取串口服务成功！");
                    return;
                } else {
                    System.out.println("获取串口服务失败！");
                }
            } else {
                System.out.println("获取串口服务失败，原因：Context为null！");
            }
        } catch (Exception ex) {
            System.out.println("获取串口服务失败，原因：" + ex.getMessage());
        }
        // Reached when the bind is refused, the context is null or binding throws.
        if (iSerialPortConnectionInterface != null)
            iSerialPortConnectionInterface.OnSerialPortConnectOver(false);
    }

    //断开串口打印服务
    public void unBindService() {
        if (getContext() == null) {
            System.out.println("断开串口打印服务失败，Context为null！");
            return;
        }
        try {
            // Skipped when the service never connected or has since disconnected, since
            // isServiceConnected is then false.
            if (isServiceConnected) {
                //解除接通串口打印服务
                getContext().unbindService(serviceConnection);
            }
        } catch (Exception ex) {
            System.out.println("断开打印服务异常，原因：" + ex.getMessage());
        }
    }

    //判断当前硬件连接是否正常
    public boolean isSerialPortWorking() {
        try {
            //查询当前工作状态
            if (iService != null && isServiceConnected && iService.queryWorkingDev() != -1) return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    //串口连接回调
    public interface ISerialPortConnectionInterface {
        //开始连接串口
        void OnSerialPortConnectStart();
        //串口连接结束，bflag为是否连接成功
        void OnSerialPortConnectOver(boolean bflag);
    }

    class myClient extends IPrinterClient.Stub {
        private Context context;//上下文对象
        /**
         * Receives the context held when the service connected, which may be null; messages are
         * then never shown.
         */
        private myClient(Context context) {
            this.context = context;
        }
        @Override
        public void callIxvodorPrinterClient(String errMsg) throws RemoteException {
            //异常信息提示
            if (context != null && errMsg.length() > 0) {
                // Only non-empty messages are shown, as a long toast.
                ixvodorPrinterMessageBox.ToastMessage(errMsg, context, ixvodorPrinterMessageBox.timeType.longTime);
            }
        }
    }
}
