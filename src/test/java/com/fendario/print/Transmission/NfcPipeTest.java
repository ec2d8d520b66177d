/*
 * Prints 40 ESC/POS lines into an NfcPipe before any tag exists, then hands it a mock ISO-DEP tag
 * and checks the APDU sequence that upload and finish produce. A Robolectric shadow of IsoDep
 * records every APDU and answers success. The test picks the data frame out of the UPDATE BINARY
 * commands, checks its header, length and padding, and decompresses it with LZO1X to compare
 * against the same text in GBK.
 */
package com.fendario.print.Transmission;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.fendario.print.PrintCommands.ESCPOS;

import org.anarres.lzo.LzoDecompressor1x;
import org.anarres.lzo.lzo_uintp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fendario.print.PrinterEnds.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcPipeTest.RecordingIsoDep.class)
public class NfcPipeTest {

    /** The printer's NFC side: records each APDU and answers 90 00. */
    @Implements(IsoDep.class)
    public static class RecordingIsoDep extends ShadowIsoDep {
        /**
         * This list is static and shared by all tests, so each test clears it first.
         */
        static final List<byte[]> apdus = new ArrayList<>();

        @Implementation
        @Override
        protected byte[] transceive(byte[] data) {
            // The array is cloned in case the caller reuses it.
            apdus.add(data.clone());
            return new byte[] {(byte) 0x90, 0x00};
        }
    }

    private static byte[] head(byte[] apdu, int n) {
        return Arrays.copyOf(apdu, n);
    }

    @Test
    public void uploadsCompressedPrintData() throws Exception {
        RecordingIsoDep.apdus.clear();
        NfcPipe pipe = new NfcPipe();
        ESCPOS printer = new ESCPOS(pipe);
        // No tag is set yet, so the pipe has to keep everything printed until upload.
        for (int i = 0; i < 40; i++) {
            assertTrue(printer.printText("NFC receipt line " + i) && printer.printLineFeed());
        }
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 40; i++) {
            // GBK here matches the encoding ESC/POS printText sends. Each printLineFeed adds one
            // 0A.
            expected.writeBytes(("NFC receipt line " + i + "\n").getBytes("GBK"));
        }
        Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[] {TagTechnology.ISO_DEP},
                new Bundle[] {new Bundle()}, 0L);
        pipe.init(tag);
        assertTrue(pipe.upload());
        assertTrue(pipe.finish());

        List<byte[]> apdus = RecordingIsoDep.apdus;
        // A SELECT by name (00 A4 04 00) with a 16-byte (0x10) data field.
        assertArrayEquals(hex("00A40400 10 F002 4657555F58584F5F7630 00000000"), apdus.get(0));
        assertArrayEquals(hex("A2418000 02"), head(apdus.get(1), 5));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int i = 2;
        // Data commands run until the first one whose P1 is FF, which ends the upload. Each one's
        // Lc byte must equal its data length, and the data pieces are joined into the frame.
        for (; apdus.get(i)[2] != (byte) 0xFF; i++) {
            assertArrayEquals(hex("00D6"), head(apdus.get(i), 2));
            assertEquals(apdus.get(i).length - 5, apdus.get(i)[4] & 0xFF);
            frame.write(apdus.get(i), 5, apdus.get(i).length - 5);
        }
        assertArrayEquals(hex("00D6FFFF01AA"), apdus.get(i));
        assertArrayEquals(hex("A2420000 04"), head(apdus.get(i + 1), 5));
        assertArrayEquals(hex("A2FE8000 02 7069"), apdus.get(i + 2));
        // Nothing may follow the final A2FE command.
        assertEquals(i + 3, apdus.size());

        // frame: 1D 81 <LZO length, little endian>, LZO1X data, zero padding to 4 bytes
        byte[] f = frame.toByteArray();
        assertArrayEquals(hex("1D81"), head(f, 2));
        // For example, bytes 2A 01 would give 0x012A = 298.
        int length = (f[2] & 0xFF) | (f[3] & 0xFF) << 8;
        assertEquals(0, f.length % 4);
        // Forty nearly identical lines should compress to under half their size.
        assertTrue(length < expected.size() / 2);
        byte[] out = new byte[expected.size()];
        lzo_uintp outLen = new lzo_uintp(out.length);
        // The data starts after the 4-byte header and ends at the stated length, so the zero
        // padding is not read. A return of 0 means success.
        assertEquals(0, LzoDecompressor1x.decompress(f, 4, length, out, 0, outLen, null));
        assertArrayEquals(expected.toByteArray(), Arrays.copyOf(out, outLen.value));
    }
}
