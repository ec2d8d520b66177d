package com.fendario.print.Utils.nfc;

import java.util.Arrays;

/* Crc32 class is used to calculate CRC-32 values on byte[] input data.
 * Call the static compute method with a byte[] to get the CRC-32 value.
 */
public final class Crc32 {

    /* reflect() returns 'in' with its lowest 'width' bits in reversed order
     */
    static long reflect(long in, int width) {
        // Bits above width keep their value from in.
        long out = in;
        for (int i = 0; i < width; i++) {
            if ( (in & 0x01) != 0 )
                out |= bit(width-1-i);
            else
                out &= ~bit(width - 1 - i);
            in >>= 1;
        }
        return out;
    }

    static long bit(int b) {
        return 1l << b;
    }

    /* mask() returns a value with the lowest 'width' bits set, used to keep
     * the register within the CRC width
     */
    static long mask(CrcParams crc) {
        // Built as ((1 << (w-1)) - 1) << 1 | 1 so width 64 never shifts by 64; width 32 gives
        // 0xFFFFFFFF.
        long mask = bit(crc.width - 1);
        mask = (mask - 1) << 1;
        mask |= 1;
        return mask;
    }

    /* init() initialises the calculation register
     */
    static void init(CrcParams crc) {
        crc.register = crc.init;
    }

    /* update() input byte gets incorporated into the CRC calculations
     */
    static void update(CrcParams crc, int inByte) {
        long input = inByte;
        long msb = bit(crc.width - 1);

        /* Input data reflected if reflectIn is true
         */
        if(crc.reflectIn) {
            input = reflect(input, 8);
        }
        // Width must be at least 8, since the byte is XORed into the top eight bits of the
        // register.
        crc.register ^= input << (crc.width - 8);
        int bits = 8;

        /* loop through input byte 8 bits
         */
        while( bits > 0 ){
            /* if msb of register is set, shift and apply the poly, else just shift
             */
            if((crc.register & msb) != 0)
                crc.register = (crc.register << 1) ^ crc.poly;
            else
                crc.register <<= 1;
            crc.register &= mask(crc);
            bits--;
        }

    }

    /* finish() after input data has been updated, finish() applies the XorOut
     * value and returns a result
     */
    static long finish(CrcParams crc) {
        long result;
        /* result is reflected if reflectOut flag is true
         */
        if(crc.reflectOut)
            result = (crc.xorOut ^ reflect(crc.register, crc.width));
        else
            result = (crc.xorOut ^ crc.register);
        return result;
    }

    /* compute(data) accepts a byte[] and returns the CRC32 result
     */
    public static long compute(byte[] b) {
        CrcParams crc = new CrcParams();
        int i = 0;
        int crcBytes = 0;
        byte[] temp = new byte[4];
        crc.width = 32;
        crc.poly = 0x04C11DB7;
        crc.init = 0xFFFFFFFF;
        crc.reflectIn = false;
        crc.reflectOut = false;
        crc.xorOut = 0x0000000000000000l;
        init(crc);
        // Input is read as 32-bit little-endian words, and each word is fed from its high byte, so
        // bytes 01 02 03 04 go in as 04, 03, 02, 01.
        for (i = 0; i < b.length; i+=4) {
            Arrays.fill(temp, (byte) 0);
            for (int q = i; q < b.length && q < i + 4; q++) {
                temp[q - i] = b[q];
            }
            crcBytes = 0;
            for (int k = 0; k < 4; k++) {
                crcBytes += ((temp[k] & 0xffl) << k*8);
            }
            if (crc.reflectIn == false && b.length - i < 4)
                crcBytes <<= (4 - (b.length - i)) * 8;
            for (int j = 0; j < 4; j++) {
                // Ends once the real bytes are used up, so padding zeros never reach update.
                if (i + j >= b.length)
                    return finish(crc);
                char rightShift;
                if (crc.reflectIn == false) {
                    rightShift = (char)((0xFF000000 & crcBytes) >>> 24);
                    crcBytes <<= 8;
                } else {
                    rightShift = (char)(0x000000FF & crcBytes);
                    crcBytes >>= 8;
                }
                update(crc, (int)rightShift);
            }
        }
        return finish(crc);
    }
}
