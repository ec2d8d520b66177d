/*
 * Robolectric tests of TBSWebViewActivity, launched through the package's launch intent, and of
 * the JavaScript bridge it registers as "method" on its WebView. The tests call the bridge
 * directly. Drawing an area and recording voice start activities whose results come back to the
 * page as javascript: URLs. Connecting a USB printer shows the print direction and writes rows to
 * the app database. Printing an image fetched from a local AppServer sends TSPL text to the USB
 * connection, and reading an ID card passes the number to the page. The singletons are cleared
 * after each test.
 */
package com.example.gw.print.ui;

import static com.fendario.print.PrinterEnds.idleUntil;
import static com.fendario.print.PrinterEnds.text;
import static com.fendario.print.PrinterEnds.waiting;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.fendario.print.PrinterEnds;
import com.obbedor.rk3568.FendarioManager;
import com.obbedor.rk3568.IdCardUtil;
import com.obbedor.rk3568.TSPLUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class TBSWebViewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Launching through the launcher intent also checks that this activity is the one the package
     * starts with.
     */
    private final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    private TBSWebViewActivity activity;
    private TBSWebViewActivity.method bridge;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(TBSWebViewActivity.class, launcher).setup().get();
        // The bridge is the object the activity registered under the name the page uses.
        bridge = (TBSWebViewActivity.method) shadowOf(activity.myWebView).getJavascriptInterface("method");
    }

    @After
    public void resetSingletons() {
        // The reader is disconnected while its instance still exists; after that the static
        // instances are nulled by reflection, so the next getInstance builds new ones.
        IdCardUtil.getInstance().disconnect();
        for (Class<?> c : new Class<?>[] {FendarioManager.class, TSPLUtil.class, IdCardUtil.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    private String lastUrl() {
        return shadowOf(activity.myWebView).getLastLoadedUrl();
    }

    /**
     * The database is opened read-only; stringForQuery returns the first column of the first row,
     * and try-with-resources closes it.
     */
    private String query(String sql) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("gw_print.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.stringForQuery(db, sql, null);
        }
    }

    /** The page's connect call with a printer on USB; returns the printer's connection. */
    private UsbDeviceConnection connect(String reverse) {
        // The printer is registered with permission already granted, so connecting needs no
        // permission prompt.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(PrinterEnds.usbPrinter(), true);
        bridge.connectPrinter(reverse);
        // Connecting finishes on the main looper, so it is idled before the connection is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The USB connection sits in private fields, pipe and then connection, and is read by
        // reflection so its outgoing data can be checked.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(FendarioManager.getInstance().getiMode(), "pipe"),
                "connection");
    }

    @Test
    public void theLauncherShowsTheBundledPageWithTheBridge() throws Exception {
        // The launch intent resolved to this activity.
        assertEquals(new ComponentName(context, TBSWebViewActivity.class), launcher.getComponent());
        assertEquals("file:///android_asset/index.html", lastUrl());
        assertTrue(activity.myWebView.getSettings().getJavaScriptEnabled());
        assertSame(activity, bridge.activity);
        String page = new String(context.getAssets().open("index.html").readAllBytes(), UTF_8);
        for (String part : new String[] {"function getIdCard(", "function onAreaResult(", "function onVoiceResult(",
                "method.connectPrinter(", "method.printImage(", "method.readIdCard(", "method.drawArea(",
                "method.recordVoice("}) {
            // Each function and bridge call the page relies on must appear in the bundled page.
            assertTrue(part, page.contains(part));
        }
    }

    @Test
    public void areaAndVoiceAreTakenFromTheirActivitiesToThePage() {
        ShadowActivity shadow = shadowOf(activity);
        bridge.drawArea("[{\"lat\":30,\"lng\":120}]");
        Intent paint = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PaintActivity.class.getName(), paint.getComponent().getClassName());
        // The area JSON is passed unchanged to PaintActivity as its "data" extra.
        assertEquals("[{\"lat\":30,\"lng\":120}]", paint.getStringExtra("data"));
        List<LatLng> area = new ArrayList<>(List.of(new LatLng(30.5, 120.25), new LatLng(30, 120)));
        shadow.receiveResult(paint, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("latLngs", (ArrayList<LatLng>) area));
        // The points reach the page as JSON in list order, with whole degrees written as doubles
        // such as 30.0.
        assertEquals("javascript:onAreaResult([{\"lat\":30.5,\"lng\":120.25},{\"lat\":30.0,\"lng\":120.0}])", lastUrl());

        bridge.recordVoice();
        Intent voice = shadow.getNextStartedActivityForResult().intent;
        assertEquals(VoiceRecordActivity.class.getName(), voice.getComponent().getClassName());
        shadow.receiveResult(voice, Activity.RESULT_OK, new Intent().putExtra("voiceUrl", "http://127.0.0.1:1/files/v'1.mp3"));
        // The single quote in the URL is escaped with a backslash so the page's string literal
        // stays intact.
        assertEquals("javascript:onVoiceResult('http://127.0.0.1:1/files/v\\'1.mp3')", lastUrl());
    }

    @Test
    public void connectingThePrinterTellsTheDirectionAndStoresIt() {
        // Passing "1" makes the toast report forward printing.
        connect("1");
        assertEquals("连接成功,正向打印", ShadowToast.getTextOfLatestToast());
        String deviceId = FendarioManager.getInstance().getiMode().getDeviceId();
        assertTrue(deviceId.startsWith("deviceId:"));
        // The connection's device id is stored under the macAddr key.
        assertEquals(deviceId, query("SELECT value FROM other_config WHERE key='macAddr'"));
        assertEquals("TL246Pro", query("SELECT value FROM other_config WHERE key='deviceName'"));
        // group_concat would join several rows with commas, so this expects a single print_record
        // row of type 13.
        assertEquals("13", query("SELECT group_concat(type) FROM print_record"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPatrolImageIsPrintedTurnedUnlessForwardAndABadUrlIsTold() throws Exception {
        File store = tmp.newFolder();
        try (FileOutputStream out = new FileOutputStream(new File(store, "patrol.png"))) {
            // A small image is written as PNG into the folder that AppServer serves.
            PrinterEnds.dots(16, 2, 0, 0).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppServer server = new AppServer(store);
        String files = "http://127.0.0.1:" + server.getPort() + "/files/";
        try {
            // TSPL rows, 0 bit = dot: the dot at the top left, or at the bottom right once turned
            String[][] cases = {{"1", "\u007f\u00ff\u00ff\u00ff"}, {"0", "\u00ff\u00ff\u00ff\u00fe"}};
            for (String[] c : cases) {
                UsbDeviceConnection connection = connect(c[0]);
                // Clearing toasts first keeps the previous case's success toast from ending this
                // wait early.
                ShadowToast.reset();
                bridge.printImage(files + "patrol.png");
                idleUntil(() -> "打印成功".equals(ShadowToast.getTextOfLatestToast()));
                // Each case expects the whole TSPL job, with the image row bytes from the case
                // table.
                assertEquals("CLS\r\nSIZE 2.0 mm,0.25 mm\r\nBITMAP 0,0,2,2,0," + c[1] + "\r\nPRINT 1,1\r\n",
                        text(waiting(shadowOf(connection).getOutgoingDataStream())));
            }
            // A file the server lacks ends in the load-failure toast.
            bridge.printImage(files + "missing.png");
            idleUntil(() -> "图片加载失败".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The server is stopped in finally, even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void theCardOnTheReaderGoesToThePage() throws Exception {
        // readIdCard reads this properties file; only the IDCard value is expected on the page.
        Files.write(new File(context.getFilesDir(), "idcard.properties").toPath(),
                "peopleName=张三\nIDCard=110101199001011234\nbirthDay=19900101\n".getBytes(UTF_8));
        bridge.readIdCard();
        // The card is read off the main thread, so the test idles until a javascript: URL has been
        // loaded.
        idleUntil(() -> lastUrl().startsWith("javascript:"));
        assertEquals("javascript:getIdCard('110101199001011234')", lastUrl());
        assertTrue(ShadowToast.showedToast("成功!"));
    }
}
