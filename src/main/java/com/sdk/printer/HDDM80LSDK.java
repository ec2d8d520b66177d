/*
 * Declares native entry points of a USB printer library that is loaded once when this class is
 * first initialised.
 */
package com.sdk.printer;

public class HDDM80LSDK {


    public static final String banner = "devname(devname@mail.example)微信：devwechatQQ: 10000000";
    static {
        // If loading fails, class initialisation throws, so no native method can be called.
        System.loadLibrary("HDDM80LSDK");
    }
    //USB打印机初始化
    public static native int PrinterInit();
    // 自动检测可用的打印口
    public static native int[] CheckValidPrinter(int Value);
    //检测USB打印口是否可用
    public static native boolean CheckPrinter(String Value);
}
