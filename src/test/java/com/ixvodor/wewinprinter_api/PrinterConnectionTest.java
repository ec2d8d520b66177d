package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.printer.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectionTest {
    private final IxvodorKit kit = new IxvodorKit();

    @After
    public void tearDown() throws Exception {
        kit.reset();
    }

    @Test
    public void wifiConnectionStaysUpUntilThePrinterGoesAway() throws Exception {
        StandInPrinter printer = kit.connectWifi("P51-TEST");
        assertTrue(kit.connected.get(0) instanceof WifiInfo);
        IxvodorKit.waitFor("two heartbeats", () -> printer.frames().size() >= 3);
        assertTrue(kit.api.isConnected());
        assertEquals("P51-TEST", kit.api.getPrinterName());

        printer.close();
        kit.waitForEvent("connected:false");
        assertEquals("reason:others", kit.events.get(0));
        assertTrue(!kit.api.isConnected());
    }
}
