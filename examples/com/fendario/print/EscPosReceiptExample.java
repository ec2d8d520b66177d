/*
 * Tests the ESC/POS command builder over a real TCP socket. A server on a free loopback port takes
 * one connection and collects every byte it receives; a WifiPipe connects to that server, and an
 * ESCPOS object writes a chained receipt through the pipe. Closing the pipe ends the server's read
 * so its future can complete, and then the received bytes are printed as hex and the chain's
 * result is asserted.
 */
package com.fendario.print;

import com.fendario.print.PrintCommands.ESCPOS;
import com.fendario.print.Transmission.WifiPipe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** Prints a small receipt with ESC/POS over Wi-Fi (TCP 9100 on a real printer). */
@RunWith(RobolectricTestRunner.class)
public class EscPosReceiptExample {

    @Test
    public void printReceipt() throws Exception {
        // the printer: a socket on 127.0.0.1 that keeps what it is sent
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Runs on a pool thread: accepts one connection and reads until the sender closes it,
            // so the future only completes after pipe.close().
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket s = printer.accept()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    s.getInputStream().transferTo(out);
                    return out.toByteArray();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });

            WifiPipe pipe = new WifiPipe("127.0.0.1", printer.getLocalPort());
            ESCPOS pos = new ESCPOS(pipe);
            // The && chain stops at the first command that returns false, which leaves ok false
            // and skips the remaining commands.
            boolean ok = pos.initializePrinter()
                    && pos.setJustification((byte) '1')           // centre
                    && pos.setEmphasizedMode(true)
                    && pos.printText("小票 Receipt") && pos.printLineFeed()
                    && pos.setEmphasizedMode(false)
                    && pos.setJustification((byte) '0')           // left
                    && pos.printText("Tea x2        12.00") && pos.printLineFeed()
                    && pos.printCode128('B', "NO20260001")
                    && pos.printQRCode("https://example.com/r/20260001")
                    && pos.printFeed(60) && pos.cut();
            // Without this close the reader never reaches end of stream, and the get below times
            // out after 5 seconds.
            pipe.close();

            byte[] bytes = received.get(5, TimeUnit.SECONDS);
            System.out.println("printed " + ok + ", the printer received " + bytes.length + " bytes:");
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // Writes each byte as two upper-case hex digits and a space; for example, 27
                // becomes "1B ".
                hex.append(String.format("%02X ", b));
            }
            System.out.println(hex.toString().trim());
            assertTrue(ok);
        }
    }
}
