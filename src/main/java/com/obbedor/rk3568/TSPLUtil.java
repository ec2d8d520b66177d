/*
 * Sends a bitmap to a label printer as TSPL commands. Pipe wraps the attached transport in a TSPL
 * object. print repeats a fixed sequence once per copy on a worker thread: start the label, size
 * it to the bitmap, draw at the origin and end it. The private constructor makes getInstance the
 * only way to obtain the helper.
 */
package com.obbedor.rk3568;

import android.graphics.Bitmap;

import com.fendario.print.PrintCommands.TSPL;
import com.fendario.print.Transmission.Pipe;

public class TSPLUtil extends IMode {

    private  static  TSPLUtil instance;
    private TSPLUtil() {
    }

    /**
     * Stays null until Pipe is called; print checks it to detect an unconnected printer.
     */
    TSPL smartPrint = null;


    @Override
    public String getDevInfo() {
        if(smartPrint!=null){
            return  smartPrint.getDevInfo();
        }
        return "";
    }

    @Override
    public void Pipe(Pipe pipe) {
        smartPrint  = new TSPL(pipe);
    }

    public static synchronized TSPLUtil getInstance() {
        if (instance == null) {
            instance = new TSPLUtil();
        }
        return instance;
    }

    @Override
    public void print(int printCount, Bitmap printBitmap) {
        if (smartPrint == null) {
            show("请先连接打印机");
            return;
        }

        new Thread(() -> {
            if(smartPrint == null){
                return;
            }
            boolean isOk = false;
            // Counts down from printCount on each successful label end, so showResult gets the
            // number of failed copies; e.g. 4 copies with all ending true give 0.
            int result = printCount;
            for (int i = 0; i < printCount; i++) {
                smartPrint.setLabelStart();
                // The size is set per label from the bitmap, so different bitmaps in successive
                // calls each get a matching label size.
                smartPrint.setSize(printBitmap.getWidth(), printBitmap.getHeight());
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
