/*
 * Builds CPCL label commands as CRLF-terminated text lines and sends each one over the Pipe given
 * to the constructor. Every line first goes through the inherited cCException and then to
 * Print_Send, and each public method returns Print_Send's result. A label is opened by
 * setLabelStart and printed by setLabelEnd, with text, barcode, QR, alignment, width and bitmap
 * commands sent between them. printBitmap packs an Android Bitmap into a 1-bit, row-major raster,
 * thresholded against the inherited Gray value, and sends it as one hex-encoded EG line.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.Transmission.Pipe;

public final class CPCL extends Print {
    public CPCL(Pipe pipe) {
        super(pipe);
    }


    /**
     * Sends the header line: fixed 0 200 200 fields followed by i and k. For example, i=0 and
     * k=400 give "! 0 200 200 0 400". It opens a label, which setLabelEnd later prints.
     */
    public boolean setLabelStart(int i, int k) {
        return Print_Send(cCException("! 0 200 200 " + i + " " + k + "\r\n"));
    }


    public boolean setLabelEnd() {
        return Print_Send(cCException("PRINT\r\n"));
    }

    public boolean formFeed() {
        return Print_Send(cCException("FORM\r\n"));
    }

    public boolean printText(int xPosition, int yPosition, int degree, int width, int height, String printTxt) {
        String mString;
        String typeStr;
        // Only 90, 180 and 270 select a rotated command; 0 and every other value fall back to
        // plain TEXT.
        switch (degree) {
            case 90:
                typeStr = "TEXT90 ";
                break;
            case 180:
                typeStr = "TEXT180 ";
                break;
            case 270:
                typeStr = "TEXT270 ";
                break;
            default:
                typeStr = "TEXT ";
                break;
        }
        // Fields go out in the order command, width, height, x, y, text. For example, (10, 20, 0,
        // 4, 0, "Hi") gives "TEXT 4 0 10 20 Hi".
        mString = typeStr + width + " " + height + " " + xPosition + " " + yPosition + " " + printTxt + "\r\n";
        return Print_Send(cCException(mString));
    }



    public boolean scaleCharacters(int width, int height) {
        String PrinterStr = "";
        PrinterStr = "SETMAG " + width + " " + height + "\r\n";
        return Print_Send(cCException(PrinterStr));
    }

    public boolean printCode128(int xPosition, int yPosition, int height, int width, String code) {
        return Print_Send(cCException("BARCODE 128 " + width + " 2 " + height + " " + xPosition + " " + yPosition + " " + code + "\r\n"));
    }

    public boolean printCode128Setting(boolean isPrint, Integer font, Integer dot) {
        String printerStr;
        if (isPrint) {
            printerStr = "BARCODE-TEXT " + font + " 0 " + dot + "\r\n";
        } else {
            printerStr = "BARCODE-TEXT OFF" + "\r\n";
        }
        return Print_Send(cCException(printerStr));
    }

    public boolean printQRCode(int xPosition, int yPosition, int size, String fix, String code) {
        String qrStr = "BARCODE QR " + xPosition + " " + yPosition + " M 2 U " + size + "\r\n";

        // The default label shares the M case, so any value other than L, Q or H (including
        // lower-case "l") gives level M. A null fix throws NullPointerException from the String
        // switch.
        switch (fix) {
            default:
            case "M":
                qrStr += "M" + "A," + code + "\r\nENDQR\r\n";
                break;
            case "L":
                qrStr += "L" + "A," + code + "\r\nENDQR\r\n";
                break;
            case "Q":
                qrStr += "Q" + "A," + code + "\r\nENDQR\r\n";
                break;
            case "H":
                qrStr += "H" + "A," + code + "\r\nENDQR\r\n";
                break;

        }
        return Print_Send(cCException(qrStr));
    }

    public boolean setAlignment(String alignment) {
        // As in printQRCode, any value other than "center" or "right" sends LEFT, and a null
        // alignment throws NullPointerException.
        switch (alignment) {
            case "center":
                return Print_Send(cCException("CENTER\r\n"));
            case "right":
                return Print_Send(cCException("RIGHT\r\n"));
            default:
            case "left":
                return Print_Send(cCException("LEFT\r\n"));
        }
    }

    public boolean setLabelWidth(int width) {
        return Print_Send(cCException("PAGE-WIDTH " + width + "\r\n"));
    }


    public boolean printBitmap(int xPosition, int yPosition, final Bitmap bitmap) {
        boolean isSucc;
        String xlStr = "";
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Bytes per row, rounded up. A width of 10 gives xl=2, so the last 6 bits of every row are
        // padding.
        int xl = w / 8;
        if (w % 8 > 0) {
            xl++;
        }
        int index = 0;
        byte[] cmd = new byte[xl * h];
        int[] pixes = new int[w];
        for (int i = 0; i < h; i++) {
            bitmap.getPixels(pixes, 0, w, 0, i, w, 1);
            int len = 0;
            for (int k = 0; k < xl; k++) {
                cmd[index] = 0;
                byte chars = 0;
                for (int j = 7; j >= 0; j--) {
                    // Bit 7 holds the leftmost pixel of each 8-pixel group. A dark pixel sets 1,
                    // and positions at or past the width stay 0.
                    chars |= (len < w ? (isPrintPoint(pixes[len])) : 0) << j;
                    len++;
                }
                cmd[index] = chars;
                index++;
            }
        }
        xlStr = byte2HexStr(cmd);
        // The EG line carries bytes per row, row count, position, and the whole raster as hex, all
        // on one line.
        isSucc = Print_Send(cCException("EG " + xl + " " + h + " " + xPosition + " " + yPosition + " " + xlStr + "\r\n"));
        return isSucc;
    }

    private byte calculateChar(Bitmap mBitmap, int mStartX, int mStartY) {
        byte chars = 0;
        int xl = mBitmap.getWidth();
        int len = mStartX;
        for (int j = 7; j >= 0; j--) {
            chars |= (len < xl ? (isPrintPoint(mBitmap.getPixel(len, mStartY))) : 0) << j;
            len++;
        }
        return chars;
    }

    /**
     * Truncated weighted luminance 0.3R + 0.59G + 0.11B, with alpha ignored; a value below the
     * inherited Gray counts as a dot. White gives 255 and black gives 0.
     */
    private byte isPrintPoint(int color) {
        int red = (color & 0x00FF0000) >> 16;
        int green = (color & 0x0000FF00) >> 8;
        int blue = color & 0x000000FF;
        return (byte) ((int) (red * 0.3 + green * 0.59 + blue * 0.11) < Gray ? 1 : 0);
    }

    /**
     * Each byte becomes exactly two upper-case hex digits. 0x05 gives "5" padded to "05", and -1
     * masked to 0xFF gives "FF", so the string is twice the array length.
     */
    private String byte2HexStr(byte[] c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < c.length; i++) {
            String str = Integer.toHexString(c[i] & 0xFF);
            if (str.length() == 1)
                str = "0".concat(str);
            sb.append(str);
        }
        return sb.toString().toUpperCase().trim();
    }

}
