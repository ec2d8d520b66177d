/*
 * Plain JUnit tests with no Robolectric. One maps raw reply bytes through parsingResponseByteArray
 * to a response type, an SDK error code and a printing flag. The other checks how
 * ixvodorPrinterManager sorts model names by protocol and series. parse packs a result into a
 * "type:error" string, adding ":printing" when the flag is set.
 */
package com.ixvodor.wewinprinter_api.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParsingProtocolTest {

    private static String parse(byte[] reply) {
        // A parser built with a null argument is enough for parsing.
        ixvodorPrinterParsingProtocol.ResponseResult result = new ixvodorPrinterParsingProtocol(null).parsingResponseByteArray(reply);
        // A success reply with the printing flag set gives "success:0:printing".
        return result.responseType + ":" + result.reError + (result.isPrinting ? ":printing" : "");
    }

    /** A 40-byte status reply with byte 4 (printer state) and byte 35 (program state). */
    private static byte[] status(int state, int program) {
        // Every byte not set here stays 0, so each case differs only in bytes 4 and 35.
        byte[] reply = new byte[40];
        reply[0] = 0x66;
        reply[1] = 40;
        reply[3] = 0x10;
        reply[4] = (byte) state;
        reply[35] = (byte) program;
        return reply;
    }

    @Test
    public void statusRepliesMapToTheSdkCodes() {
        // Null and empty input both map to resnull. The two 6-byte replies differ in bytes 3 and 5
        // and give resnull and resend.
        assertEquals("resnull:0", parse(null));
        assertEquals("resnull:0", parse(new byte[0]));
        assertEquals("resnull:0", parse(new byte[]{0x66, 6, 0, 0x11, 0, (byte) 0x83}));
        assertEquals("resend:0", parse(new byte[]{0x66, 6, 0, 0x10, 0, (byte) 0x84}));
        assertEquals("success:0", parse(status(0, 0)));
        // Program byte 0x80 sets the printing flag without changing the success type.
        assertEquals("success:0:printing", parse(status(0, 0x80)));
        assertEquals("error:17", parse(status(1, 0)));
        assertEquals("error:12", parse(status(11, 0)));
        assertEquals("error:37", parse(status(13, 0)));
        assertEquals("error:35", parse(status(0x3F, 0)));
        assertEquals("exit:0", parse(status(16, 0)));
        // State 17 gives pause when program bit 0x20 is set and reprint otherwise. State 0x80
        // likewise gives pause instead of wait with 0x20.
        assertEquals("pause:0", parse(status(17, 0x20)));
        assertEquals("reprint:0", parse(status(17, 0)));
        assertEquals("wait:0", parse(status(0x80, 0)));
        assertEquals("pause:0", parse(status(0x80, 0x20)));
        // 0xA0 is 0x80 | 0x20, so the result is pause with the printing flag.
        assertEquals("pause:0:printing", parse(status(0x80, 0xA0)));
        assertEquals("resend:0", parse(status(0x40, 0)));
        assertEquals("pause:0", parse(status(0, 0x20)));
        // Program byte 0x60 with state 0 gives exit.
        assertEquals("exit:0", parse(status(0, 0x60)));
    }

    @Test
    public void modelNamesPickTheProtocolAndSeries() {
        assertTrue(ixvodorPrinterManager.IsNewProtocolPrinter("S1-T"));
        // The lowercase name "ds51-x" still counts as new protocol.
        assertTrue(ixvodorPrinterManager.IsNewProtocolPrinter("ds51-x"));
        assertFalse(ixvodorPrinterManager.IsNewProtocolPrinter("P50-T"));
        assertFalse(ixvodorPrinterManager.IsNewProtocolPrinter("P70S-T"));
        assertTrue(ixvodorPrinterManager.IsH50SeriesPrinter("H50_SerialPort"));
        assertTrue(ixvodorPrinterManager.IsH50SeriesPrinter("H51-T"));
        // HS50 does not count as H50 series, though H50 and H51 do.
        assertFalse(ixvodorPrinterManager.IsH50SeriesPrinter("HS50-T"));
        assertTrue(ixvodorPrinterManager.IsP30SeriesPrinter("P20-T"));
        assertFalse(ixvodorPrinterManager.IsP30SeriesPrinter("P50-T"));
        // The check passes only for a P30-series model paired with the matching label name. Either
        // part alone fails.
        assertTrue(ixvodorPrinterManager.IsDDFAndP30SeriesPrinter("P31-T", "VD55X35LL-9FT"));
        assertFalse(ixvodorPrinterManager.IsDDFAndP30SeriesPrinter("P31-T", "LE-78x35-3"));
        assertFalse(ixvodorPrinterManager.IsDDFAndP30SeriesPrinter("P50-T", "VD55X35LL-9FT"));
    }
}
