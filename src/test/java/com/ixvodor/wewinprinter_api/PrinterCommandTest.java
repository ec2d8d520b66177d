/*
 * Drives the printer API against a Wi-Fi StandInPrinter set up by IxvodorKit and checks what the
 * printer receives and what the API reports. The first test reads status attributes on a
 * new-protocol model, sees a fault through the asynchronous status check and inspects the frame
 * sent for a date change. The second test checks the frames an old-protocol model gets for
 * darkness, feed, back-feed and the two cut modes. Each test opens its own connection with
 * connectWifi, and tearDown resets the kit after every test.
 */
package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.OperateCheckStatus;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI.OperatePrinterType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import standin.printer.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterCommandTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh kit.
     */
    private final IxvodorKit kit = new IxvodorKit();

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including one whose assertions failed, so reset always follows a
        // test.
        kit.reset();
    }

    @Test
    public void newProtocolStatusAttributesAndDate() throws Exception {
        StandInPrinter printer = kit.connectWifi("P51-T");
        // The order of this list fixes the order of the expected string, because inOrder walks
        // these keys instead of the HashMap, whose iteration order is undefined.
        List<OperateCheckStatus> asked = Arrays.asList(OperateCheckStatus.printerStatus, OperateCheckStatus.electricityPercent,
                OperateCheckStatus.isCharging, OperateCheckStatus.hasRfid, OperateCheckStatus.printerHorizontalDpi,
                OperateCheckStatus.printerVerticalDpi, OperateCheckStatus.printerType, OperateCheckStatus.labelTotalCount);
        HashMap<OperateCheckStatus, Object> status = kit.api.doOperateCheckPrinter(asked);
        assertEquals("{printerStatus=0, electricityPercent=100, isCharging=0, hasRfid=0, printerHorizontalDpi=0, "
                + "printerVerticalDpi=1, printerType=P51, labelTotalCount=}", inOrder(asked, status));
        // The printerVerticalDpi entry of 1 must come back from getPrinterVerticalDPI as DPI_203.
        assertEquals(ixvodorPrinterOperateAPI.PrinterDPI.DPI_203, kit.api.getPrinterVerticalDPI());

        // The callback form of the check reports through kit.events, so the test blocks on
        // "checked:11" until the new fault code is read back.
        printer.setFault(11);
        kit.api.doOperateCheckPrinter(asked, result -> kit.events.add("checked:" + result.get(OperateCheckStatus.printerStatus)));
        kit.waitForEvent("checked:11");

        Calendar date = Calendar.getInstance();
        // Calendar months are zero-based, so the named constant MARCH is used. Only fields down to
        // seconds are set, and the milliseconds from getInstance stay as they were.
        date.set(2026, Calendar.MARCH, 15, 9, 41, 7);
        kit.api.doOperatePrinterSetDate(date.getTime(), ixvodorPrinterOperateAPI.DateType.Hours_24, new ixvodorPrinterOperateAPI.IPrinterSetDateInterface() {
            public void OnPrinterSetDateSuccessEvent(int code) {
                kit.events.add("date:" + code);
            }

            public void OnPrinterSetDateFailedEvent() {
                kit.events.add("date failed");
            }
        });
        kit.waitForEvent("date:1");
        // The date frame is the last one the printer received, and only its first 12 bytes are
        // compared.
        byte[] frame = printer.frames().get(printer.frames().size() - 1);
        assertArrayEquals(new byte[]{0x66, 14, 0, 0x1C, 7, 3, 15, 26, 9, 41, 7, 0}, Arrays.copyOf(frame, 12));
    }

    @Test
    public void oldProtocolDarknessFeedAndCutCommands() throws Exception {
        StandInPrinter printer = kit.connectWifi("P50-T");
        // Frames sent while connecting are counted first so that the command frames can be sliced
        // out from this index.
        int sent = printer.frames().size();
        // doOperatePrinterCommand returns the frame it built, and its byte at index 2 matches the
        // command byte seen in the received frames below.
        assertEquals((byte) 0xA5, kit.api.doOperatePrinterCommand(OperatePrinterType.operateDarkness, 12)[2]);
        assertEquals((byte) 0xA2, kit.api.doOperatePrinterCommand(OperatePrinterType.operateIntoPaper, 40)[2]);
        assertEquals((byte) 0xA2, kit.api.doOperatePrinterCommand(OperatePrinterType.operateBackPaper, 8)[2]);
        kit.api.doOperatePrinterCommand(OperatePrinterType.operateAutoCuttingPaper, 0);
        kit.api.doOperatePrinterCommand(OperatePrinterType.operateTearPaper, 0);
        // The two cut commands return values that are not checked, so the test polls until exactly
        // five new frames have arrived.
        IxvodorKit.waitFor("the cut commands", () -> printer.frames().size() == sent + 5);
        List<byte[]> frames = printer.frames().subList(sent, sent + 5);
        assertArrayEquals(new byte[]{0x66, 5, (byte) 0xA5, 12}, Arrays.copyOf(frames.get(0), 4));
        assertArrayEquals(new byte[]{0x66, 7, (byte) 0xA2, 0, 1, 40}, Arrays.copyOf(frames.get(1), 6));
        // Feed and back-feed share command 0xA2 and differ only in the byte at index 3, which is 0
        // for feed and 1 for back-feed.
        assertArrayEquals(new byte[]{0x66, 7, (byte) 0xA2, 1, 1, 8}, Arrays.copyOf(frames.get(2), 6));
        assertArrayEquals(new byte[]{0x66, 6, (byte) 0xE5, 1, 2}, Arrays.copyOf(frames.get(3), 5));
        // Auto-cut and tear share 0xE5, and the byte at index 4 tells them apart: 2 for auto-cut,
        // 0 for tear.
        assertArrayEquals(new byte[]{0x66, 6, (byte) 0xE5, 1, 0}, Arrays.copyOf(frames.get(4), 5));
        // The firmware operation returns null from this entry point.
        assertEquals(null, kit.api.doOperatePrinterCommand(OperatePrinterType.operatePrinterFirmware, 0));
    }

    /**
     * Builds "{key=value, ...}" in key-list order. The first key opens with "{" because the
     * builder is still empty, and each later key gets ", ". A key missing from the map appends
     * "null".
     */
    private static String inOrder(List<OperateCheckStatus> keys, HashMap<OperateCheckStatus, Object> values) {
        StringBuilder text = new StringBuilder();
        for (OperateCheckStatus key : keys) text.append(text.length() == 0 ? "{" : ", ").append(key).append('=').append(values.get(key));
        return text.append('}').toString();
    }
}
