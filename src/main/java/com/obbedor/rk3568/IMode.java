/*
 * Base class for printer helpers that owns the USB connection and the callbacks. connectDevice
 * closes any previous pipe, then either opens a UsbPipe on the remembered device and passes it to
 * the subclass through Pipe, or scans when no device is known. A scan that finds a connected
 * device stores it and calls connectDevice again. Subclasses implement Pipe and print, and report
 * results with showResult, which hops to the main thread through the shared handler.
 */
package com.obbedor.rk3568;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Transmission.UsbPipe;
import com.fendario.print.Utils.UsbUtils;
import com.example.base.util.Global;

public abstract class IMode {

    protected UsbDevice usbDevice;
    protected UsbUtils usbUtils;
    protected Pipe pipe;
    protected ConnectListener connectListener;
    /**
     * Bound to the main looper so worker threads started by print can post toasts safely.
     */
    Handler handler = new Handler(Looper.getMainLooper());


    // usb流类型参数直接传给打印类，在打印类间建立数据流通道
    public abstract void Pipe(Pipe pipe);

     public abstract String getDevInfo();

    // 扫描连接设备
    public void scanDevice(Context context) {
        usbUtils = UsbUtils.getInstance(Global.getAppContext());
        if(usbUtils!=null){
            // The callback gets the device and whether it is already usable; the three branches
            // cover connected, present but not permitted, and nothing found.
            usbUtils.getConnectUsbDevice((device,connected)->{
                //显示连接的设备
                if (connected) {
                    usbDevice = device;
                    // A null listener is passed, so connectDevice keeps the stored listener and
                    // does not call it; the success callback comes from the lines below instead.
                    connectDevice(context, null);
                    if(context!=null){
                        connectListener.onSuccess();
                    }
                } else if (device != null) {
                    // A device without access gets a permission request through a broadcast
                    // PendingIntent; neither listener callback fires in this branch.
                    UsbManager usbManager = (UsbManager) Global.getAppContext().getSystemService(Context.USB_SERVICE);
                    PendingIntent mPermissionIntent =  PendingIntent.getBroadcast(context, 0,
                            new Intent("com.slwl.usbPrint"), 0);
                    // 申请用户授权USB_DEVICE访问
                    usbManager.requestPermission(device, mPermissionIntent);
                } else {
                    show("没有扫描到Usb设备");
                    if(context!=null){
                        connectListener.onFail();
                    }
                }
            });
        }else {
            // Without UsbUtils, the listener still gets onSuccess even though no pipe was opened,
            // so isConnected stays false.
            if(context!=null){
                connectListener.onSuccess();
            }
        }
    }


    // 建立连接
    public void connectDevice(Context context, ConnectListener connectListener) {
        // A null argument keeps the listener stored earlier, which the scan callbacks rely on.
        if (connectListener != null) {
            this.connectListener = connectListener;
        }

        // Closing first keeps at most one pipe open per helper.
        if (pipe != null) {
            pipe.close();
            pipe = null;
        }
        if (usbDevice != null) {
            // If opening fails, the message is shown as a toast and no listener callback fires.
            try {
                pipe = new UsbPipe(Global.getAppContext(),usbDevice);
                Pipe(pipe);
                if (connectListener != null) {
                    connectListener.onSuccess();
                }
            } catch (Exception e) {
                show(e.getMessage());
                e.printStackTrace();
            }
        } else {
            // No remembered device: the scan calls back into this method once it finds a connected
            // one.
            scanDevice(context);
        }
    }

    //打印抽象方法
    public abstract void print(final int printCount, final Bitmap printBitmap);
    //断开连接
    public void disconnect() {
        // usbDevice is kept, so the next connectDevice reopens the same device without scanning.
        if (pipe != null) {
            pipe.close();
            pipe = null;
        }
    }

    //连接状态
    public boolean isConnected(){
        return pipe!= null && pipe.isConnected();
    }

    //设备Id
    public String getDeviceId(){
        if(usbDevice!=null){
            return  "deviceId:"+usbDevice.getDeviceId()+"-productId:"+usbDevice.getProductId()+"-vendorId:"+usbDevice.getVendorId();
        }
        return "";
    }
    public String getDeviceName(){

        return  "TL246Pro";
    }

    public static void show(final String message){
        Toast.makeText(Global.getAppContext(),message, Toast.LENGTH_SHORT).show();
    }

    public  interface  ConnectListener{
        void onSuccess();
        void onFail();

    }
    /**
     * result is the number of failed copies: 0 shows the success toast and any other value shows
     * the failure toast. Posting through handler lets the print worker threads call this method.
     */
    protected  void showResult(int result) {
        try {
            handler.post(()->{
                if(result==0){
                    show("打印成功");
                }else {
                    show("打印失败");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
