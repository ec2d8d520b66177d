package com.fendario.print.Utils.nfc;

/* Parameters and working register of a CRC calculation
 * width      - number of bits of the CRC
 * init       - initial register value
 * poly       - generator polynomial
 * register   - current register value
 * reflectIn  - true = reflected input, false = normal input
 * reflectOut - true = reflected output, false = normal output
 * xorOut     - the value to XOR the output of the CRC calcs with
 */
class CrcParams {
    int width;
    long init;
    long poly;
    long register;
    boolean reflectIn, reflectOut;
    long xorOut;
}
