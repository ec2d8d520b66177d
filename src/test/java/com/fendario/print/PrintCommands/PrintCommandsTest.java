/*
 * Checks, byte for byte, what the ESCPOS, ESCPOS_9Pin, ESCP, CPCL, EPL, TSPL and ZPL builders send
 * when they write through a WifiPipe to a local PrinterEnds.Tcp listener. Every test runs a chain
 * of builder calls through printed. That helper opens the pipe, requires the chain to return true,
 * closes the pipe and returns the bytes the listener received. The calls are joined with &&, so
 * one false step skips the rest and fails the assertTrue. Expected output is given as hex or text
 * and covers receipts, dot-matrix bitmaps, bitmap labels, value ranges and fallbacks.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fendario.print.PrinterEnds;
import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Transmission.WifiPipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.Function;

import static com.fendario.print.PrinterEnds.ascii;
import static com.fendario.print.PrinterEnds.concat;
import static com.fendario.print.PrinterEnds.dots;
import static com.fendario.print.PrinterEnds.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrintCommandsTest {

    /** Runs a job on a WifiPipe to a printer on 127.0.0.1 and returns what the printer received. */
    private static byte[] printed(Function<Pipe, Boolean> job) throws Exception {
        // try-with-resources closes the listener even when the job or an assertion throws.
        try (PrinterEnds.Tcp printer = new PrinterEnds.Tcp()) {
            WifiPipe pipe = new WifiPipe("127.0.0.1", printer.port());
            assertTrue(job.apply(pipe));
            // Closed before received() is read, so every write from the job comes before the
            // collection.
            pipe.close();
            return printer.received();
        }
    }

    @Test
    public void escPosReceipt() throws Exception {
        // A 10 x 2 bitmap with dots at (0,0) and (9,1); at 2 bytes per row its raster reads 80 00
        // / 00 40, which appears below as 80000040.
        Bitmap logo = dots(10, 2, 0, 0, 9, 1);
        byte[] got = printed(pipe -> {
            ESCPOS p = new ESCPOS(pipe);
            return p.initializePrinter() && p.setJustification((byte) '1') && p.setEmphasizedMode(true)
                    && p.printText("小票") && p.printLineFeed() && p.printFeed(300)
                    && p.printCode128('B', "No1") && p.printQRCode("hi") && p.printBitmap(logo, 8, 0) && p.cut();
        });
        // The feed of 300 goes out as two steps, 0xFF + 0x2D = 255 + 45. The Code128 length 05 is
        // the 2-byte "{B" prefix plus the 3 characters of "No1".
        assertArrayEquals(hex("1B40 1B6131 1B4501 D0A1C6B1 0A 1B4AFF 1B4A2D"
                + " 1D6B4905 7B42 4E6F31"
                + " 1D286B0500315030 6869 1D286B0300315130"
                + " 1B4A00 1B240800 1D76300002000200 80000040"
                + " 1D5600"), got);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dotMatrixPrinting() throws Exception {
        // All 8 x 14 dots are black; FC has its top six bits set, so each half-band carries 6 of
        // the 12 scaled rows.
        Bitmap black = Bitmap.createBitmap(8, 14, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        byte[] nine = printed(pipe -> {
            ESCPOS_9Pin p = new ESCPOS_9Pin(pipe);
            return p.printText("ab", 1.0, 0.5) && p.setMultipleFont(true, true) && p.printBitmap(black, 0, 0);
        });
        // 14 rows scaled to 12 (144/168 dpi), one 16-row band printed as even and odd rows
        String band = "1B240000 1B2A010800 FCFCFCFCFCFCFCFC 0D";
        assertArrayEquals(hex("1B4A48 1B245400 6162 1C26 1B2130 1C210C 1B4A00 "
                + band + " 1B4A01 " + band + " 1B4A0F"), nine);

        // The 300 passed to setLocation is split as 0xFF + 0x2D again, as in the ESC/POS feed.
        byte[] escp = printed(pipe -> {
            ESCP p = new ESCP(pipe);
            return p.setLocation(30, 300) && p.setFontBold(true) && p.printText("A") && p.lineFeed()
                    && p.printBitmap(dots(2, 3, 0, 0, 1, 2), 3, 0);
        });
        // Each of the 2 columns is 3 bytes, with the top dot as the high bit: (0,0) gives 80 in
        // column 0, and (1,2), the third dot down, gives 20 in column 1.
        assertArrayEquals(hex("1B4AFF 1B4A2D 1B240A00 1B45 41 0A"
                + " 1B4A00 1B240100 1B2A270200 800000 200000 1B4A03 1B240000"), escp);
    }

    @Test
    public void bitmapLabels() throws Exception {
        Bitmap b = dots(10, 2, 0, 0, 9, 1);
        byte[] cpcl = printed(pipe -> {
            CPCL p = new CPCL(pipe);
            return p.setLabelStart(2, 1) && p.setLabelWidth(10) && p.printBitmap(0, 0, b) && p.setLabelEnd();
        });
        // EG 2 2 means 2 bytes per row and 2 rows; the raster bits are the same 80000040 as in the
        // ESC/POS image.
        assertEquals("! 0 200 200 2 1\r\nPAGE-WIDTH 10\r\nEG 2 2 0 0 80000040\r\nPRINT\r\n", PrinterEnds.text(cpcl));

        byte[] epl = printed(pipe -> {
            EPL p = new EPL(pipe);
            return p.setLabelStart() && p.setLabelWidth(10) && p.printBitmap(b, 0, 0) && p.setLabelEnd();
        });
        // EPL and TSPL send the same rows inverted, 7FFF FFBF instead of 80000040, because in
        // these two a 0 bit is the black dot.
        assertArrayEquals(concat(ascii("\r\nN\r\nq10\r\nGW0,0,2,2,"), hex("7FFF FFBF"), ascii("\r\nP1\r\n")), epl);

        byte[] tspl = printed(pipe -> {
            TSPL p = new TSPL(pipe);
            return p.setLabelStart() && p.setSize(10, 2) && p.printBitmap(0, 0, b) && p.setLabelEnd();
        });
        // SIZE gives the 10 x 2 dots in millimetres: 10 / 8 = 1.25 and 2 / 8 = 0.25, so this works
        // out to 8 dots per mm.
        assertArrayEquals(concat(ascii("CLS\r\nSIZE 1.25 mm,0.25 mm\r\nBITMAP 0,0,2,2,0,"), hex("7FFF FFBF"),
                ascii("\r\nPRINT 1,1\r\n")), tspl);

        byte[] zpl = printed(pipe -> {
            ZPL p = new ZPL(pipe);
            return p.setLabelStart() && p.setLabelWidth(10) && p.setLabelLength(2) && p.printBitmap(0, 0, b)
                    && p.setLabelEnd();
        });
        // In ^GFA,4,4,2 there are 4 data bytes in all and 2 per row, hex-encoded like CPCL's EG.
        assertEquals("^XA^PW10^LL2^FO0,0^GFA,4,4,2,80000040^FS^XZ", PrinterEnds.text(zpl));
    }

    @Test
    public void sizesLengthsAndFeedsReachThePrinterAsAsked() throws Exception {
        char[] data = new char[300];
        java.util.Arrays.fill(data, '7');
        byte[] escpos = printed(pipe -> {
            ESCPOS p = new ESCPOS(pipe);
            // double width only; quadruple kanji; 300 bytes of QR data announce 303 = 0x012F
            return p.setCharacterSize(1, 0) && p.setKanjiPrintMode(false, false, true) && p.printQRCode(new String(data));
        });
        // setCharacterSize(1, 0) becomes 0x10: the width sits in the high nibble and the height in
        // the low one.
        assertArrayEquals(concat(hex("1D2110 1C210C 1D286B2F01315030"), ascii(new String(data)), hex("1D286B0300315130")),
                escpos);

        byte[] escp = printed(pipe -> {
            ESCP p = new ESCP(pipe);
            return p.advancePosition(255) && p.reversePosition(255);
        });
        // A distance of 255 is sent as FF and then a zero step 00, so each split keeps a trailing
        // remainder step even when nothing is left; 300 split the same way as FF + 2D.
        assertArrayEquals(hex("1B4AFF 1B4A00 1B6AFF 1B6A00"), escp);

        byte[] nine = printed(pipe -> {
            ESCPOS_9Pin p = new ESCPOS_9Pin(pipe);
            return p.setFontItalic(true) && p.setFontItalic(false) && p.advancePosition(255.0 / 144);
        });
        // The two italic calls emit separate on and off commands; 255.0 / 144 inch comes out as
        // 255 steps, split like ESCP into FF and 00.
        assertArrayEquals(hex("1B34 1B35 1B4AFF 1B4A00"), nine);

        byte[] cpcl = printed(pipe -> new CPCL(pipe).printCode128(10, 20, 50, 1, "X"));
        assertEquals("BARCODE 128 1 2 50 10 20 X\r\n", PrinterEnds.text(cpcl));
    }

    @Test
    public void rangesAndFallbacks() throws Exception {
        byte[] got = printed(pipe -> {
            ESCPOS p = new ESCPOS(pipe);
            char[] tooLong = new char[254];
            java.util.Arrays.fill(tooLong, '9');
            // out of range: refused, nothing sent
            assertFalse(p.setAbsolutePosition(65536));
            // 65536 is one more than two bytes hold, and 256 is one more than one byte holds. Both
            // calls return false, and none of their bytes appear in the output.
            assertFalse(p.printFeedLines(256));
            // 254 characters plus the 2-byte "{B" prefix make 256, one more than the length byte
            // can hold.
            assertFalse(p.printCode128('B', new String(tooLong)));
            // a table other than A..C falls back to B
            return p.printCode128('Z', "7");
        });
        // Length 03 is the "{B" prefix plus the single "7", which confirms that table 'Z' became
        // B.
        assertArrayEquals(hex("1D6B4903 7B42 37"), got);
    }
}
