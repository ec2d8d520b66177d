/*
 * Holds the process-wide choice of printer command set as a string and maps it to one of the
 * singleton helpers. setMode switches only on a non-empty, changed value and disconnects the old
 * helper before selecting the new one. getiMode builds the helper lazily on first use, starting
 * from the default mode. Every helper is itself a singleton, so switching back reuses the earlier
 * object.
 */
package com.obbedor.rk3568;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.example.base.util.Global;

public class FendarioManager {
    private String mode = "TSPL";



    public String getMode() {
        return mode;
    }

    public FendarioManager setMode(String mode) {
        // An empty or unchanged mode is ignored, so repeating the current mode neither reconnects
        // nor shows the toast.
        if (!TextUtils.isEmpty(mode) && !TextUtils.equals(this.mode,mode)) {
            this.mode = mode;
            newPrintUtil();
        }
        return this;
    }

    //==========================单例==============================//
    private FendarioManager() {
    }

    private static FendarioManager instance;

    private IMode iMode;
    private void newPrintUtil() {
        // Only the old helper's pipe is closed; its command object still refers to that pipe.
        if(iMode!=null){
            iMode.disconnect();
        }

        if(TextUtils.isEmpty(mode)){
            mode = "TSPL";
        }
        // Toast.makeText needs a thread with a Looper, so mode changes are expected on the main
        // thread.
        Toast.makeText(Global.getAppContext(),"仿真模式: "+mode,Toast.LENGTH_SHORT).show();
        // Matching is exact and case-sensitive. Any other string leaves iMode unchanged, which on
        // the first call means getiMode returns null.
        switch (mode){
            case "ZPL":
                iMode = ZPLUtil.getInstance();
                break;
            case "TSPL":
                iMode = TSPLUtil.getInstance();
                break;
            case "EPL":
                iMode = EPLUtil.getInstance();
                break;
            case "ESCP":
                iMode = ESCPUtil.getInstance();
                break;
            case "CPCL":
                iMode = CPCLUtil.getInstance();
                break;
        }
    }

    public IMode getiMode() {
        if(iMode == null){
            newPrintUtil();
        }
        return iMode;
    }

    public static synchronized FendarioManager getInstance() {
        if (instance == null) {
            instance = new FendarioManager();
        }
        return instance;
    }


}
