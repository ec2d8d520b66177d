/*
 * Reports whether hex text decodes to a first byte of 2; null gives false.
 */
package com.fendario.print.Utils.nfc;

public final class HexValidator {
    public boolean startsWithTwo(String hex) {
        if (hex != null) {
            return 2 == HexUtils.fromHex(hex)[0];
        }
        return false;
    }
}
