/*
 * Checks USBPrinter against a FakeUsbPrinter: device search through a Handler, connection setup,
 * and the exact bytes sent for receipt text, barcodes, tables, a title image, cuts, cash drawers
 * and label pages. Most tests connect through usb.connect(), call printer methods, then pass the
 * expected chunks to usb.expect. Expect matches everything written since connecting, which is why
 * later expect calls repeat earlier chunks. The AnsweringConnection shadow feeds chosen bytes to
 * bulk-in reads so that status and data queries can be checked. Text is compared in its GBK
 * encoding.
 */
package com.mellalix.usb;

import static com.mellalix.usb.FakeUsbPrinter.bytes;
import static com.mellalix.usb.FakeUsbPrinter.gbk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Handler;
import android.os.Looper;

import com.mellalix.Barcode;
import com.mellalix.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class USBPrinterTest {

    /**
     * 46 '=' characters and a newline; printTable writes it above and below each table.
     */
    private static final String RULE = "==============================================\n";
    /** isPrintOK's query, then the zeros the shadow echoes for its read. */
    private static final byte[] PRINT_OK_QUERY = bytes(0x1D, 0x28, 0x48, 6, 0, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30,
            0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * The handler records m.obj when what is 100 and the bare what otherwise. The main looper is
     * idled every 20 ms for up to 100 tries, about 2 s, until something arrives.
     */
    private static List<Object> search(USBPrinter printer) throws InterruptedException {
        List<Object> found = new ArrayList<>();
        printer.getDeviceList(new Handler(Looper.getMainLooper(), m -> found.add(m.what == 100 ? m.obj : m.what)));
        for (int i = 0; i < 100 && found.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return found;
    }

    @Test
    public void findsAndConnectsThePrinter() throws InterruptedException {
        FakeUsbPrinter usb = new FakeUsbPrinter();
        USBPrinter printer = new USBPrinter(usb.context);
        // With nothing plugged in, the only message is Handler_Get_Device_List_No_Device.
        assertEquals(Arrays.asList(USBPrinter.Handler_Get_Device_List_No_Device), search(printer));

        // plugIn(false) returns the object the search reports, yet openConnection on that device
        // fails.
        assertEquals(Arrays.asList(usb.plugIn(false)), search(printer));
        assertFalse(printer.openConnection(usb.device));

        // With plugIn(true) the connection opens on interface 0, with 0x01 as the bulk OUT
        // endpoint and 0x81 as the bulk IN endpoint (the 0x80 bit marks the in direction).
        assertTrue(printer.openConnection(usb.plugIn(true)));
        assertEquals(0x01, printer.outEndpoint.getAddress());
        assertEquals(0x81, printer.inEndpoint.getAddress());
        assertEquals(0, printer.usbInterface.getId());
        // Closing sets connection back to null and makes isConnected false.
        printer.closeConnection();
        assertFalse(printer.isConnected());
        assertNull(printer.connection);
    }

    @Test
    public void printsStyledTextInGbk() {
        FakeUsbPrinter usb = new FakeUsbPrinter();
        USBPrinter p = usb.connect();
        p.init();
        p.setPrinter(USBPrinter.COMM_ALIGN, USBPrinter.COMM_ALIGN_CENTER);
        // Alignment 3 is refused with false, and the expected bytes show it sent nothing.
        assertFalse(p.setPrinter(USBPrinter.COMM_ALIGN, 3));
        // Becomes 0x11 below, one multiplier per nibble.
        p.setCharacterMultiple(1, 1);
        p.setPrintModel(true, false, true, true);
        p.printText("合计 12.50\n");
        usb.expect(bytes(0x1B, 0x40, 0x1B, 0x61, 1, 0x1D, 0x21, 0x11, 0x1B, 0x21, 0xA8), gbk("合计 12.50\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printsBarcodeQrCodeHeaderAndTable() {
        FakeUsbPrinter usb = new FakeUsbPrinter();
        USBPrinter p = usb.connect();
        // "No.123456" goes out as {B, "No.", then {C with the digits packed two per byte (12, 34,
        // 56): 2 + 3 + 2 + 3 = 10 bytes announced.
        p.setBarCode(3, 80, 2, USBPrinter.BAR_CODE_TYPE_CODE128);
        p.printBarCode("No.123456");
        p.setBarCode(0, 0x4D, 6, USBPrinter.BAR_CODE_TYPE_QRCODE);
        p.printBarCode("http://a.cn/1");
        Table table = new Table("品名|数量", "\\|", new int[] { 8, 4 });
        table.addRow("奶茶大杯加冰|2");
        p.printTable(table);
        byte[] codes = bytes(0x1D, 0x77, 3, 0x1D, 0x68, 80, 0x1D, 0x48, 2,
                0x1D, 0x6B, 73, 10, '{', 'B', 'N', 'o', '.', '{', 'C', 12, 34, 56,
                0x1D, 0x5A, 2, 0x1B, 0x5A, 0, 0x4D, 6, 13, 0);
        // The QR data itself goes out as text, followed by the table. Columns are 8 and 4 wide,
        // and each line is padded to those widths, as in "2   ".
        byte[] text = gbk("http://a.cn/1" + RULE + "品名    数量\n奶茶    2   \n大杯加冰    \n" + RULE);
        usb.expect(codes, text);

        Bitmap logo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        p.setTitle("小店", "欢迎光临", logo);
        p.printTitle();
        // 16 + 56 + 32 rows of: 16 48 <72 bytes, odd rows masked with 0x55, even rows blank> 15 01
        int start = codes.length + text.length, rows = 104;
        // start skips the barcode and table bytes written earlier, since received returns
        // everything since connecting.
        byte[] got = usb.received(PRINT_OK_QUERY);
        // Each row is 2 + 72 + 2 = 76 bytes, and the status query follows the last row.
        assertEquals(start + rows * 76 + PRINT_OK_QUERY.length, got.length);
        int inked = 0;
        for (int r = 0; r < rows; r++) {
            int o = start + r * 76;
            assertArrayEquals(bytes(0x16, 72), Arrays.copyOfRange(got, o, o + 2));
            assertArrayEquals(bytes(0x15, 1), Arrays.copyOfRange(got, o + 74, o + 76));
            for (int c = 0; c < 72; c++) {
                // 72 bytes are 576 dots; the centred 16-dot logo spans dots 280 to 295, that is
                // (576 - 16) / 2 onward, which are bytes 35 and 36.
                boolean logoByte = r < 16 && (c == 35 || c == 36);
                // Within the logo rows only those two bytes may be inked, and only on odd rows;
                // bytes below row 16 are not checked, only counted.
                assertEquals(r % 2 == 1 && logoByte ? 0x55 : r < 16 ? 0 : got[o + 2 + c], got[o + 2 + c]);
                inked += r >= 16 && got[o + 2 + c] != 0 ? 1 : 0;
            }
        }
        // More than 20 inked bytes below the logo rows shows that the shop name and greeting were
        // drawn.
        assertTrue("title text is drawn", inked > 20);
        assertArrayEquals(PRINT_OK_QUERY, Arrays.copyOfRange(got, got.length - PRINT_OK_QUERY.length, got.length));
    }

    @Test
    public void printsLabelPageAndImage() {
        FakeUsbPrinter usb = new FakeUsbPrinter();
        USBPrinter p = usb.connect();
        p.setPage(400, 240);
        p.drawBox(0, 0, 399, 239, 2);
        p.drawLine(10, 60, 390, 60, 34);
        p.drawText(10, 10, "品名:奶茶", 4, 0, 1, true, false);
        p.drawBarCode(10, 80, "6901234", 73, true, 0, 2);
        p.drawQrCode(300, 80, 0, 4, "A1", 1);
        Bitmap mark = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        mark.setPixel(0, 0, Color.BLACK);
        mark.setPixel(9, 0, Color.BLACK);
        mark.setPixel(1, 1, 0x40000000);
        mark.setPixel(2, 1, 0xFF808080);
        mark.setPixel(3, 1, 0xFF7F7F7F);
        // The mark's second row shows the threshold: the translucent dot at 1 and the 0x80 grey at
        // 2 stay white, while the 0x7F grey at 3 turns black, giving 0x10; the first row gives 80
        // 40.
        p.drawGraphic(10, 200, 0, 0, mark);
        p.inverse(10, 10, 48, 100, 0);
        p.labelPrint(1, 1);
        // The page header carries the 240-dot height and PAGE-WIDTH the 400. The inverse area ends
        // at x 110 = 10 + 100, with height 48.
        byte[] label = gbk("! 0 200 200 240 1\r\nPAGE-WIDTH 400\r\n"
                + "BOX 0 0 399 239 2\r\n"
                + "LINE 10 48 358 48 2\r\n"
                + "SETBOLD 0\r\nUNDERLINE ON\r\nSETMAG 2 2\r\nTEXT 24 0 10 10 品名:奶茶\r\n"
                + "SETMAG 0 0\r\nSETBOLD 0\r\nUNDERLINE OFF\r\n"
                + "BARCODE-TEXT 7 0 5\r\nBARCODE 128 1 2 50 10 80 6901234\r\nBARCODE-TEXT OFF\r\n"
                + "VB QR 300 80 M 2 U 4\r\nMA,A1\r\nENDQR\r\n"
                + "EG 2 2 10 200 80401000\r\n"
                + "INVERSE-LINE 10 10 110 10 48\r\n"
                + "FORM\r\nPRINT\r\n");
        usb.expect(label);

        Bitmap image = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(9, 0, Color.BLACK);
        image.setPixel(8, 1, Color.BLACK);
        p.printGSBitmap(image);
        byte[] raster = bytes(0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, 0x80, 0x40, 0, 0x80, 0, 0, 0, 0, 0, 0, 0, 0);
        // printGSBitmap writes its raster, with row 1's dot 8 as 0x80 in byte 2, and then the
        // isPrintOK status query.
        usb.expect(label, raster, PRINT_OK_QUERY);

        // a dot image 300 columns wide announces 300 columns (44 + 1 * 256)
        Bitmap wide = Bitmap.createBitmap(300, 1, Bitmap.Config.ARGB_8888);
        // Each of the 300 columns is one byte with only the top dot, 0x80, and the line ends with
        // CR LF.
        wide.eraseColor(Color.BLACK);
        p.printImageDot(wide, 1, 0);
        byte[] columns = new byte[300];
        Arrays.fill(columns, (byte) 0x80);
        usb.expect(label, raster, PRINT_OK_QUERY, bytes(0x1B, 0x2A, 1, 44, 1), columns, bytes(0x0D, 0x0A));
    }

    /** A connection whose bulk-in reads return the printer's answer, when it has one. */
    @Implements(UsbDeviceConnection.class)
    public static class AnsweringConnection extends ShadowUsbDeviceConnection {
        /**
         * Static so the test can set it before USBPrinter reads, and reset at the start of the
         * test because it outlives each test.
         */
        static byte[] answer;

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Writes, and reads made while no answer is set, fall through to the stock shadow.
            if (answer == null || endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            // Copies the whole answer, so the answer must fit the caller's buffer.
            System.arraycopy(answer, 0, buffer, 0, answer.length);
            return answer.length;
        }
    }

    @Test
    @Config(shadows = AnsweringConnection.class)
    public void imageFilesAndStatusQueriesGiveTheirResults() throws Exception {
        AnsweringConnection.answer = null;
        FakeUsbPrinter usb = new FakeUsbPrinter();
        USBPrinter p = usb.connect();
        File png = File.createTempFile("logo", ".png");
        Bitmap logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(png)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Both printImage overloads must return a positive value for the 8 x 8 PNG written above.
        assertTrue(p.printImage(png.getPath()) > 0 && p.printImage(png.getPath(), 0) > 0);
        // no answer: the status is 0x10
        assertEquals(0x10, p.getPrinterStatus());
        // an answer longer than two bytes: the first two are kept
        AnsweringConnection.answer = bytes(0x12, 0, 0x20);
        assertArrayEquals(bytes(0x12, -1), p.getData(0, bytes(0x10, 0x04, 0x02)));
    }

    @Test
    public void cutsPaperAndOpensCashBoxes() {
        FakeUsbPrinter usb = new FakeUsbPrinter();
        USBPrinter p = usb.connect();
        p.cutPaper();
        p.openCashbox(true, true);
        p.openCashbox(false, true);
        // Two calls give three drawer pulses: (true, true) opens drawers 0 and 1, while (false,
        // true) opens only drawer 1.
        usb.expect(bytes(0x1D, 0x56, 0x42, 0, 0x1B, 0x70, 0, 0x32, 0x50, 0x1B, 0x70, 1, 0x32, 0x50,
                0x1B, 0x70, 1, 0x32, 0x50));
    }

    @Test
    public void barcodeParametersAreClampedAndDataEncodedPerType() {
        FakeUsbPrinter usb = new FakeUsbPrinter();
        USBPrinter p = usb.connect();
        // Out-of-range values fall back: width 9 becomes 2, height 0 becomes 0xA2 (162) and
        // position 7 becomes 0. CODE39 data is then ended with a 0 byte instead of being preceded
        // by a length.
        p.setBarCode(9, 0, 7, USBPrinter.BAR_CODE_TYPE_CODE39);
        p.printBarCode("AB12");
        p.printBarCode(new Barcode(USBPrinter.BAR_CODE_TYPE_CODE93, 3, 255, 1, "X1"));
        // Width 1, height 256 and position -1 fall back the same way. The data becomes {B12A, {C
        // with 12 and 34 packed, then {B5: 5 + 4 + 3 = 12 bytes.
        p.printBarCode(new Barcode(USBPrinter.BAR_CODE_TYPE_CODE128, 1, 256, -1, "12A12345"));
        // The DataMatrix data is sent with a 2-byte little-endian length, 2, 0, followed by the
        // GBK bytes of 码.
        p.printBarCode(new Barcode(USBPrinter.BAR_CODE_TYPE_DATAMATRIX, 1, 2, 3, "码"));
        usb.expect(bytes(0x1D, 0x77, 2, 0x1D, 0x68, 0xA2, 0x1D, 0x48, 0, 0x1D, 0x6B, 4, 'A', 'B', '1', '2', 0,
                0x1D, 0x77, 3, 0x1D, 0x68, 255, 0x1D, 0x48, 1, 0x1D, 0x6B, 72, 2, 'X', '1',
                0x1D, 0x77, 2, 0x1D, 0x68, 0xA2, 0x1D, 0x48, 0,
                0x1D, 0x6B, 73, 12, '{', 'B', '1', '2', 'A', '{', 'C', 12, 34, '{', 'B', '5',
                0x1D, 0x5A, 1, 0x1B, 0x5A, 1, 2, 3, 2, 0, 0xC2, 0xEB));
        // Type 7 is not a known barcode type, so getBarcodeData rejects it.
        assertThrows(IllegalArgumentException.class, () -> new Barcode((byte) 7, 2, 80, 0, "1").getBarcodeData());
    }

    @Test
    public void tableCellsWrapInTheirColumn() {
        FakeUsbPrinter usb = new FakeUsbPrinter();
        USBPrinter p = usb.connect();
        // With null widths each column is 8 wide, as "a       b       " shows, and "Green tea
        // latte" breaks at its spaces into three lines.
        Table spaced = new Table("a,b", ",", null);
        spaced.addRow("Green tea latte,1");
        p.printTable(spaced);
        // 品名 fills the 4 columns exactly, so that line gets no padding.
        Table narrow = new Table("品名", ",", new int[] { 4 });
        narrow.addRow("奶茶加冰");
        p.printTable(narrow);
        usb.expect(gbk(RULE + "a       b       \nGreen   1       \ntea             \nlatte           \n" + RULE
                + RULE + "品名\n奶  \n茶  \n加冰\n" + RULE));
    }

    @Test
    public void labelTextKeepsStylesSizesAndRotation() {
        FakeUsbPrinter usb = new FakeUsbPrinter();
        USBPrinter p = usb.connect();
        // With rotation 1 the command is TEXT90; the 48 x 48 box takes AB on the first line and
        // puts C 24 dots down, at y 24.
        p.drawText(0, 0, 48, 48, "ABC", 2, 1, 1, true, false);
        // Rotation 2 gives TEXT180, and 3 in the next call gives TEXT270. The bold flag becomes
        // SETBOLD 1 and the underline flag UNDERLINE OFF.
        p.drawText(5, 6, "大", 5, 2, 2, false, true);
        p.drawText(5, 6, 2, 3, 3, "x");
        p.drawBarcode(1, 2, 9, 2, 60, "X");
        p.drawBarCode(1, 2, "1234567", 3, false, 1, 2);
        // No setPage came first, so no page header is sent, and labelPrint(2, 0) ends with PRINT
        // alone, without the FORM line that labelPrint(1, 1) sent.
        p.labelPrint(2, 0);
        String end = "SETMAG 0 0\r\nSETBOLD 0\r\nUNDERLINE OFF\r\n";
        usb.expect(gbk("SETBOLD 0\r\nUNDERLINE ON\r\nSETMAG 1 1\r\nTEXT90 24 0 0 0 AB\r\n" + end
                + "SETBOLD 0\r\nUNDERLINE ON\r\nSETMAG 1 1\r\nTEXT90 24 0 0 24 C\r\n" + end
                + "SETBOLD 1\r\nUNDERLINE OFF\r\nSETMAG 8 4\r\nTEXT180 55 0 5 6 大\r\n" + end
                + "SETMAG 3 2\r\nTEXT270 24 0 5 6 x\r\nSETMAG 0 0\r\n"
                + "BARCODE 128 1 2 60 1 2 X\r\n"
                + "VBARCODE EAN8 1 2 50 1 2 1234567\r\nBARCODE-TEXT OFF\r\n"
                + "PRINT\r\n"));
    }
}
