/*
 * Reads printer status over two transports and checks the values returned. A DP230 queries a local
 * TCP printer that answers one chosen byte after the three-byte query. Cutter, DL218 and ESCPOS
 * query a Robolectric USB printer whose class request returns zeros. The USB pipe is shared by all
 * three and then closed, to show that a closed pipe gives -1.
 */
package com.fendario.print.PrinterInformation;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fendario.print.PrintCommands.ESCPOS;
import com.fendario.print.PrinterEnds;
import com.fendario.print.Transmission.UsbPipe;
import com.fendario.print.Transmission.WifiPipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.fendario.print.PrinterEnds.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private static int dp230Status(byte answer) throws Exception {
        // The printer replies only after reading three bytes, and the assert below checks that
        // 1A0406 was all DP230 sent.
        try (PrinterEnds.Tcp printer = new PrinterEnds.Tcp(answer)) {
            WifiPipe pipe = new WifiPipe("127.0.0.1", printer.port());
            int status = new DP230(pipe).getPrinterStatus();
            pipe.close();
            assertArrayEquals(hex("1A0406"), printer.received());
            return status;
        }
    }

    @Test
    public void statusQueries() throws Exception {
        // Reply 0x02 maps to status 3, while 0x09 maps to -1.
        assertEquals(3, dp230Status((byte) 0x02));
        assertEquals(-1, dp230Status((byte) 0x09));

        // USB: the class request 0xC1/6 answers a zeroed status block, i.e. nothing to report
        Context context = RuntimeEnvironment.getApplication();
        UsbDevice device = PrinterEnds.usbPrinter();
        // true grants permission. Without it the UsbPipe constructor throws, as PipesTest checks.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbPipe pipe = new UsbPipe(context, device);
        assertEquals(0, new Cutter(pipe).getPrinterStatus());
        assertEquals(0, new DL218(pipe).getPrinterStatus());
        assertFalse(new ESCPOS(pipe).getPrinterStatus(ESCPOS.STATE_ONLINE));
        pipe.close();
        // The same query on the closed pipe gives -1 instead of 0.
        assertEquals(-1, new Cutter(pipe).getPrinterStatus());
    }
}
