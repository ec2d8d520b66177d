/*
 * Converts between byte arrays and hex text, and packs an int into two bytes; the NFC code uses it
 * to decode hex strings and to build length and offset fields.
 */
package com.fendario.print.Utils.nfc;

public final class HexUtils {
    public static String toHex(byte[] data) {
        String hex = "";
        for (int i = 0; i < data.length; i++) {
            // Negative bytes are shifted up by 256 so they print as 80 to ff, and 0 to 15 get a
            // leading zero, so every byte becomes two lowercase digits plus a space: {-1, 5} gives
            // "ff 05 ".
            if (data[i] < 0) {
                hex += Integer.toString(data[i] + 256, 16) + " ";
            }
            else if (data[i] <= 0xf) {
                hex += "0" + Integer.toString(data[i], 16) + " ";
            }
            else {
                hex += Integer.toString(data[i], 16) + " ";
            }
        }
        return hex;
    }
    static byte[] fromHex(String source) {
        // Spaces are removed and letters uppercased, so "0a ff" and "0AFF" both decode to {0x0A,
        // (byte)0xFF}.
        String str = source.toUpperCase().replaceAll(" ", "");
        char[] hexchar = str.toCharArray();
        char[] target = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int temp = 0;
        // A character that matches no hex digit adds 0 to its byte, and with an odd digit count
        // the last digit is never stored.
        byte[] mbuf = new byte[str.length()/2];
        { // each pair of hex digits becomes one byte
            for (int i = 0, len = str.length(); i < len; i++) {
                for (int j = 0; j <= 0xf; j++) {
                    if (hexchar[i] == target[j]) {
                        if (i % 2 == 1) {
                            temp = temp + j;
                            break;
                        }
                        if (i % 2 == 0) {
                            temp = j * 16;
                            break;
                        }
                    }
                }
                if (i % 2 == 1) {
                    mbuf[i / 2] = (byte) (temp);
                    temp = 0;
                }
            }
        }
        return mbuf;
    }

    /**
     * High byte first: 300 gives {1, 44}; for values above 65535 only the low 16 bits survive the
     * byte casts.
     */
    static byte[] intToBytes(int n) {
        byte[] b = new byte[2];
        int tmp = n / 256;
        b[0] = (byte) tmp;
        b[1] = (byte) (n - tmp * 256);
        return b;
    }
}
