package com.fendario.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The printer's end of the pipes in tests, and small byte helpers. */
public final class PrinterEnds {

    /** A network printer on 127.0.0.1: answers {@code reply} after its 3-byte query, keeps all it receives. */
    public static final class Tcp implements AutoCloseable {
        private final ServerSocket server;
        private final FutureTask<byte[]> received;

        public Tcp(byte... reply) throws IOException {
            server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            // Runs on its own thread so the test thread can drive the client meanwhile; received()
            // collects the result.
            received = new FutureTask<>(() -> {
                try (Socket s = server.accept()) {
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    InputStream in = s.getInputStream();
                    // With a reply, the printer waits for exactly 3 query bytes before answering.
                    // Those bytes are still kept in the result. With no reply, everything is only
                    // collected.
                    if (reply.length > 0) {
                        all.write(in.readNBytes(3));
                        s.getOutputStream().write(reply);
                    }
                    // This reads until the client closes its socket, so received() returns only
                    // after the pipe is closed.
                    in.transferTo(all);
                    return all.toByteArray();
                }
            });
            new Thread(received).start();
        }

        public int port() {
            return server.getLocalPort();
        }

        /** What the printer got, once the client has closed. */
        public byte[] received() throws Exception {
            // Throws TimeoutException if the client has not closed within 5 s.
            return received.get(5, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws IOException {
            // Only the listening socket is closed here; the accepted one is closed by the task's
            // try block.
            server.close();
        }
    }

    /** A USB device with one printer-class interface and bulk OUT/IN endpoints. */
    public static UsbDevice usbPrinter() {
        // One interface of printer class with subclass 1 and protocol 2. Endpoint 0x01 is OUT and
        // 0x81 is IN, since bit 7 gives the direction. Both are bulk with 512-byte packets.
        UsbInterface printer = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new UsbInterface[] {printer});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "label printer",
                "1.0", new UsbConfiguration[] {config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** The bytes waiting in a pipe stream (under 1 KiB, so the writer never blocked). */
    public static byte[] waiting(InputStream in) throws IOException {
        // Reads only what is already buffered, so the call never waits for more data.
        return in.readNBytes(in.available());
    }

    /** A white bitmap w x h with black pixels at the given x,y pairs. */
    public static Bitmap dots(int w, int h, int... xy) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // xy holds x,y pairs and must have even length, or xy[i + 1] throws. For example, dots(3,
        // 2, 0, 0, 2, 1) blackens (0,0) and (2,1).
        for (int i = 0; i < xy.length; i += 2) {
            bitmap.setPixel(xy[i], xy[i + 1], Color.BLACK);
        }
        return bitmap;
    }

    /** Bytes from hex pairs; spaces are ignored. */
    public static byte[] hex(String pairs) {
        String s = pairs.replace(" ", "");
        // An odd digit count drops the last nibble. "1A 04 06" gives 3 bytes, and "FF" parses to
        // 255, stored as -1.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public static String text(byte[] b) {
        // ISO-8859-1 maps each byte to one char 0–255 and back, so text() and ascii() round-trip
        // any bytes.
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    public static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    /** Idles the main looper until the condition holds, for at most 5 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // The condition is checked before each idle. The final assert checks it once more, so it
        // may turn true on the last pass.
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
