/*
 * Sends ESC/P-style binary control sequences, built as byte arrays, through Print_Send. Vertical
 * feeds, barcodes and text go instead through sendEqual with an expected length. Positioning
 * chains advancePosition, which feeds vertically in steps of at most 255 units, with setHP for
 * horizontal placement, and setLocation runs the two in that order. printBitmap cuts an image into
 * 24-dot bands, packs each pixel column of a band into three bytes, calls setHP before each band
 * and setHP(0) at the end. Several setters check their numeric limits first and return false
 * without sending.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;
import android.util.Log;

import com.fendario.print.Transmission.Pipe;

import java.util.Arrays;

public final class ESCP extends Print {
    public ESCP(Pipe pipe) {
        super(pipe);
    }



    public boolean setCharSpaceDefault() {
        return Print_Send(new byte[]{0x1C, 0x53, 0, 0});
    }


    /**
     * Accepts 0..127, sent as the last byte after the 0x1C 0x53 0 prefix.
     */
    public boolean setCharSpace(int space) {
        if (space > 127 || space < 0) {
            return false;
        }
        return Print_Send(new byte[]{0x1C, 0x53, 0, (byte) space});
    }

    public boolean setLocation(int x, int y) {
        if (x < 0 || y < 0) {
            return false;
        }
        // The vertical feed goes first. If it fails the method returns false and no horizontal
        // command is sent.
        if (!advancePosition(y)) {
            return false;
        }
        return setHP(x);
    }

    /**
     * Feeds in 255-unit steps. For y=600, 600/255=2 sends of 0xFF cover 510 units, then 600%255=90
     * covers the rest. For y=510 the final send carries 0.
     */
    public boolean advancePosition(int y) {
        byte[] cmd;
        if (y >= 255) {
            for (int i = 0; i < y / 255; i++) {
                cmd = new byte[]{0x1B, 0x4A, (byte) 0xFF};
                if (!sendEqual(cmd, 3)) {
                    return false;
                }
            }
        }
        byte[] buffer = new byte[]{0x1B, 0x4A, (byte) (y % 255)};
        return sendEqual(buffer, 3);
    }

    /**
     * Uses the same chunking as advancePosition, but with 0x1B 0x6A and Print_Send instead of
     * sendEqual.
     */
    public boolean reversePosition(int y) {
        byte[] cmd;
        if (y >= 255) {
            for (int i = 0; i < y / 255; i++) {
                cmd = new byte[]{0x1B, 0x6A, (byte) 0xFF};
                if (!Print_Send(cmd)) {
                    return false;
                }
            }
        }
        cmd = new byte[]{0x1B, 0x6A, (byte) (y % 255)};
        return Print_Send(cmd);
    }

    /**
     * x is divided by 3 and sent low byte first. x=300 gives 100, sent as {100, 0}; x=900 gives
     * 300, sent as {44, 1}.
     */
    public boolean setAHP(int x) {
        int temp = x / 3;
        return Print_Send(new byte[]{0x1B, 0x24, (byte) (temp % 256), (byte) (temp / 256)});
    }

    /**
     * Unlike setAHP, x is sent undivided, low byte first.
     */
    public boolean setRHP(int x) {
        return Print_Send(new byte[]{0x1B, 0x5C, (byte) (x % 256), (byte) (x / 256)});
    }

    /**
     * Values up to 2448 use only the absolute command. For x=3000, setAHP(2448) sends 816, then
     * setRHP(552) moves the rest; the relative part is only sent if the first call succeeds.
     */
    public boolean setHP(int x) {
        if (x <= 2448) {
            return setAHP(x);
        }
        return setAHP(2448) && setRHP(x - 2448);
    }

    public boolean printCode128(int leftLength, int topHeight, int modWidth, int modWide, boolean isTextShown,
                                String barcode) {
        // The barcode is sent only if positioning succeeded.
        return setLocation(leftLength, topHeight) && printCode128(modWidth, modWide, isTextShown, barcode);
    }

    public boolean printCode128(int modWidth, int modHeight, boolean isTextShown, String barcode) {
        // Requires modWidth 2..5, modHeight 1..9 and a non-null barcode of 1..232 characters.
        if (modWidth < 2 || modWidth > 5 || modHeight < 1 || modHeight > 9 || barcode == null || barcode.equals("")
                || barcode.length() > 232 || barcode.length() < 1) {
            return false;
        }

        byte showFlag;
        if (isTextShown) {
            showFlag = 3;
        } else {
            showFlag = 1;
        }

        byte mode;
        // An all-digit string of even length selects 0x8A, anything else 0x89. "1234" gives 0x8A;
        // "123" and "12A4" give 0x89.
        if (barcode.matches("[0-9]+") && barcode.length() % 2 == 0) {
            mode = (byte) 0x8A;
        } else {
            mode = (byte) 0x89;
        }

        // The header's length byte is the encoded byte count plus one, so "1234" gives 5. It
        // follows cCException's output, not the string length.
        final byte[] tempBuffer = cCException(barcode);
        // header and data are sent separately; both are always sent
        boolean headSent = sendEqual(new byte[]{0x1C, 0x50, 0x08, (byte) modWidth, (byte) modHeight, showFlag,
                (byte) (tempBuffer.length + 1), mode}, 8);
        boolean dataSent = sendEqual(tempBuffer, tempBuffer.length);

        return headSent && dataSent;
    }


    public boolean setFontSize(int doubleWidth, int doubleHeight) {
        if (doubleWidth < 1 || doubleHeight < 1 || doubleWidth > 4 || doubleHeight > 4) {
            return false;
        }
        // Both values must be 1..4, and height goes before width in the command.
        final byte[] buffer = new byte[]{0x1B, 0x65, (byte) doubleHeight, (byte) doubleWidth};
        return Print_Send(buffer);
    }

    public boolean scaleCharacters(int width, int height) {
        // (0, 0) sends the reset form. Otherwise both values must be 8..96, so (0, 8) or (8, 100)
        // is rejected.
        if (width == 0 && height == 0) {
            return Print_Send(new byte[]{0x1C, 0x65, 0, 0});
        }
        if (width < 8 || width > 96 || height < 8 || height > 96) {
            return false;
        }
        final byte[] buffer = new byte[]{0x1C, 0x65, (byte) width, (byte) height};
        return Print_Send(buffer);
    }

    public boolean setFontBold(boolean isFontBold) {
        if (isFontBold) {
            return Print_Send(new byte[]{0x1B, 0x45});
        } else {
            return Print_Send(new byte[]{0x1B, 0x46});
        }
    }

    public boolean setFontItalic(boolean isFontItalic) {
        if (isFontItalic) {
            return Print_Send(new byte[]{0x1B, 0x34});
        } else {
            return Print_Send(new byte[]{0x1B, 0x35});
        }
    }

    /**
     * Type 2 and every unlisted type send ESC P, 3 sends ESC M and 4 sends ESC g.
     */
    public Boolean setCharDistance(int type) {
        switch (type) {
            case 2:
                return Print_Send(new byte[]{0x1B, 0x50});
            case 3:
                return Print_Send(new byte[]{0x1B, 0x4D});
            case 4:
                return Print_Send(new byte[]{0x1B, 0x67});
            default:
                return Print_Send(new byte[]{0x1B, 0x50});
        }
    }

    public boolean setLineSpacing(int skyline) {
        // Only the low 8 bits of skyline are sent, so 300 becomes 44.
        return Print_Send(new byte[]{0x1B, 0x33, (byte) skyline});
    }

    public boolean setLineSpacing8LPI() {
        return Print_Send(new byte[]{0x1B, 0x30});
    }

    public boolean setLineSpacing6LPI() {
        return Print_Send(new byte[]{0x1B, 0x32});
    }

    public boolean formFeed() {
        return Print_Send(new byte[]{0x0C});
    }

    public boolean carriageReturn() {
        return Print_Send(new byte[]{0x0D});
    }

    public boolean lineFeed() {
        return Print_Send(new byte[]{0x0A});
    }


    /**
     * Feeds down y first, then prints 24-dot bands. A band is sent only if it has a non-white
     * pixel, and a vertical feed follows every band.
     */
    public boolean printBitmap(Bitmap totalsrc, int x, int y) {
        if (!advancePosition(y)) {
            return false;
        }

        // Three bytes per pixel column: one per 8-row slice of the 24-row band.
        byte[] width = new byte[totalsrc.getWidth() * 3];
        // The width goes into the header low byte first: 600 pixels gives {88, 2}.
        byte[] head = {0x1B, 0x2A, 0x27, (byte) (totalsrc.getWidth() % 256), (byte) (totalsrc.getWidth() / 256)};
        byte[] foot = {0x1B, 0x4A, 0x18};

        int pixes_lenght = totalsrc.getWidth() * 24;
        int[] pixes = new int[pixes_lenght];
        // For a height of 50: a=2, temps=48, totalHeight=72 and w=48, so the bands start at 0, 24
        // and 48, and the last band reads only 2 rows. For a height of 48, a=0 and w=48 is never
        // reached.
        int a = totalsrc.getHeight() % 24;
        int temps = totalsrc.getHeight() - a;

        int totalHeight = totalsrc.getHeight() + (a > 0 ? (24 - a) : 0);
        int w = a != 0 ? totalHeight - 24 : totalHeight;
        for (int i = 0; i < totalHeight; i += 24) {

            if (i < temps) {
                totalsrc.getPixels(pixes, 0, totalsrc.getWidth(), 0, i, totalsrc.getWidth(), 24);
            } else {
                // The rows below the partial band's a real rows are set to white, so they print no
                // dots.
                Arrays.fill(pixes, a * totalsrc.getWidth(), pixes_lenght, 0xFFFFFF);
                totalsrc.getPixels(pixes, 0, totalsrc.getWidth(), 0, i, totalsrc.getWidth(), a);
            }
            int len = 0;
            boolean empty = false;
            for (len = 0; len < pixes_lenght; len++) {
                // Tests only the low 24 bits, so alpha is ignored. A band counts as blank only
                // when every pixel is pure white.
                if ((pixes[len] & 0xFFFFFF) < 0xFFFFFF) {
                    empty = true;
                    break;
                }
            }

            if (empty) {
                int src1 = 0;
                for (int j = 0; j < totalsrc.getWidth(); j++) {
                    // The three bytes come from rows 0-7, 8-15 and 16-23 of column j; each offset
                    // is a multiple of the width into the band array.
                    width[src1++] = compressColor(pixes, j, totalsrc.getWidth());
                    width[src1++] = compressColor(pixes, j + totalsrc.getWidth() * 8, totalsrc.getWidth());
                    width[src1++] = compressColor(pixes, j + totalsrc.getWidth() * 16, totalsrc.getWidth());
                }
                setHP(x);
                Print_Send(head);
                Print_Send(width);
            }
            // Every band feeds 24 units (0x18) except the last partial band, which feeds only a.
            // With a height of 50, the final feed is 2.
            if (i == w) {
                foot[2] = (byte) a;
            }
            Print_Send(foot);

        }
        return setHP(0);
    }

    /**
     * Walks down one column by stepping the index by w. Bit 7 holds the top row of the 8-row
     * slice, and a dark pixel sets 1.
     */
    private byte compressColor(int[] colors, int j, int w) {
        int len = j;
        byte chars = 0;
        for (int k = 7; k >= 0; k--) {

            if (len >= 17280) {
                Log.e("ESCP", "over");
            }
            chars |= isPrintPoint(colors[len]) << k;
            len += w;
        }
        return chars;
    }

    private byte calculateChar(Bitmap mBitmap, int mWidth, int mStartX, int mStartY) {
        byte chars = 0;
        for (int j = 7; j >= 0; j--) {
            chars |= (mStartY >= mWidth ? 0 : (isPrintPoint(mBitmap.getPixel(mStartX, mStartY)))) << j;
            mStartY++;
        }
        return chars;
    }

    /**
     * Same luminance test as the other command classes: a truncated 0.3R + 0.59G + 0.11B below
     * Gray gives 1.
     */
    private byte isPrintPoint(int color) {
        int red = (color & 0x00FF0000) >> 16;
        int green = (color & 0x0000FF00) >> 8;
        int blue = color & 0x000000FF;
        return (byte) ((int) (red * 0.3 + green * 0.59 + blue * 0.11) < Gray ? 1 : 0);
    }

    public boolean printText(String text) {
        // The text is encoded by cCException, and sendEqual is told to expect that many bytes.
        byte[] buffer = cCException(text);
        return sendEqual(buffer, buffer.length);

    }

    public boolean setSpeedMode(int mode) {
        // Only modes 0, 1 and 2 are sent.
        if (mode != 0 && mode != 1 && mode != 2) {
            return false;
        } else {
            return Print_Send(new byte[]{(byte) 0x1b, (byte) 0x78, (byte) mode});
        }
    }

    public boolean reset() {
        return Print_Send(new byte[]{0x1B, 0x40});
    }

    public boolean setLeftMargin(int left) {
        // Only the upper limit is checked; values up to 255 go out as one byte.
        if (left > 255) {
            return false;
        } else {
            return Print_Send(new byte[]{0x1B, 0x6C, (byte) left});
        }
    }

    public boolean setRightMargin(int right) {
        // Same check as setLeftMargin, using 0x1B 0x51.
        if (right > 255) {
            return false;
        } else {
            return Print_Send(new byte[]{0x1B, 0x51, (byte) right});
        }
    }

    public boolean setPageLenOnce(int len) {
        // len is doubled and sent low byte first: 200 becomes 400, sent as {144, 1}.
        len *= 2;
        return Print_Send(new byte[]{0x1B, 0x28, 0x43, 0x02, 0x00, (byte) (len % 256), (byte) (len / 256)});
    }

    public boolean setPageLen(int len) {
        len *= 2;
        return Print_Send(new byte[]{});
    }

    public boolean setPrintVertical() {
        return Print_Send(new byte[]{0x1C, 0x4A});
    }

    public boolean setPrintHorizontal() {
        return Print_Send(new byte[]{0x1C, 0x4B});
    }

    public boolean cut() {
        return Print_Send(new byte[]{0x1B, 0x69});
    }

    public boolean cut2() {
        return Print_Send(new byte[]{0x1B, 0x6D});
    }
}
