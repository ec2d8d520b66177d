/*
 * Sends a bitmap to a label printer as CPCL commands. A caller first attaches a transport with
 * Pipe, which wraps it in a CPCL command object. print then sends one label per copy on a worker
 * thread and reports the outcome through showResult. print refuses to run until Pipe has supplied
 * the command object, which is the only state the two methods share.
 */
package com.obbedor.rk3568;

import android.graphics.Bitmap;

import com.fendario.print.PrintCommands.CPCL;
import com.fendario.print.Transmission.Pipe;

public class CPCLUtil extends IMode {

    /**
     * Created lazily by getInstance; synchronized creation keeps every caller on one shared helper
     * and one command object.
     */
    private  static  CPCLUtil instance;

    @Override
    public void Pipe(Pipe pipe) {
        // Replaces any earlier command object, so prints after a reconnect go through the new
        // pipe.
        smartPrint = new CPCL(pipe);
    }

    @Override
    public String getDevInfo() {
        if(smartPrint!=null){
            return  smartPrint.getDevInfo();
        }
        return "";
    }

    public static synchronized CPCLUtil getInstance() {
        if (instance == null) {
            instance = new CPCLUtil();
        }
        return instance;
    }

    CPCL smartPrint = null;


    @Override
    public void print(final int printCount, final Bitmap printBitmap) {
        // Checked on the caller's thread so the toast can be shown directly; the worker rechecks
        // because the field could change before it runs.
        if(smartPrint == null){
            show("请先连接打印机");
            return;
        }
        new Thread(() -> {
            if(smartPrint == null){
                return;
            }
            boolean isOk = false;
            // Counts down failed copies: it starts at printCount and drops by one per label whose
            // end succeeds, e.g. 3 copies with one failure leave 1. A count of 0 skips the loop
            // and reports success.
            int result = printCount;
            for(int i = 0; i < printCount; i++) {
                smartPrint.setLabelStart(printBitmap.getHeight(), 1);
                smartPrint.setLabelWidth(printBitmap.getWidth());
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
