package com.obbedor.rk3568;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.example.base.util.Global;
import com.fendario.print.PrinterEnds;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.fendario.print.PrinterEnds.idleUntil;
import static com.fendario.print.PrinterEnds.text;
import static com.fendario.print.PrinterEnds.waiting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FendarioManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final StringBuilder calls = new StringBuilder();
    private final IMode.ConnectListener listener = new IMode.ConnectListener() {
        @Override
        public void onSuccess() {
            calls.append("success ");
        }

        @Override
        public void onFail() {
            calls.append("fail ");
        }
    };

    @Before
    public void setUp() {
        Global.init(context);
    }

    @After
    public void resetSingletons() {
        for (Class<?> c : new Class<?>[] {FendarioManager.class, TSPLUtil.class, ZPLUtil.class, EPLUtil.class,
                ESCPUtil.class, CPCLUtil.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    private static int count(String s, String part) {
        return s.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void connectsTheUsbPrinter() {
        IMode mode = FendarioManager.getInstance().getiMode();
        assertEquals("仿真模式: TSPL", ShadowToast.getTextOfLatestToast());
        mode.connectDevice(context, listener);
        assertEquals("没有扫描到Usb设备", ShadowToast.getTextOfLatestToast());
        assertEquals("fail ", calls.toString());

        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(PrinterEnds.usbPrinter(), true);
        mode.connectDevice(context, listener);
        assertEquals("fail success ", calls.toString());
        assertTrue(mode.isConnected());
        assertEquals("deviceId:" + mode.usbDevice.getDeviceId() + "-productId:22136-vendorId:4660", mode.getDeviceId());
    }

    @Test
    public void printsABitmapNTimesInEachMode() throws Exception {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(PrinterEnds.usbPrinter(), true);
        String[][] modes = {
                {"ZPL", "^XA^PW10^LL2^FO0,0^GFA,4,4,2,80000000^FS^XZ"},
                {"TSPL", "PRINT 1,1\r\n"},
                {"EPL", "\r\nP1\r\n"},
                {"ESCP", "\u001b*'\n\u0000\u0080\u0000\u0000\u0000\u0000"},
                {"CPCL", "! 0 200 200 2 1\r\nPAGE-WIDTH 10\r\nEG 2 2 0 0 80000000\r\nPRINT\r\n"}};
        for (String[] m : modes) {
            FendarioManager.getInstance().setMode(m[0]);
            assertEquals("仿真模式: " + m[0], ShadowToast.getTextOfLatestToast());
            IMode mode = FendarioManager.getInstance().getiMode();
            mode.connectDevice(context, listener);
            UsbDeviceConnection connection = ReflectionHelpers.getField(mode.pipe, "connection");

            ShadowToast.reset();
            mode.print(3, PrinterEnds.dots(10, 2, 0, 0));
            idleUntil(() -> "打印成功".equals(ShadowToast.getTextOfLatestToast()));
            String printed = text(waiting(shadowOf(connection).getOutgoingDataStream()));
            assertEquals(m[0] + ": " + printed, 3, count(printed, m[1]));
        }
    }
}
