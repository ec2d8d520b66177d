/*
 * Sends a bitmap to a label printer as ZPL commands. Pipe wraps the attached transport in a ZPL
 * object. print sends each copy on a worker thread as a label whose width and length come from the
 * bitmap, and counts the failures for showResult. Construction goes only through the synchronized
 * getInstance.
 */
package com.obbedor.rk3568;

import android.graphics.Bitmap;

import com.fendario.print.PrintCommands.ZPL;
import com.fendario.print.Transmission.Pipe;

public class ZPLUtil extends IMode {

    private  static  ZPLUtil instance;

    @Override
    public void Pipe(Pipe pipe) {
        smartPrint = new ZPL(pipe);
    }

    @Override
    public String getDevInfo() {
        if(smartPrint!=null){
            return  smartPrint.getDevInfo();
        }
        return "";
    }

    public static synchronized ZPLUtil getInstance() {
        if (instance == null) {
            instance = new ZPLUtil();
        }
        return instance;
    }

    private ZPLUtil() {
    }

    /**
     * Null means no pipe has been attached yet; print then shows a toast instead of starting a
     * thread.
     */
    ZPL smartPrint = null;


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
            boolean   isOk = false;
            // Decremented for each label whose end reports success; e.g. 2 copies where one fails
            // leave 1, which produces the failure toast.
            int result = printCount;
            for(int i = 0; i < printCount; i++) {
                smartPrint.setLabelStart();
                smartPrint.setLabelWidth(printBitmap.getWidth());
                // Width and length are both taken from the bitmap in pixels and sent on every
                // copy.
                smartPrint.setLabelLength(printBitmap.getHeight());
                smartPrint.printBitmap(0,0,printBitmap);
                isOk = smartPrint.setLabelEnd();
                if (isOk){
                    result--;
                }
            }
            showResult(result);
        }).start();
    }


}
