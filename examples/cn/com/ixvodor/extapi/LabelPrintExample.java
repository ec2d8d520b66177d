package cn.com.ixvodor.extapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import cn.com.ixvodor.extapi.imp.IPrintLabelCallback;
import cn.com.ixvodor.extapi.model.BarcodeBlock;
import cn.com.ixvodor.extapi.model.Block;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.model.QrcodeBlock;
import cn.com.ixvodor.extapi.model.RectBlock;
import cn.com.ixvodor.extapi.model.TextBlock;
import cn.com.ixvodor.extapi.universal.WwCommon;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import com.ixvodor.wewinprinter_connect.wifi.WifiConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.printer.StandInPrinter;

/** Prints a 40 x 24 mm price label with WwPrintUtils to a label printer whose Wi-Fi the phone has joined. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelPrintExample {

    @Test
    public void printLabel() throws Exception {
        // the printer: a P51 on its own Wi-Fi network, here a stand-in printer on 127.0.0.1
        Application app = RuntimeEnvironment.getApplication();
        StandInPrinter printer = new StandInPrinter("P51-DEMO");
        // The SDK's Wi-Fi connection goes to the loopback host and to the port that
        // printer.listen() returns, so both are set before asyncPrint runs.
        WifiConnect.setPrinterHost("127.0.0.1");
        WifiConnect.setPrinterPort(printer.listen());
        WifiInfo network = ShadowWifiInfo.newInstance();
        // Android's WifiInfo reports an SSID wrapped in double quotes, so the name is stored with
        // the quotes, as a real connection would report it.
        shadowOf(network).setSSID("\"P51-DEMO\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);
        // Android needs location permission before an app can read the SSID of the current
        // connection.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // the label, in mm
        TextBlock name = new TextBlock();
        // Block coordinates are millimetres from the label's top-left corner, so the text box
        // spans x 2 to 26 and y 1.5 to 7.5.
        name.x = 2;
        name.y = 1.5f;
        name.maxW = 24;
        name.maxH = 6;
        name.fontSize = 4;
        name.content = "拿铁 Latte ¥18";
        BarcodeBlock code = new BarcodeBlock();
        code.x = 2;
        // The barcode sits below the text, from y 9 to 17, in the same 24 mm column.
        code.y = 9;
        code.width = 24;
        code.height = 8;
        code.content = "NO20260001";
        QrcodeBlock qr = new QrcodeBlock();
        // The QR code starts at x 28 and is 10 mm wide, so it ends at 38 mm: inside the 40 mm
        // label and clear of the text column that ends at 26.
        qr.x = 28;
        qr.y = 6;
        qr.width = 10;
        qr.content = "https://example.com/p/20260001";
        // The frame keeps the default x and y of 0 and matches the label size, so it outlines the
        // whole label; thinkness is its line width in mm.
        RectBlock frame = new RectBlock();
        frame.width = 40;
        frame.height = 24;
        frame.thinkness = 0.5f;
        Label label = new Label();
        label.labelWidth = 40;
        label.labelHeight = 24;
        label.blocks = new Block[]{name, code, qr, frame};

        // print it
        WwPrintUtils.ifShowPrintingAlert = false;
        CompletableFuture<String> result = new CompletableFuture<>();
        // List.of returns an immutable list, so the label is handed over in a mutable ArrayList.
        WwPrintUtils.getInstance(app).asyncPrint(new ArrayList<>(List.of(label)), new IPrintLabelCallback() {
            public void OnPrintSuccessEvent() {
                result.complete("printed");
            }

            public void OnPrintErrorEvent(WwCommon.PrintResult printResult) {
                result.complete("failed: " + printResult);
            }
        });
        // Polls for up to 20 seconds. Each pass idles the main looper so callbacks posted there
        // can run, then sleeps 10 ms so the SDK's other threads can make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!result.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();   // the SDK reports on the main thread
            Thread.sleep(10);
        }
        // The connection closes once the loop ends, whether the print finished or the loop timed
        // out, and before the printer's labels are read.
        WwPrintUtils.getInstance(app).closeConnection();

        // what the printer received: one row of dots per line, drawn here 4 dots wide and 8 dots high a character
        System.out.println(result.get(1, TimeUnit.SECONDS) + " on " + printer.labels().size() + " label(s):");
        // Each row holds one bit per dot, most significant bit first, which is how the shift below
        // reads it.
        byte[][] rows = printer.labels().get(0);
        for (int y = 0; y < rows.length; y += 8) {
            StringBuilder line = new StringBuilder();
            // 320 dots across means bytes 0 to 39 of each row are read, so every row must be at
            // least 40 bytes long.
            for (int x = 0; x < 320; x += 4) {
                int dots = 0;
                // Math.min trims the last band when the number of rows is not a multiple of 8.
                for (int dy = y; dy < Math.min(y + 8, rows.length); dy++) {
                    for (int dx = x; dx < x + 4; dx++) dots += rows[dy][dx / 8] >> (7 - dx % 8) & 1;
                }
                // A cell covers 32 dots: none gives a space, 1 to 11 give '.', and 12 or more give
                // '#'; for example, 20 inked dots print '#'.
                line.append(dots == 0 ? ' ' : dots < 12 ? '.' : '#');
            }
            System.out.println(line.toString().replaceAll("\\s+$", ""));
        }
        // Closing the printer before the assertion means it is closed even when the print failed.
        printer.close();
        assertEquals("printed", result.get());
    }
}
