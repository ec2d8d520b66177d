package com.fendario.print.Utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.fendario.print.Utils.TableUtils.TableBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Draws onto bitmaps with the drawing utilities and judges the result by counting dark pixels,
 * where a red channel under 128 counts as dark. The canvas is checked for text, a full-width line
 * and barcodes that succeed or are refused. The table builder is checked for width, borders
 * between cells and rows that wrap. The two halftone methods are checked on an image of known gray
 * levels and on flat mid-gray.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {

    /** Number of dark pixels in the rectangle [x0,x1) x [y0,y1). */
    private static int dark(Bitmap b, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += Color.red(b.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void canvasTableAndHalftone() {
        CanvasUtils canvas = new CanvasUtils(300, 200);
        canvas.setFontSize(24);
        canvas.drawText(10, 0, "Hi");
        canvas.drawHorizontalLine(0, 40, 300);
        assertTrue(canvas.drawCode128(0, 50, 200, 40, "NO123"));
        assertTrue(canvas.drawQRCode(210, 50, 80, "二维码"));
        // Code128 cannot encode these characters, so the call returns false.
        assertFalse(canvas.drawCode128(0, 50, 200, 40, "条码"));
        Bitmap page = canvas.getBitmap();
        assertTrue(dark(page, 10, 0, 60, 35) > 20);
        // A one-pixel line across the 300-pixel canvas gives exactly 300 dark pixels in row 40.
        assertEquals(300, dark(page, 0, 40, 300, 41));
        assertTrue(dark(page, 0, 50, 200, 90) > 1000);
        assertTrue(dark(page, 210, 50, 290, 130) > 500);
        // The canvas below y = 140 must stay white.
        assertEquals(0, dark(page, 0, 140, 300, 200));

        Bitmap table = new TableBuilder().addCell("a", 100).addCell("bb", 120, true)
                .addCell("line one line two line three", 220, true).build();
        // The widest row is 220, and 4 more dots come from the borders.
        assertEquals(224, table.getWidth());
        int row1 = 5; // the border under the first row
        // The scan moves down column 50 from y = 5 until it reaches the first dark pixel, taken as
        // the border under row one.
        while (dark(table, 50, row1, 51, row1 + 1) == 0) {
            row1++;
        }
        // the first row is split at x = 100 (4-dot borders), the second row, one cell of wrapped text, is not
        assertTrue(dark(table, 101, 4, 103, row1 - 2) == 2 * (row1 - 6));
        assertEquals(0, dark(table, 101, row1 + 4, 103, table.getHeight() - 4));
        // The wrapped row must be more than 20 dots taller than the first row.
        assertTrue(table.getHeight() - row1 > row1 + 20);
        assertTrue(dark(table, 4, row1 + 4, 220, table.getHeight() - 4) > 100);
        // cells that never end their row still make one row
        Bitmap open = new TableBuilder().addCell("a", 100).addCell("bb", 120).build();
        assertEquals(224, open.getWidth());
        assertTrue(dark(open, 4, 4, 220, open.getHeight() - 4) > 10);

        // Otsu splits 16 dots of gray 50 and 24 of gray 100 from 24 of gray 200
        Bitmap levels = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 8; y++) {
            int g = y < 2 ? 50 : y < 5 ? 100 : 200;
            for (int x = 0; x < 8; x++) {
                levels.setPixel(x, y, Color.rgb(g, g, g));
            }
        }
        // A threshold between 100 and 200 darkens the 16 dots in rows 0 and 1 and the 24 in rows 2
        // to 4, 40 in all.
        Bitmap split = HalfTone.Otsu(levels);
        assertEquals(40, dark(split, 0, 0, 8, 5));
        assertEquals(0, dark(split, 0, 5, 8, 8));

        Bitmap gray = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.rgb(128, 128, 128));
        Bitmap dithered = HalfTone.FloydSteinberg(gray);
        int black = dark(dithered, 0, 0, 8, 8);
        // Dithered mid-gray must be neither all white nor all black: between 16 and 48 of the 64
        // dots are black.
        assertTrue(black > 16 && black < 48);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // Alpha is forced to opaque so that only the colour is compared.
                int c = dithered.getPixel(x, y) | 0xFF000000;
                assertTrue(c == Color.BLACK || c == Color.WHITE);
            }
        }
    }
}
