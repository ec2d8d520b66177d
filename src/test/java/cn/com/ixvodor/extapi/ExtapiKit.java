/*
 * Shared test fixture that wires the print facade to Robolectric shadows. On construction it
 * clears cached singletons, grants location and Bluetooth permissions, switches off the printing
 * alert, builds WwPrintUtils for the test application and idles the main looper. Its static
 * helpers bond a named Bluetooth device, open its SPP socket, serve a StandInPrinter on it, find
 * views by type and build a sample label. wifi() points WifiConnect at a local StandInPrinter and
 * fakes the joined network. reset() undoes all of this after each test, so kits must not overlap.
 */
package cn.com.ixvodor.extapi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import cn.com.ixvodor.extapi.imp.IPrintLabelCallback;
import cn.com.ixvodor.extapi.model.BarcodeBlock;
import cn.com.ixvodor.extapi.model.Block;
import cn.com.ixvodor.extapi.model.GraphicBlock;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.model.LineBlock;
import cn.com.ixvodor.extapi.model.QrcodeBlock;
import cn.com.ixvodor.extapi.model.RectBlock;
import cn.com.ixvodor.extapi.model.TextBlock;
import cn.com.ixvodor.extapi.ui.BluetoothDeviceDialog;
import cn.com.ixvodor.extapi.ui.PreviewDialog;
import cn.com.ixvodor.extapi.universal.WwCommon;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import com.ixvodor.wewinprinter_api.IxvodorKit;
import com.ixvodor.wewinprinter_connect.wifi.WifiConnect;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import standin.printer.StandInPrinter;

/** Shared setup of the extapi tests. */
public final class ExtapiKit {
    public final Application app = RuntimeEnvironment.getApplication();
    public final IxvodorKit sdk = new IxvodorKit();
    /**
     * Synchronized because print callbacks may add to it on other threads while the test thread
     * reads it in waitForEvent.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records each outcome as "success" or "error:" plus the result, so tests can compare the
     * whole sequence as text.
     */
    public final IPrintLabelCallback callback = new IPrintLabelCallback() {
        public void OnPrintSuccessEvent() {
            events.add("success");
        }

        public void OnPrintErrorEvent(WwCommon.PrintResult result) {
            events.add("error:" + result);
        }
    };
    public final WwPrintUtils utils;
    private final List<StandInPrinter> printers = new ArrayList<>();

    public ExtapiKit() {
        // Clearing has to come before getInstance, or WwPrintUtils would return an instance bound
        // to an earlier test's application.
        clear();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        WwPrintUtils.ifShowPrintingAlert = false;
        utils = WwPrintUtils.getInstance(app);
        // Runs anything getInstance posted to the main looper before a test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void waitForEvent(String event) {
        // Blocks until the event is recorded. The description includes the current events so a
        // timeout shows what did arrive.
        IxvodorKit.waitFor(event + " in " + events, () -> events.contains(event));
    }

    /** Turns Bluetooth on and bonds one device of that name. */
    public static BluetoothDevice bond(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("Phone");
        // Every bonded device has the same address, and the bonded set is replaced rather than
        // added to, so only the last device bonded is visible.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return device;
    }

    /** The SPP socket every device opens. */
    public static BluetoothSocket socket(BluetoothDevice device) throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** A stand-in printer of that model answering on the SPP socket. */
    public static StandInPrinter serve(BluetoothDevice device, String model) throws IOException {
        StandInPrinter printer = new StandInPrinter(model);
        // DirectPrintTest reads the app's writes through the socket returned by socket(). The
        // printer here reads that same output sink and answers through the input feeder.
        BluetoothSocket socket = socket(device);
        printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return printer;
    }

    /** Joins the Wi-Fi network of a stand-in printer of that model, which listens on 127.0.0.1. */
    public StandInPrinter wifi(String model) throws IOException {
        StandInPrinter printer = new StandInPrinter(model);
        // Kept so reset can close it. Its listening port replaces any earlier one in WifiConnect.
        printers.add(printer);
        WifiConnect.setPrinterHost("127.0.0.1");
        WifiConnect.setPrinterPort(printer.listen());
        WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        manager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is wrapped in double quotes, the form WifiInfo uses for UTF-8 network names.
        shadowOf(info).setSSID("\"" + model + "\"");
        shadowOf(manager).setConnectionInfo(info);
        return printer;
    }

    /** The views of that type under the root. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        // Depth-first, with the root itself first if it matches. For example, a root layout
        // holding two TextViews yields just those two for TextView.class.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    public void reset() throws Exception {
        utils.closeConnection();
        sdk.reset();
        for (StandInPrinter printer : printers) printer.close();
        WwPrintUtils.ifShowPrintingAlert = true;
        WwPrintUtils.ifShowBluetoothList = false;
        clear();
    }

    /** Drops the facade's singletons, so that the next test starts them with its own application. */
    private static void clear() {
        // Sets the static "instance" field of each class to null through reflection. A class
        // without that field fails the test with an AssertionError.
        try {
            for (Class<?> type : new Class<?>[]{WwPrintUtils.class, PreviewDialog.class, BluetoothDeviceDialog.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A 40 x 24 mm label with one block of each kind and one text sharing the smallest font. */
    public static Label label() {
        TextBlock text = new TextBlock();
        text.x = 1;
        text.y = 1;
        text.maxW = 20;
        text.maxH = 6;
        text.fontSize = 4;
        text.content = "标签 Label";
        BarcodeBlock bar = new BarcodeBlock();
        bar.x = 1;
        bar.y = 8;
        bar.width = 24;
        bar.height = 5;
        bar.content = "NO20260001";
        QrcodeBlock qr = new QrcodeBlock();
        qr.x = 28;
        qr.y = 1;
        qr.width = 10;
        qr.content = "https://example.com/l/1";
        GraphicBlock graphic = new GraphicBlock();
        graphic.x = 28;
        graphic.y = 13;
        graphic.width = 4;
        graphic.height = 4;
        Bitmap black = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        graphic.graphic = black;
        LineBlock line = new LineBlock();
        line.x = 1;
        line.y = 15;
        line.width = 24;
        line.height = 0.5f;
        RectBlock rect = new RectBlock();
        rect.x = 1;
        rect.y = 17;
        rect.width = 24;
        rect.height = 5;
        rect.thinkness = 0.5f;
        TextBlock font = new TextBlock();
        font.x = 26;
        font.y = 18;
        font.maxW = 14;
        font.maxH = 6;
        font.content = "价格 9.90";
        Label label = new Label();
        label.labelWidth = 40;
        label.labelHeight = 24;
        // The six regular blocks go in blocks. The second text, which has no fontSize set, goes
        // separately in textNeedFontBlocks.
        label.blocks = new Block[]{text, bar, qr, graphic, line, rect};
        label.textNeedFontBlocks = new TextBlock[]{font};
        return label;
    }
}
