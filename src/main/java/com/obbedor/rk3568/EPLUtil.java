/*
 * Sends a bitmap to a label printer as EPL commands. Pipe wraps the attached transport in an EPL
 * command object. print then loops once per copy on a worker thread, opening a label, setting its
 * width, drawing the bitmap at the origin and closing it. The count of failed copies goes to
 * showResult.
 */
package com.obbedor.rk3568;

import android.graphics.Bitmap;

import com.fendario.print.PrintCommands.EPL;
import com.fendario.print.Transmission.Pipe;

public class EPLUtil extends IMode {

    private  static  EPLUtil instance;

    @Override
    public void Pipe(Pipe pipe) {
        // Overwrites the previous command object, so later prints use only this pipe.
        smartPrint = new EPL(pipe);
    }

    @Override
    public String getDevInfo() {
        if(smartPrint!=null){
            return  smartPrint.getDevInfo();
        }
        return "";
    }

    public static synchronized EPLUtil getInstance() {
        if (instance == null) {
            instance = new EPLUtil();
        }
        return instance;
    }

    EPL smartPrint;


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
            // Each successful label end subtracts one, so showResult gets zero only when every
            // copy succeeded; e.g. 2 copies with both ending false leave 2.
            int result = printCount;
            for(int i = 0; i < printCount; i++) {
                smartPrint.setLabelStart();
                // Only the width is set from the bitmap; label length is not set in this command
                // set.
                smartPrint.setLabelWidth(printBitmap.getWidth());
                smartPrint.printBitmap(printBitmap, 0, 0);
                isOk = smartPrint.setLabelEnd();
                if (isOk){
                    result--;
                }
            }
            showResult(result);
        }).start();
    }
}
