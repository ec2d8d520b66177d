/*
 * Builds EPL label commands as CRLF-terminated text and sends each one through printToBytes, which
 * passes it to cCException and then Print_Send and returns the result. A label starts with
 * setLabelStart, which sends N, and ends with setLabelEnd, which sends P with a copy count (1 by
 * default). Shorter overloads fill in defaults and delegate to the full forms: font 8 for text,
 * and rotation 0 for text and Code 128. The size and drawing methods return false without sending
 * when an argument is negative or out of range. printBitmap sends a GW header and then the raw
 * 1-bit raster in a second send.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.Transmission.Pipe;

public final class EPL extends Print {
    public EPL(Pipe pipe) {
        super(pipe);
    }

    private boolean printToBytes(String msg) {
        return Print_Send(cCException(msg));
    }

    public boolean setLabelStart() {
        return printToBytes("\r\nN\r\n");
    }


    /**
     * copies is not range-checked; 3 gives "\r\nP3\r\n".
     */
    public boolean setLabelEnd(int copies) {
        return printToBytes("\r\nP" + copies + "\r\n");
    }

    public boolean setLabelEnd() {
        return setLabelEnd(1);
    }

    public boolean printText(int xPosition, int yPosition, int angle, int xMul, int yMul, boolean reverse, int fontName, String printString) {
        int rotateValue = 0;
        // Only 1, 2 and 3 pass through; 0 and any other angle become rotation 0.
        switch (angle) {
            case 1:
                rotateValue = 1;
                break;
            case 2:
                rotateValue = 2;
                break;
            case 3:
                rotateValue = 3;
                break;
        }

        String printerStr = "";
        // Field order is x, y, rotation, font, xMul, yMul. For example, (10, 20, 0, 1, 2, false,
        // 8, "Hi") builds "A10,20,0,8,1,2,N,\"Hi\"".
        printerStr += "A" + xPosition + "," + yPosition + "," + rotateValue + "," + fontName + "," + xMul + "," + yMul + ",";

        // reverse picks R, otherwise N, as the field after yMul.
        if (reverse) {
            printerStr += "R,";
        } else {
            printerStr += "N,";
        }
        printerStr += "\"" + printString + "\"\r\n";
        return printToBytes(printerStr);
    }

    public boolean printText(int xPosition, int yPosition, int angle, int xMul, int yMul, boolean reverse, String printString) {
        // Delegates with font 8 fixed; the overload below also fixes the angle at 0.
        final int f_without_ofm = 8;
        return printText(xPosition, yPosition, angle, xMul, yMul, reverse, f_without_ofm, printString);
    }

    public boolean printText(int xPosition, int yPosition, int xMul, int yMul, boolean reverse, String printString) {
        return printText(xPosition, yPosition, 0, xMul, yMul, reverse, printString);
    }

    public boolean printCode128(int xPosition, int yPosition, int angle, int heightInc, int rate, boolean show, String printStr) {
        int rotateValue = 0;
        switch (angle) {
            case 1:
                rotateValue = 1;
                break;
            case 2:
                rotateValue = 2;
                break;
            case 3:
                rotateValue = 3;
                break;
        }
        String printerStr = "";
        // The fixed 1 and 2 sit between rotation and heightInc, and between heightInc and rate.
        // For example, (0, 0, 0, 2, 50, true, "A1") gives "B0,0,0,1,2,2,50,B,\"A1\"".
        printerStr += "B" + xPosition + "," + yPosition + "," + rotateValue + ",1," + heightInc + ",2," + rate + ",";
        // show=true writes B in the field before the data, and false writes N.
        if (!show) {
            printerStr += "N,";
        } else {
            printerStr += "B,";
        }
        printerStr += "\"" + printStr + "\"\r\n";
        return printToBytes(printerStr);
    }

    public boolean printCode128(int xPosition, int yPosition, int heightInc, int rate, boolean show, String printStr) {
        return printCode128(xPosition, yPosition, 0, heightInc, rate, show, printStr);
    }

    public boolean printQrCode(int xPosition, int yPosition, int magnification, int angle, String context) {
        String printerStr = "";
        // For example, (10, 20, 4, 0, "abc") sends "b10,20,Q,s4,\"abc\"" followed by CRLF.
        printerStr += "b" + xPosition + "," + yPosition + ",Q,s" + magnification + ",";

        switch (angle) {
            case 0:
                printerStr += "";
                break;
            case 2:
                printerStr += "";
                break;
            case 3:
                printerStr += "";
                break;
            default:
                printerStr += "";
                break;
        }
        printerStr += "\"" + context + "\"\r\n";

        return printToBytes(printerStr);
    }

    public boolean printBitmap(final Bitmap bitmap, int xPosition, int yPosition) {
        boolean isSucc = false;
        String xlStr = "";

        // Bytes per row, rounded up: a width of 20 gives xl=3.
        int xl = bitmap.getWidth() / 8;
        if (bitmap.getWidth() % 8 > 0) {
            xl++;
        }

        int h = bitmap.getHeight();
        byte[] data = new byte[xl * h];
        int index = 0;
        for (int i = 0; i < h; i++) {
            for (int k = 0; k < xl; k++) {
                // Each byte covers the 8 pixels starting at column k*8 of row i, so data is
                // row-major with xl bytes per row.
                data[index] = calculateChar(bitmap, k * 8, i);
                index++;
            }
        }
        xlStr = xl + "";

        // The header has no CRLF because the binary raster follows it directly as the next send.
        String printerStr = "GW" + xPosition + "," + yPosition + "," + xlStr + "," + h + ",";
        // && short-circuits, so the raster is sent only if the header send returned true.
        isSucc = printToBytes(printerStr) && Print_Send(data);
        return isSucc;
    }

    private byte calculateChar(Bitmap mBitmap, int mStartX, int mStartY) {
        byte chars = 0;
        int xl = mBitmap.getWidth();
        int len = mStartX;
        for (int j = 7; j >= 0; j--) {
            // Bit 7 is the leftmost pixel, and positions past the bitmap width are filled with 1,
            // the same value isPrintPoint gives for a light pixel.
            chars |= (len < xl ? (isPrintPoint(mBitmap.getPixel(len, mStartY))) : 1) << j;
            len++;
        }
        return chars;
    }

    private byte isPrintPoint(int color) {
        int red = (color & 0x00FF0000) >> 16;
        int green = (color & 0x0000FF00) >> 8;
        int blue = color & 0x000000FF;
        // Uses the same luminance test as the other command classes, but with inverted output: a
        // pixel below Gray gives 0 and a lighter one gives 1.
        return (byte) ((int) (red * 0.3 + green * 0.59 + blue * 0.11) < Gray ? 0 : 1);
    }

    public boolean DSTear2Cut() {
        return Print_Send(new byte[]{});
    }

    public boolean cut() {
        return Print_Send(new byte[]{});
    }

    /**
     * Both values are checked with checkRange against 0..65535 and 0..240 before anything is sent.
     * For example, (400, 24) sends "Q400,24".
     */
    public boolean setLabelLength(int length, int clearrance) {
        if (!checkRange(length, 0, 65535)) {
            return false;
        }
        if (!checkRange(clearrance, 0, 240)) {
            return false;
        }
        return printToBytes("Q" + length + "," + clearrance + "" + "\r\n");
    }

    /**
     * true sends ZT and false sends ZB.
     */
    public boolean setPrintDirection(boolean orientation) {
        if (orientation) {
            return printToBytes("ZT\r\n");
        } else {
            return printToBytes("ZB\r\n");
        }
    }

    /**
     * Only negative widths are rejected; 0 is sent as "q0".
     */
    public boolean setLabelWidth(int width) {
        if (width < 0) {
            return false;
        }
        return printToBytes("q" + width + "" + "\r\n");
    }

    public boolean disableTopOfBack() {
        return printToBytes("JB\r\n");
    }

    public boolean enableTopOfBack() {
        return printToBytes("JF\r\n");
    }

    /**
     * All five values must be non-negative. For example, (0, 0, 100, 50, 2) sends "X0,0,100,50,2".
     */
    public boolean boxDraw(int xPosition, int yPosition, int horizontal, int vertical, int lineW) {
        if (xPosition < 0 || yPosition < 0 || horizontal < 0 || vertical < 0 || lineW < 0) {
            return false;
        }
        String printerStr = "";
        printerStr += "X" + xPosition + "," + yPosition + "," + horizontal + "," + vertical + "," + lineW + "" + "\r\n";
        return printToBytes(printerStr);
    }

    /**
     * The four line methods share the same non-negative check and the same x,y,horizontal,vertical
     * layout, and differ only in their two-letter command: LO, LS (with an added lineW), LW and
     * LE.
     */
    public boolean lineDrawBlack(int xPosition, int yPosition, int horizontal, int vertical) {
        if (xPosition < 0 || yPosition < 0 || horizontal < 0 || vertical < 0) {
            return false;
        }
        String printerStr = "";
        printerStr += "LO" + xPosition + "," + yPosition + "," + horizontal + "," + vertical + "" + "\r\n";
        return printToBytes(printerStr);
    }

    public boolean lineDrawDiagonal(int xPosition, int yPosition, int horizontal, int vertical, int lineW) {
        if (xPosition < 0 || yPosition < 0 || horizontal < 0 || vertical < 0 || lineW < 0) {
            return false;
        }
        String printerStr = "";
        printerStr += "LS" + xPosition + "," + yPosition + "," + horizontal + "," + vertical + "," + lineW + "" + "\r\n";
        return printToBytes(printerStr);
    }

    public boolean lineDrawWhite(int xPosition, int yPosition, int horizontal, int vertical) {
        if (xPosition < 0 || yPosition < 0 || horizontal < 0 || vertical < 0) {
            return false;
        }
        String printerStr = "";
        printerStr += "LW" + xPosition + "," + yPosition + "," + horizontal + "," + vertical + "" + "\r\n";
        return printToBytes(printerStr);
    }

    public boolean lineDrawExclusiveOR(int xPosition, int yPosition, int horizontal, int vertical) {
        if (xPosition < 0 || yPosition < 0 || horizontal < 0 || vertical < 0) {
            return false;
        }
        String printerStr = "";
        printerStr += "LE" + xPosition + "," + yPosition + "," + horizontal + "," + vertical + "" + "\r\n";
        return printToBytes(printerStr);
    }

}
