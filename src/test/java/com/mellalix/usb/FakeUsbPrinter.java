/*
 * Plays a USB printer for Robolectric tests. The constructor builds one device with a
 * printer-class interface that has a bulk OUT endpoint 0x01 and a bulk IN endpoint 0x81, and
 * plugIn registers that device with the shadowed UsbManager. connect opens a USBPrinter on it and
 * starts listen, whose thread copies what the connection sends into received. The test thread
 * polls that same buffer through received(byte[]) or expect, and both threads lock it.
 */
package com.mellalix.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

/** A USB printer played by Robolectric's USB shadows; what it receives is drained on another thread. */
final class FakeUsbPrinter {
    final Context context = RuntimeEnvironment.getApplication();
    final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    final UsbDevice device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    FakeUsbPrinter() {
        // USB interface class 7 is the printer class, subclass 1 is printer and protocol 2 is
        // bidirectional; USBPrinterTest checks that interface id 0 is the one chosen.
        UsbInterface usb = new UsbInterface(0, 0, "printer", 7, 1, 2);
        // Bit 7 of an endpoint address gives its direction, so 0x81 is IN and 0x01 is OUT; the
        // tests expect USBPrinter to choose them by that bit.
        usb.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0, 100);
        config.setInterfaces(new Parcelable[] { usb });
        device = new UsbDevice.Builder("usb-printer", 0x0483, 0x5720, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[] { config }, "sn", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Plugs the printer in; granted: whether the app has permission to use it. */
    UsbDevice plugIn(boolean granted) {
        // Plugging in the same device again updates its permission rather than adding a second
        // device, which findsAndConnectsThePrinter relies on.
        shadowOf(manager).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /** Drains, on another thread, what the connected printer receives. */
    void listen(USBPrinter printer) {
        // printer.connection is set only after openConnection succeeds, which is why connect calls
        // this afterwards.
        InputStream stream = shadowOf(printer.connection).getOutgoingDataStream();
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // read blocks until bytes arrive and returns -1 at end of stream, which ends the
                // thread.
                for (int n; (n = stream.read(buffer)) >= 0;) {
                    synchronized (received) {
                        received.write(buffer, 0, n);
                    }
                }
            } catch (IOException closed) {
                // the connection was closed
            }
        });
        // A daemon thread still blocked in read does not keep the JVM running after the tests
        // finish.
        drain.setDaemon(true);
        drain.start();
    }

    USBPrinter connect() {
        USBPrinter printer = new USBPrinter(context);
        assertTrue(printer.openConnection(plugIn(true)));
        listen(printer);
        return printer;
    }

    /** All the printer received, once it ends with tail (or after 5 s). */
    byte[] received(byte[] tail) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            synchronized (received) {
                byte[] all = received.toByteArray();
                // Returns once the buffer ends with tail: for tail {1,2} and buffer {9,1,2} it
                // compares buffer[1..3) with tail. An empty tail matches at once, and on timeout
                // the partial buffer is returned for the caller's assertion to report.
                if (all.length >= tail.length && Arrays.equals(tail, 0, tail.length, all, all.length - tail.length,
                        all.length) || System.currentTimeMillis() > end) {
                    return all;
                }
            }
            // The sleep happens outside the lock so the drain thread can append in the meantime.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Asserts the printer received exactly these parts, in order. */
    void expect(byte[]... parts) {
        // The whole concatenation serves as the tail to wait for, and then the entire buffer must
        // equal it, so later calls in a test must repeat every earlier part.
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.write(part, 0, part.length);
        }
        byte[] expected = all.toByteArray();
        assertArrayEquals(expected, received(expected));
    }

    /**
     * Keeps the low 8 bits of each value, so 0xA8 becomes (byte) -88.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * GBK encodes ASCII as one byte and each Chinese character as two.
     */
    static byte[] gbk(String text) {
        return text.getBytes(Charset.forName("GBK"));
    }
}
