/*
 * Sets up the ixvodor API singleton for tests. Its connection, operation and label callbacks
 * become strings in a shared event list, and every label is filled with one image block. Tests
 * connect over Wi-Fi to a local StandInPrinter, print, and wait for events by polling while
 * running the main looper. The event list is cleared at each step, so a wait sees only new events.
 * assertPrinted compares a received dot matrix with the image, dot for dot, using the SDK's own
 * threshold. reset closes the connection and nulls the singleton instance fields, so the next kit
 * starts fresh.
 */
package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.ixvodor.wewinprinter_connect.wifi.WifiConnect;
import com.ixvodor.wewinprinter_utils.ixvodorPrinterLanguageHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.printer.StandInPrinter;

/** Shared setup of the ixvodor SDK tests: the API singleton, its callbacks as events, the stand-in printer. */
public final class IxvodorKit {
    /** A black 40 x 24 image at (8, 8) on a 96 x 64 label: 960 dots at 203 dpi. */
    public static final int LABEL_DOTS = 40 * 24;

    /**
     * getInstance returns the same API until reset nulls its instance field, so kits share it.
     */
    public final ixvodorPrinterOperateAPI api = ixvodorPrinterOperateAPI.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Synchronized, so the test thread can poll it while callbacks add to it.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public final List<Object> connected = Collections.synchronizedList(new ArrayList<>());
    /**
     * Passed to setPrintDirect on each print, 0 unless a test sets it.
     */
    public int direction;

    public IxvodorKit() {
        api.setIPrinterConnectionInterface(new ixvodorPrinterOperateAPI.IPrinterConnectionInterface() {
            public void OnPrinterConnectionChangeListener(boolean open, Object device) {
                events.add("connected:" + open);
                if (open) connected.add(device);
            }

            public void OnPrinterGetDPIListener(byte[] reply) {
                events.add("dpi");
            }

            public void OnPrinterDisconnectChangeListener(ixvodorPrinterOperateAPI.PrinterDisconnectReason reason) {
                events.add("reason:" + reason);
            }
        });
        api.setIPrinterOperationInterface(new ixvodorPrinterOperateAPI.IPrinterOperationInterface() {
            public void OnPrinterOperateSuccessEvent(int n) {
                events.add("printed:" + n);
            }

            public void OnPrinterOperateFailedEvent(int label, int code, String message) {
                events.add("failed:" + code + ":" + message);
            }

            public void OnPrinterOperateOverEvent() {
                events.add("over");
            }
        });
        // Every label requested gets the same default content, whatever its index.
        api.setIPrinterSetLabelParamInterface((label, index) -> fill(label));
    }

    public void fill(ixvodorPrinterLabelParamHelper label) {
        Bitmap black = Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        // A 40 x 24 image at (8, 8) fits inside 96 x 64, so all 960 dots of LABEL_DOTS land on the
        // label.
        fill(label, 96, 64, black, 8, 8);
    }

    /** A width x height label holding the image at (left, top). */
    public void fill(ixvodorPrinterLabelParamHelper label, int width, int height, Bitmap image, int left, int top) {
        label.setLabelWidth(width);
        label.setLabelHeight(height);
        ixvodorPrinterBlockParamHelper block = new ixvodorPrinterBlockParamHelper();
        block.setViewType(ixvodorPrinterBlockParamHelper.ViewTypeEnum.image);
        block.setBitmap(image);
        block.setLeft(left);
        block.setTop(top);
        block.setWidth(image.getWidth());
        block.setHeight(image.getHeight());
        label.setBlockParam(block);
    }

    /** Polls the condition, running the main looper, for up to 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The looper runs on every pass, so callbacks posted to the main thread can arrive while
        // the test waits.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs anything posted alongside the event that ended the wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void waitForEvent(String event) {
        waitFor(event + " in " + events, () -> events.contains(event));
    }

    /** Opens a Wi-Fi connection to a stand-in printer of that model on 127.0.0.1. */
    public StandInPrinter connectWifi(String model) throws Exception {
        StandInPrinter printer = new StandInPrinter(model);
        int port = printer.listen();
        // The port goes as a string in the third array slot after the model and host, with a 3000
        // timeout.
        api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi, new String[]{model, "127.0.0.1", "" + port}, 3000);
        waitForEvent("connected:true");
        // Clearing here keeps the connection events out of later waits.
        events.clear();
        return printer;
    }

    /** Prints {@code labels} x {@code copies} of the kit's label and waits for the job to end. */
    public void print(int labels, int copies) {
        // Cleared first, so an "over" from an earlier job cannot end this wait.
        events.clear();
        api.setPrintListCount(labels);
        api.setPrintCounts(copies);
        api.setPrintDirect(direction);
        api.doOperatePrinter(RuntimeEnvironment.getApplication());
        waitForEvent("over");
    }

    public static int dots(byte[][] label) {
        int n = 0;
        for (byte[] row : label) {
            // Counts set bits. The default label should give LABEL_DOTS.
            for (byte b : row) n += Integer.bitCount(b & 0xFF);
        }
        return n;
    }

    /** Asserts that the label's dots are, dot for dot, the image's dark pixels placed at (x, y), drawn on white and read as the SDK reads them, as far as the label reaches. */
    public static void assertPrinted(Bitmap image, int x, int y, byte[][] label) {
        int threshold = com.ixvodor.wewinprinter_api.printer.ixvodorPrinterManager.dotConvertValue;
        for (int row = 0; row < label.length; row++) {
            for (int dot = 0; dot < label[row].length * 8; dot++) {
                int px = dot - x, py = row - y, pixel = Color.WHITE;
                // Dots outside the image read as white.
                if (px >= 0 && py >= 0 && px < image.getWidth() && py < image.getHeight()) pixel = image.getPixel(px, py);
                int alpha = Color.alpha(pixel);
                boolean dark = false;
                for (int c : new int[]{Color.red(pixel), Color.green(pixel), Color.blue(pixel)}) {
                    // Each channel is blended over white by alpha. For example, red 0 at alpha 128
                    // gives (0 + 255 * 127) / 255 = 127. Any channel under the threshold makes the
                    // dot dark.
                    dark |= (c * alpha + 255 * (255 - alpha)) / 255 < threshold;
                }
                // Dots are packed most significant bit first: dot 9 is bit 6 of byte 1.
                assertEquals("dot " + dot + ", row " + row, dark, (label[row][dot / 8] >> (7 - dot % 8) & 1) != 0);
            }
        }
    }

    public void disconnect() {
        api.doCloseConnection();
        // Waits until the API is neither connected nor connecting, so the next connection is not
        // mixed up with this close.
        waitFor("closed", () -> !api.isConnected() && !api.isConnecting());
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
    }

    /** Ends the connection and resets the SDK singletons. */
    public void reset() throws Exception {
        // The live connection is closed before the singletons holding it are dropped.
        disconnect();
        // WifiConnect keeps host and port in static fields, which would carry over into the next
        // test.
        WifiConnect.setPrinterHost(null);
        WifiConnect.setPrinterPort(0);
        for (Class<?> type : new Class<?>[]{ixvodorPrinterOperateAPI.class, ixvodorPrinterConnectionHelper.class, ixvodorPrinterLanguageHelper.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // With the instance fields nulled, the next getInstance builds new objects.
            instance.set(null, null);
        }
    }
}
