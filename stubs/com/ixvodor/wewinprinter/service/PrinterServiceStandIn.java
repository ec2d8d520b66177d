/*
 * Stand-in for the terminal's printer-service app (package com.ixvodor.wewinprinter.service, action
 * com.ixvodor.wewinprinter.service.ixvodorPrinterService), which the SDK binds to for the serial
 * printer of a terminal. It is a plain Service whose binder is an IPrinterService over a
 * StandInPrinter: each frame goes to the printer and its answer comes back. While another link
 * holds the printer, queryWorkingDev() names that device (0) as working the port; -1 when none does.
 */
package com.ixvodor.wewinprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvodor.wewinprinter2015_interface.IPrinterClient;
import com.ixvodor.wewinprinter2015_interface.IPrinterService;

import standin.printer.StandInPrinter;

public class PrinterServiceStandIn extends Service {

    /** The model of the terminal's printer ("H51…" new protocol, "H50…" old protocol). */
    private static final String MODEL = "H51-SERIAL";

    private StandInPrinter printer;
    private IPrinterClient client;
    private int batteryLevel = -1;
    private int charging;

    public StandInPrinter getPrinter() {
        return printer;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        printer = new StandInPrinter(MODEL);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IPrinterService.Stub() {
            @Override
            public byte[] callIxvodorPrinterService(byte[] frame) {
                return printer.isClosed() ? null : printer.answer(frame);
            }

            @Override
            public void setBatteryLevel(int percent, int isCharging) {
                batteryLevel = percent;
                charging = isCharging;
            }

            @Override
            public String getPrinterName() {
                return MODEL;
            }

            @Override
            public void register(IPrinterClient printerClient) {
                client = printerClient;
            }

            @Override
            public int queryWorkingDev() {
                return printer.connections() > 0 ? 0 : -1;
            }
        };
    }
}
