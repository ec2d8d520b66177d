/*
 * Replacement for org.minilzo.common.LZOUtil (the minilzo Java binding the printer SDK was built
 * with, not served by any registry). It hands on to the served org.anarres.lzo:lzo-core and gives
 * the raw LZO1X-1 stream, with no header or length prefix, as minilzo's lzo1x_1_compress does.
 */
package org.minilzo.common;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

import java.util.Arrays;

public class LZOUtil {

    public static byte[] lzo1xCompress(byte[] in) {
        LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        byte[] out = new byte[in.length + in.length / 16 + 67];
        lzo_uintp outLen = new lzo_uintp();
        int result = compressor.compress(in, 0, in.length, out, 0, outLen);
        if (result != 0) {
            throw new IllegalStateException("LZO1X compression failed: " + result);
        }
        return Arrays.copyOf(out, outLen.value);
    }
}
