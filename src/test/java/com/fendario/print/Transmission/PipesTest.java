package com.fendario.print.Transmission;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.fendario.print.PrinterEnds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.fendario.print.PrinterEnds.ascii;
import static com.fendario.print.PrinterEnds.waiting;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks the three byte pipes against Robolectric or local ends. The Bluetooth pipe bonds, answers
 * a PIN request and carries bytes both ways over the shadow socket. The Wi-Fi pipe talks to a
 * local TCP printer that replies after three bytes. The USB pipe is refused without permission and
 * otherwise writes to the shadow connection. Private socket and connection fields are read by
 * reflection, so renaming them breaks these tests.
 */
@RunWith(RobolectricTestRunner.class)
public class PipesTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bluetoothPipePairsAndCarriesBytes() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // Makes the shadow's createBond report success, so the constructor can get a bond.
        shadowOf(device).setCreatedBond(true);

        // Built off the test thread with a 5 s limit, so a constructor that blocks fails the test
        // instead of hanging it.
        BluetoothPipe pipe = Executors.newSingleThreadExecutor()
                .submit(() -> new BluetoothPipe(context, MAC, "1234")).get(5, TimeUnit.SECONDS);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        // the printer asks for the PIN
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the broadcast so the pipe's receiver can set the PIN before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(ascii("1234"), shadowOf(device).getPin());

        BluetoothSocket socket = ReflectionHelpers.getField(pipe, "socket");
        // Offset 1 and length 3 must send only the middle of "xABCx".
        assertTrue(pipe.isConnected() && pipe.send(ascii("xABCx"), 1, 3));
        assertArrayEquals(ascii("ABC"), shadowOf(socket).getOutputStreamSink().readNBytes(3));
        // Bytes fed here are what the pipe's read and available see.
        shadowOf(socket).getInputStreamFeeder().write(ascii("OK"));
        byte[] reply = new byte[2];
        assertEquals(2, pipe.available());
        assertEquals(2, pipe.read(reply, 0, 2));
        assertArrayEquals(ascii("OK"), reply);
        pipe.close();

        // The single-argument constructor must check the adapter and throw before it tries to
        // connect.
        shadowOf(adapter).setEnabled(false);
        try {
            new BluetoothPipe(MAC);
            fail("Bluetooth is off");
        } catch (IOException expected) {
            assertEquals("Bluetooth is not enabled", expected.getMessage());
        }
    }

    @Test
    public void wifiPipeCarriesBytes() throws Exception {
        // 0x12 is sent only after the printer has read three bytes, so the pipe's first send must
        // come before the read.
        try (PrinterEnds.Tcp printer = new PrinterEnds.Tcp((byte) 0x12)) {
            WifiPipe pipe = new WifiPipe("127.0.0.1", printer.port());
            assertTrue(pipe.isConnected() && pipe.setTimeOut(5000));
            assertTrue(pipe.send(ascii("ABCDE"), 0, 5));
            byte[] reply = new byte[1];
            assertEquals(1, pipe.read(reply, 0, 1));
            assertEquals(0x12, reply[0]);
            pipe.close();
            // The three query-counted bytes and the rest all end up in received, five bytes in
            // all.
            assertArrayEquals(ascii("ABCDE"), printer.received());
        }
    }

    @Test
    public void usbPipeCarriesBytes() throws Exception {
        UsbDevice printer = PrinterEnds.usbPrinter();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // false means no permission, so the constructor must throw the message below.
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, false);
        try {
            new UsbPipe(context, printer);
            fail("no permission");
        } catch (Exception expected) {
            assertEquals("User has not given permission to device", expected.getMessage());
        }

        shadowOf(usbManager).addOrUpdateUsbDevice(printer, true);
        UsbPipe pipe = new UsbPipe(context, printer);
        UsbDeviceConnection connection = ReflectionHelpers.getField(pipe, "connection");
        assertTrue(pipe.isConnected() && pipe.send(ascii("ABC"), 0, 3));
        // waiting reads only what is available, which works because three bytes never fill the
        // stream.
        assertArrayEquals(ascii("ABC"), waiting(shadowOf(connection).getOutgoingDataStream()));
        pipe.close();
        // After close both checks must fail, so neither sends on a closed connection.
        assertTrue(!pipe.isConnected() && !pipe.send(ascii("ABC"), 0, 3));
    }
}
