package com.ixvodor.wewinprinter_api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.os.Looper;

import com.ixvodor.wewinprinter.service.PrinterServiceStandIn;
import com.ixvodor.wewinprinter_connect.bluetooth.BluetoothConnect_BLE;

import com.ixvodor.wewinprinter_connect.wifi.WifiConnect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import standin.printer.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
public class PrinterConnectionTest {
    private final IxvodorKit kit = new IxvodorKit();

    @After
    public void tearDown() throws Exception {
        kit.reset();
    }

    @Test
    public void wifiConnectionStaysUpUntilThePrinterGoesAway() throws Exception {
        StandInPrinter printer = new StandInPrinter("P51-TEST");
        WifiConnect.setPrinterHost("127.0.0.1");
        WifiConnect.setPrinterPort(printer.listen());
        kit.api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.wifi, "\"P51-TEST\"", 3000);
        kit.waitForEvent("connected:true");
        kit.events.clear();
        assertTrue(kit.connected.get(0) instanceof WifiInfo);
        IxvodorKit.waitFor("two heartbeats", () -> printer.frames().size() >= 3);
        assertTrue(kit.api.isConnected());
        assertEquals("P51-TEST", kit.api.getPrinterName());
        IxvodorKit.waitFor("the thread that started the heartbeat ends", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().contains("ConnectedListener$1"))));
        // a GBK text frame (bad checksum) gets the printer's refusal back as text
        String query = "f\u0006\u0000\u0010\u0000\u0000";
        assertTrue(ixvodorPrinterConnectionHelper.getInstance(RuntimeEnvironment.getApplication())
                .SendByteData(query, ixvodorPrinterConnectionHelper.charsetType.GBK).startsWith(query.substring(0, 5)));

        printer.close();
        kit.waitForEvent("connected:false");
        assertEquals("reason:others", kit.events.get(0));
        assertTrue(!kit.api.isConnected());
    }

    @Test
    public void oldProtocolPrintersStayConnectedPastTheHeartbeat() throws Exception {
        for (String model : new String[]{"P50-T", "P30-T", "P70-T", "P70S-T"}) {
            StandInPrinter printer = kit.connectWifi(model);
            long end = System.currentTimeMillis() + 2500;
            IxvodorKit.waitFor("three heartbeat ticks", () -> System.currentTimeMillis() > end);
            assertTrue(model + " " + kit.events, kit.api.isConnected() && kit.events.isEmpty());
            if (!model.startsWith("P50")) assertTrue(model, printer.frames().size() >= 3);
            kit.disconnect();
            IxvodorKit.waitFor("the printer sees the close", () -> printer.connections() == 0);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sppConnectionPrintsAndCloses() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("P51-TEST");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        StandInPrinter printer = new StandInPrinter("P51-TEST");
        printer.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        kit.api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth, device);
        kit.waitForEvent("connected:true");
        assertEquals(device, kit.connected.get(0));
        IxvodorKit.waitFor("two heartbeats", () -> printer.frames().size() >= 3);
        kit.print(1, 1);
        assertEquals(IxvodorKit.LABEL_DOTS, IxvodorKit.dots(printer.labels().get(0)));
        kit.api.doCloseConnection();
        assertTrue(!kit.api.isConnected());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void serialServiceConnectsPrintsAndRefusesWhileAnotherDeviceHoldsThePrinter() throws Exception {
        Intent intent = new Intent("com.ixvodor.wewinprinter.service.ixvodorPrinterService").setPackage("com.ixvodor.wewinprinter.service");
        PrinterServiceStandIn service = Robolectric.buildService(PrinterServiceStandIn.class, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(service, PrinterServiceStandIn.class), service.onBind(intent));
        kit.api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.serialport, null);
        kit.waitForEvent("connected:true");
        assertEquals(null, kit.connected.get(0));
        assertEquals("H51-SERIAL", kit.api.getPrinterName());
        assertEquals(100, service.getBatteryLevel());

        kit.print(1, 1);
        assertEquals(Arrays.asList("printed:1", "over"), kit.events);
        assertEquals(IxvodorKit.LABEL_DOTS, IxvodorKit.dots(service.getPrinter().labels().get(0)));

        try (Socket other = new Socket("127.0.0.1", service.getPrinter().listen())) {
            IxvodorKit.waitFor("other device", () -> service.getPrinter().connections() == 1);
            kit.print(1, 1);
            // the stopped dot-array thread may report -1 first; the busy port is reported as 40
            kit.waitForEvent("failed:40:Please first disconnect the other device connected to the printer!");
        }
    }

    /** A BLE printer: services and MTU answer later on the main looper; written bytes go to a stand-in printer. */
    @Implements(BluetoothGatt.class)
    public static class PeripheralGatt extends ShadowBluetoothGatt {
        static OutputStream toPrinter;

        @Implementation
        protected boolean discoverServices() {
            new Handler(Looper.getMainLooper()).post(() -> super.discoverServices());
            return true;
        }

        @Implementation
        protected boolean requestMtu(int mtu) {
            new Handler(Looper.getMainLooper()).post(() -> super.requestMtu(mtu));
            return true;
        }

        @Implementation
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            try {
                toPrinter.write(characteristic.getValue());
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Test
    @Config(shadows = PeripheralGatt.class)
    public void bleConnectionCanBeStoppedAndThenStaysUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(device).setName("P51-BLE");

        kit.api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble, device, 3000);
        IxvodorKit.waitFor("gatt", () -> shadowOf(device).getBluetoothGatts().size() == 1);
        kit.api.doStopConnection();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        kit.waitForEvent("connected:false");

        StandInPrinter printer = new StandInPrinter("P51-BLE");
        PipedInputStream fromApp = new PipedInputStream(1 << 16);
        PeripheralGatt.toPrinter = new PipedOutputStream(fromApp);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ABF0-0000-1000-8000-00805F9B34FB"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("0000ABF1-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000ABF2-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);

        kit.events.clear();
        kit.api.doOpenConnection(ixvodorPrinterOperateAPI.ixvodorPrinterOperatePrinterType.bluetooth_ble, device, 3000);
        IxvodorKit.waitFor("gatt", () -> shadowOf(device).getBluetoothGatts().size() == 2);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(1);
        PeripheralGatt peripheral = (PeripheralGatt) shadowOf(gatt);
        peripheral.addDiscoverableService(service);
        peripheral.allowCharacteristicNotification(notify);
        Object ble = field(field(ixvodorPrinterConnectionHelper.getInstance(app), "bluetoothConnect_ble"), null);
        printer.serve(fromApp, new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                for (long end = System.currentTimeMillis() + 2000; !((BluetoothConnect_BLE) ble).isReadingBuffer(); ) {
                    if (System.currentTimeMillis() > end) throw new IOException("nobody reads");
                    Thread.yield();
                }
                notify.setValue(Arrays.copyOfRange(b, off, off + len));
                peripheral.getGattCallback().onCharacteristicChanged(gatt, notify);
            }
        });
        peripheral.notifyConnection(device.getAddress());
        kit.waitForEvent("connected:true");
        assertEquals(device, kit.connected.get(0));
        IxvodorKit.waitFor("two heartbeats", () -> printer.frames().size() >= 3);
        assertTrue(kit.api.isConnected());
    }

    private static Object field(Object owner, String name) throws Exception {
        if (name == null) return owner;
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
