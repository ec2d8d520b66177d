/*
 * Drives ExtapiKit's print path against two kinds of bonded device and checks what each one
 * receives. For a device bonded as IXVODOR-W10, a daemon thread drains the shadow socket's output
 * while asyncPrint runs. The test then checks the header, the packed bitmap rows and the trailer.
 * A second test feeds bytes into that socket and reads them back through Bluetooth.ReceiveData.
 * For a device bonded as H50-0001, the print goes to PrintHelperService, which the test registers
 * and binds in the shadow package manager, and the result shows up as a toast; without that
 * registration the callback reports printError.
 */
package cn.com.ixvodor.extapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.com.ixvodor.extapi.declare.Bluetooth;
import cn.com.ixvodor.extapi.model.Block;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.model.LineBlock;

import com.ixvodor.wewinprinter_api.IxvodorKit;

import Jack.WewinPrinterHelper.PrintHelperService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The W10 (raw commands over SPP) and the old H50 (through its print-helper app). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectPrintTest {
    /**
     * The events list records what kit.callback receives, and tests compare its string form, such
     * as "[success]".
     */
    private final ExtapiKit kit = new ExtapiKit();

    @After
    public void tearDown() throws Exception {
        // Runs after every test, so each test starts from the kit's reset state.
        kit.reset();
    }

    /** A 20 x 10 mm label with a 10 x 5 mm bar at (2, 2): 159 x 79 dots, 79 x 39 of them black. */
    private static ArrayList<Object> labels() {
        // At the 159 x 79 dots of this label, the 10 x 5 mm bar covers 79 x 39 dots, the black
        // count the W10 test expects.
        LineBlock bar = new LineBlock();
        bar.x = 2;
        bar.y = 2;
        bar.width = 10;
        bar.height = 5;
        Label label = new Label();
        label.labelWidth = 20;
        label.labelHeight = 10;
        label.blocks = new Block[]{bar};
        // Copied into an ArrayList<Object>, the type this helper hands to asyncPrint.
        return new ArrayList<>(List.of(label));
    }

    @Test
    public void w10GetsTheLabelAsRawRows() throws Exception {
        // Bonding and creating the socket first gives a shadow socket whose sink yields every byte
        // the kit writes to it.
        InputStream sink = shadowOf(ExtapiKit.socket(ExtapiKit.bond("IXVODOR-W10"))).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The sink is drained on its own thread, so bytes are collected while asyncPrint runs. The
        // loop ends when read returns -1 or throws once the socket closes.
        Thread drain = new Thread(() -> {
            try {
                for (int b; (b = sink.read()) >= 0; ) received.write(b);
            } catch (Exception ignored) {
                // the socket closed
            }
        });
        // Daemon, so a sink that never closes cannot keep the JVM running after the test.
        drain.setDaemon(true);
        drain.start();
        kit.utils.asyncPrint(labels(), kit.callback);
        // The callback has already reported success here, but the bytes may still be arriving, so
        // the length is polled below.
        assertEquals("[success]", kit.events.toString());
        String head = "N\rN\rGW0,0,20,79,";
        // The 16-character header, then 79 rows of 20 bytes each (159 dots rounded up to whole
        // bytes), then the 4-character trailer "\rW1\r": 16 + 1580 + 4 = 1600 bytes.
        IxvodorKit.waitFor("the label", () -> received.size() == head.length() + 20 * 79 + 4);
        byte[] bytes = received.toByteArray();
        // ISO-8859-1 maps each byte to exactly one char, so substring offsets equal byte offsets.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertEquals(head, text.substring(0, head.length()));
        assertEquals("\rW1\r", text.substring(bytes.length - 4));
        int black = 0;
        // A 0 bit is a black dot, so each byte adds 8 minus its set bits. Each row has 160 bits
        // for 159 dots, so the count matches 79 x 39 = 3081 only if the padding bit in every row
        // is set.
        for (int i = head.length(); i < bytes.length - 4; i++) black += 8 - Integer.bitCount(bytes[i] & 0xFF);
        assertEquals(79 * 39, black);
    }

    @Test
    public void w10ReadsWhatThePrinterAnswers() throws Exception {
        BluetoothSocket socket = ExtapiKit.socket(ExtapiKit.bond("IXVODOR-W10"));
        Bluetooth bluetooth = new Bluetooth();
        // Uses the Bluetooth class directly, without the kit, on the socket prepared above.
        assertTrue(bluetooth.connect("00:11:22:33:44:55"));
        shadowOf(socket).getInputStreamFeeder().write("OK".getBytes(StandardCharsets.US_ASCII));
        // The builder starts two characters long; ReceiveData returns 2 and leaves exactly "OK" in
        // it.
        StringBuilder reply = new StringBuilder("  ");
        assertEquals(2, bluetooth.ReceiveData(reply, Bluetooth.charsetType.GBK));
        assertEquals("OK", reply.toString());
    }

    @Test
    public void oldH50PrintsThroughItsHelperApp() throws Exception {
        ExtapiKit.bond("H50-0001");
        // The helper service is created for real so that its onBind binder can be returned for the
        // bind below.
        PrintHelperService helper = Robolectric.buildService(PrintHelperService.class).create().get();
        ComponentName app = new ComponentName(helper, PrintHelperService.class);
        // Registering the service and an intent filter for its action lets the package manager
        // resolve the helper app.
        shadowOf(kit.app.getPackageManager()).addServiceIfNotPresent(app);
        shadowOf(kit.app.getPackageManager()).addIntentFilterForService(app, new IntentFilter("com.ixvodor.server.Printer"));
        Intent bind = new Intent("com.ixvodor.server.Printer").setComponent(app);
        // Binding to this intent returns the helper's own binder, so the kit's calls reach it
        // in-process.
        shadowOf(kit.app).setComponentNameAndServiceForBindServiceForIntent(bind, app, helper.onBind(bind));
        kit.utils.asyncPrint(labels(), kit.callback);
        assertEquals("[success]", kit.events.toString());
        // The intent the kit started is handed to the helper, then the main looper is idled so
        // that posted work, including the toast, runs.
        helper.onBind(shadowOf(kit.app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        // The toast reports one page, one image and one copy, plus the 159 x 79-dot label size.
        assertEquals("打印完成：1页，1张图片，1份，标签159x79", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldH50WithoutItsHelperAppFails() throws Exception {
        // With no helper app registered, the same H50 bond makes asyncPrint report printError
        // instead of success.
        ExtapiKit.bond("H50-0001");
        kit.utils.asyncPrint(labels(), kit.callback);
        assertEquals("[error:printError]", kit.events.toString());
    }
}
