/*
 * Robolectric tests that drive WwPrintUtils through a shared ExtapiKit helper. They cover printing
 * labels and bitmaps over Bluetooth and Wi-Fi, refusing bad input or unreachable printers, the
 * preview dialog, device search with a pick list, and darkness and cut-option commands. Print
 * outcomes and callbacks are logged as strings in kit.events, and tests assert that log in call
 * order before inspecting the rows or frames the served printer received. The kit is reset after
 * every test.
 */
package cn.com.ixvodor.extapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ixvodor.extapi.bitmap.BitmapUtils;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.universal.WwCommon;
import cn.com.ixvodor.extapi.universal.WwCommon.PrintResult;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import com.ixvodor.wewinprinter_api.IxvodorKit;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothSearchHelper;
import com.ixvodor.wewinprinter_connect.wifi.WifiConnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import standin.printer.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwPrintUtilsTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own kit with its utils,
     * callback, event log and application.
     */
    private final ExtapiKit kit = new ExtapiKit();

    @After
    public void tearDown() throws Exception {
        kit.reset();
    }

    /**
     * The print calls take a list that can mix Label and Bitmap items; copying into an ArrayList
     * gives a mutable list, where Arrays.asList alone would be fixed-size.
     */
    private static ArrayList<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Simulates a discovery result: a bonded device with the given name and MAC is broadcast as
     * ACTION_FOUND through the application, so any registered scan receiver sees it.
     */
    private void sendFound(String name, String mac) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        kit.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void printsLabelsAndBitmapsOverBluetoothAndWifi() throws Exception {
        // A printer served on a bonded device; its labels() and frames() record what the print
        // path sends.
        StandInPrinter bt = ExtapiKit.serve(ExtapiKit.bond("P50-0001"), "P50-0001");
        // One label plus one bitmap is two pieces, so the piece callback should fire with 1 and
        // then 2 before success.
        kit.utils.setiPrintPieceLabelCallback(i -> kit.events.add("piece:" + i));
        Bitmap image = Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888);
        // Fully black, so every dot of the bitmap job is set and its dot count can be compared
        // with a fixed value.
        image.eraseColor(Color.BLACK);
        kit.utils.asyncPrint(list(ExtapiKit.label(), image), kit.callback);
        // asyncPrint returns before the job finishes, so the test waits for the success callback.
        kit.waitForEvent("success");
        assertEquals("[piece:1, piece:2, success]", kit.events.toString());
        // Each received label is an array of dot rows: 191 rows of 40 bytes for this label.
        byte[][] label = bt.labels().get(0);
        assertEquals(191, label.length);
        assertEquals(40, label[0].length);
        // The same label is rendered locally at Dots8 with both flags off, and the printed rows
        // must match it at offset 0,0.
        Bitmap rendered = BitmapUtils.createLabelBitmap(ExtapiKit.label(), WwCommon.DPIDots.Dots8.getValue(), false, false);
        IxvodorKit.assertPrinted(rendered, 0, 0, label);
        assertEquals(IxvodorKit.LABEL_DOTS, IxvodorKit.dots(bt.labels().get(1)));
        // With Bluetooth closed, the next print has to go over the Wi-Fi printer.
        kit.utils.closeConnection();

        StandInPrinter wifi = kit.wifi("P51-TEST");
        // syncPrint returns its result directly, so it runs on a pool thread while waitFor polls
        // for completion.
        CompletableFuture<PrintResult> result = CompletableFuture.supplyAsync(() -> kit.utils.syncPrint(list(ExtapiKit.label())));
        IxvodorKit.waitFor("sync print", result::isDone);
        assertEquals(PrintResult.printSuccess, result.get());
        assertEquals("P51-TEST", kit.utils.getPrinterName());
        // The Wi-Fi printer must receive the same rows as the Bluetooth one did.
        IxvodorKit.assertPrinted(rendered, 0, 0, wifi.labels().get(0));
    }

    @Test
    public void refusesWhatItCannotDrawOrRoute() throws Exception {
        // A bare Label instead of a list gives createLabelError.
        kit.utils.asyncPrint(ExtapiKit.label(), kit.callback);
        // With Bluetooth off and no Wi-Fi printer, routing fails with connectDeviceError.
        BluetoothAdapter.getDefaultAdapter().disable();
        kit.utils.asyncPrint(list(ExtapiKit.label()), kit.callback);
        // A bonded device that no printer serves gives connectError.
        ExtapiKit.bond("Headset");
        kit.utils.asyncPrint(list(ExtapiKit.label()), kit.callback);
        assertEquals("[error:createLabelError, error:connectDeviceError, error:connectError]", kit.events.toString());

        // a printer network whose printer does not answer: the blocking print returns instead of waiting for ever
        kit.wifi("P51-TEST");
        // Binding port 0 picks a free port; closing it leaves nothing listening there, so the
        // Wi-Fi connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        WifiConnect.setPrinterPort(closed.getLocalPort());
        CompletableFuture<PrintResult> result = CompletableFuture.supplyAsync(() -> kit.utils.syncPrint(list(ExtapiKit.label())));
        IxvodorKit.waitFor("sync print", result::isDone);
        // The refused connection comes back as connectError.
        assertEquals(PrintResult.connectError, result.get());
    }

    @Test
    public void previewShowsTheLabelAndPrintsItAsPreviewed() throws Exception {
        StandInPrinter printer = kit.wifi("P51-TEST");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AsyncTask work runs inline, so the preview is rendered before the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Label label = ExtapiKit.label();
        // The labelTitle entry is expected as text in the preview dialog.
        label.labelExtInfoMap.put("labelTitle", "价签");
        WwPrintUtils.getInstance(activity).previewPrint(list(label), kit.callback);
        // Idling the main looper lets the dialog be shown before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        List<Bitmap> shown = new ArrayList<>();
        // Only image views holding a BitmapDrawable count, and exactly one preview bitmap 192
        // pixels wide is expected.
        for (ImageView view : ExtapiKit.views(dialog.getWindow().getDecorView(), ImageView.class)) {
            if (view.getDrawable() instanceof BitmapDrawable) shown.add(((BitmapDrawable) view.getDrawable()).getBitmap());
        }
        assertEquals(1, shown.size());
        assertEquals(192, shown.get(0).getWidth());
        List<String> texts = new ArrayList<>();
        for (TextView view : ExtapiKit.views(dialog.getWindow().getDecorView(), TextView.class)) texts.add(view.getText().toString());
        assertTrue(texts.toString(), texts.contains("价签"));

        // The positive button prints the previewed label.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        kit.waitForEvent("success");
        kit.utils.asyncPrint(list(ExtapiKit.label()), kit.callback);
        // This waits on the printer's own label count; the log may already hold a success from the
        // preview print.
        IxvodorKit.waitFor("second label", () -> printer.labels().size() == 2);
        // The previewed print and a plain print of the same label must send identical rows.
        assertArrayEquals(printer.labels().get(1), printer.labels().get(0));
    }

    @Test
    public void previewRefusesBlockedLabelsAndCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Label label = ExtapiKit.label();
        // The keys are spelled as the code reads them: a true dissablePrint blocks printing and
        // dissableReason is the text shown.
        label.labelExtInfoMap.put("dissablePrint", true);
        label.labelExtInfoMap.put("dissableReason", "标签已过期");
        WwPrintUtils.getInstance(activity).previewPrint(list(label), kit.callback);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog preview = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming a blocked label shows its reason in a new alert and fires no print callback.
        assertEquals("标签已过期", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(kit.events.isEmpty());

        kit.utils.previewPrint(list(label), kit.callback);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A String instead of a list cannot be previewed and gives previewError.
        kit.utils.previewPrint("label", kit.callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error:printCancel, error:previewError]", kit.events.toString());
    }

    @Test
    public void searchesPicksAPrinterInTheListAndConnects() throws Exception {
        StandInPrinter printer = ExtapiKit.serve(ExtapiKit.bond("P50-0001"), "P50-0001");
        List<String> found = new ArrayList<>();
        kit.utils.searchDevice(new BluetoothSearchHelper.SearchBluetoothListener() {
            public void onSearchBluetoothSuccess(List<BluetoothDevice> devices) {
                found.add("success:" + devices.size());
            }

            public void onSearchBluetoothFailed(BluetoothSearchHelper.BluetoothErrorType type) {
                found.add("failed:" + type);
            }

            public void onSearchBluetoothOver(List<BluetoothDevice> devices) {
                found.add("over:" + devices.size());
            }
        });
        // The found broadcast is sent only once scanning is reported, so discovery is running when
        // the device arrives.
        IxvodorKit.waitFor("scanning", kit.sdk.api::isScanning);
        sendFound("P50-0001", "00:11:22:33:44:55");
        IxvodorKit.waitFor("found", () -> found.size() == 1);
        // Stopping the search ends it with the over callback, which still carries the one device
        // found.
        kit.utils.stopSearchDevice();
        IxvodorKit.waitFor("over", () -> found.size() == 2);
        assertEquals("[success:1, over:1]", found.toString());

        // This static flag makes asyncPrint show a pick list of found devices instead of
        // connecting directly.
        WwPrintUtils.ifShowBluetoothList = true;
        kit.utils.asyncPrint(list(ExtapiKit.label()), kit.callback);
        ListView list = ExtapiKit.views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class).get(0);
        IxvodorKit.waitFor("scanning", kit.sdk.api::isScanning);
        sendFound("Phone-2", "00:11:22:33:44:66");
        sendFound("P50-0001", "00:11:22:33:44:55");
        // Two devices are broadcast but only one is listed.
        IxvodorKit.waitFor("the printer listed", () -> list.getAdapter().getCount() == 1);
        // Clicking the listed printer connects to it and prints the pending label.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        kit.waitForEvent("success");
        assertTrue(kit.utils.isConnected());
        assertEquals(1, printer.labels().size());
        kit.utils.closeConnection();
        assertFalse(kit.utils.isConnected());
    }

    @Test
    public void setsDarknessAndCutOption() throws Exception {
        StandInPrinter printer = ExtapiKit.serve(ExtapiKit.bond("P50-0001"), "P50-0001");
        // Each result is logged by its string form, so the wait matches the enum name.
        kit.utils.singleSetDarkness(8, result -> kit.events.add("" + result));
        kit.waitForEvent("darknessSetSuccess");
        kit.utils.singleSetCutOption(WwCommon.CutOption.Option1, result -> kit.events.add("" + result));
        kit.waitForEvent("cutOptionSetSuccess");
        List<String> commands = new ArrayList<>();
        // The frame list is rebuilt on every poll until both commands have arrived.
        IxvodorKit.waitFor("both commands", () -> {
            commands.clear();
            for (byte[] frame : printer.frames()) {
                // Frames are picked by their third byte and logged without their final byte.
                if (frame[2] == (byte) 0xA5 || frame[2] == (byte) 0xE5) commands.add(Arrays.toString(Arrays.copyOf(frame, frame.length - 1)));
            }
            return commands.size() == 2;
        });
        // Arrays.toString prints signed bytes, so 0xA5 shows as -91 and 0xE5 as -27; the darkness
        // value 8 ends the first frame.
        assertEquals("[[102, 5, -91, 8], [102, 6, -27, 1, 1]]", commands.toString());
    }
}
