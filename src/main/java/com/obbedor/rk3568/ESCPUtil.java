/*
 * Prints a bitmap through ESC/P-style commands. Pipe wraps the attached transport in an ESCP
 * object, and print sends the image once per copy on a worker thread. This class has no label
 * start or end step; the success of each bitmap call alone decides whether that copy counts as
 * printed.
 */
package com.obbedor.rk3568;

import android.graphics.Bitmap;

import com.fendario.print.PrintCommands.ESCP;
import com.fendario.print.Transmission.Pipe;

public class ESCPUtil extends IMode {

    private  static  ESCPUtil instance;

    @Override
    public void Pipe(Pipe pipe) {
        smartPrint = new ESCP(pipe);
    }

    @Override
    public String getDevInfo() {
        if(smartPrint!=null){
            return  smartPrint.getDevInfo();
        }
        return "";
    }


    public static synchronized ESCPUtil getInstance() {
        if (instance == null) {
            instance = new ESCPUtil();
        }
        return instance;
    }

    ESCP smartPrint;


    @Override
    public void print(final int printCount, final Bitmap printBitmap) {
        if(smartPrint == null){
            show("请先连接打印机");
            return;
        }
        new Thread(() -> {
            if(smartPrint == null){
                return;
            }
            boolean isOk = false;
            // Starts at the copy count and drops per successful printBitmap, so a nonzero result
            // at the end is the number of failed copies.
            int result = printCount;
            for(int i = 0; i < printCount; i++) {
                isOk = smartPrint.printBitmap(printBitmap, 0, 0);
                if (isOk){
                    result--;
                }
            }
            showResult(result);
        }).start();
    }
}
