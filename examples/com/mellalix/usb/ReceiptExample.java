/*
 * Sends a whole receipt through USBPrinter to the printer that FakeUsbPrinter plugs in. The
 * connection is opened, and the printer is attached to usb.listen before the first command goes
 * out. Text, a three-column table, a barcode, a feed and a cut follow. The received bytes are then
 * read back, the connection is closed, and the bytes are dumped 16 per line as hex beside a
 * printable-ASCII column.
 */
package com.mellalix.usb;

import android.hardware.usb.UsbDevice;

import com.mellalix.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Prints a small receipt with USBPrinter to Robolectric's USB printer shadow and shows what the printer received.
 * The printer is played by the tests' FakeUsbPrinter (same package, which reaches the printer's connection).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptExample {

    @Test
    public void printReceipt() {
        FakeUsbPrinter usb = new FakeUsbPrinter();
        UsbDevice device = usb.plugIn(true);

        USBPrinter printer = new USBPrinter(usb.context);
        // Commands go out only over an open connection, so a failed open stops the test here.
        if (!printer.openConnection(device)) {
            throw new AssertionError("printer not connected");
        }
        usb.listen(printer);
        printer.init();
        printer.setPrinter(USBPrinter.COMM_ALIGN, USBPrinter.COMM_ALIGN_CENTER);
        printer.setPrintModel(true, true, true, false);
        printer.printText("GW 咖啡\n");
        printer.setPrintModel(false, false, false, false);
        printer.setPrinter(USBPrinter.COMM_ALIGN, USBPrinter.COMM_ALIGN_LEFT);
        // The separator is a regular expression, so the pipe character is escaped; the column
        // widths 24, 8 and 14 add up to 46.
        Table table = new Table("品名|数量|金额", "\\|", new int[] { 24, 8, 14 });
        table.addRow("拿铁|1|18.00");
        table.addRow("Blueberry muffin|2|24.00");
        printer.printTable(table);
        printer.printText("合计: 42.00\n");
        printer.setBarCode(2, 60, 2, USBPrinter.BAR_CODE_TYPE_CODE128);
        printer.printBarCode("NO20240501001");
        printer.setPrinter(USBPrinter.COMM_PRINT_AND_WAKE_PAPER_BY_LINE, 3);
        printer.cutPaper();

        // The received bytes are read back while the connection is still open.
        byte[] bytes = usb.received(new byte[] { 0x1D, 0x56, 0x42, 0x00 });
        printer.closeConnection();
        System.out.println("The printer received " + bytes.length + " bytes:");
        for (int i = 0; i < bytes.length; i += 16) {
            StringBuilder hex = new StringBuilder(), text = new StringBuilder();
            // Math.min shortens the last line when the byte count is not a multiple of 16.
            for (int j = i; j < Math.min(i + 16, bytes.length); j++) {
                hex.append(String.format("%02X ", bytes[j]));
                // Java bytes are signed, so GBK bytes above 0x7F are negative and show as '.',
                // just like control bytes.
                text.append(bytes[j] >= 0x20 && bytes[j] < 0x7F ? (char) bytes[j] : '.');
            }
            // %-48s pads the hex to 16 x 3 characters, so the text column stays aligned on a short
            // last line.
            System.out.println(String.format("%-48s %s", hex, text));
        }
    }
}
