/*
 * Renders ExtapiKit's sample label with BitmapUtils and checks that each block kind leaves black
 * pixels in its own area, that empty areas stay white, and that a 90° orientation swaps the width
 * and height. It also renders the same label twice with different last arguments and checks the
 * bitmaps are equal and the label is unchanged.
 */
package cn.com.ixvodor.extapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import cn.com.ixvodor.extapi.bitmap.BitmapUtils;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.universal.WwCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelRenderTest {
    /**
     * Dots per millimetre. At this density the 40 × 24 mm label becomes 319 × 191 pixels.
     */
    private static final float DOTS = WwCommon.DPIDots.Dots8.getValue();

    /** Black pixels in the area (mm) of the bitmap. */
    private static int black(Bitmap b, float x, float y, float w, float h) {
        int n = 0;
        // Millimetre edges are scaled and truncated. For example, x = 1, w = 20 covers columns
        // (int) DOTS up to, but not including, (int) (21 × DOTS).
        for (int py = (int) (y * DOTS); py < (int) ((y + h) * DOTS); py++) {
            for (int px = (int) (x * DOTS); px < (int) ((x + w) * DOTS); px++) {
                int c = b.getPixel(px, py);
                // A pixel counts as black when its alpha is over 128 and its blue channel is under
                // 128, so transparent pixels never count.
                if ((c >>> 24) > 128 && (c & 0xFF) < 128) n++;
            }
        }
        return n;
    }

    @Test
    public void everyBlockKindIsDrawnBlackWhereItStands() {
        Label label = ExtapiKit.label();
        Bitmap bitmap = BitmapUtils.createLabelBitmap(label, DOTS, false, false);
        assertEquals(319, bitmap.getWidth());
        assertEquals(191, bitmap.getHeight());
        assertTrue(black(bitmap, 1, 1, 20, 6) > 300);                 // text
        assertTrue(black(bitmap, 1, 8, 24, 5) > 1000);                // CODE128
        assertTrue(black(bitmap, 28, 1, 10, 10) > 1000);              // QR code
        // The 8 × 8 black bitmap is scaled to fill the 4 × 4 mm box, giving 31 × 31 black pixels.
        assertEquals(31 * 31, black(bitmap, 28, 13, 4, 4));           // graphic, scaled to 4 x 4 mm
        // The line covers the full 191-pixel width of its box and 3 rows.
        assertEquals(191 * 3, black(bitmap, 1, 15, 24, 0.5f));        // line
        assertTrue(black(bitmap, 1, 17, 24, 5) > 300);                // rectangle outline
        // Only the 0.5 mm outline is drawn, so a region inset 1 mm on every side stays white.
        assertEquals(0, black(bitmap, 2, 18, 22, 3));                 // and its inside
        assertTrue(black(bitmap, 26, 18, 14, 6) > 100);               // text sharing the smallest font
        // The area to the right of the graphic holds no block and must stay white.
        assertEquals(0, black(bitmap, 33, 13, 7, 4));

        label.oritention = WwCommon.Oritention.Oritention90;
        Bitmap turned = BitmapUtils.createLabelBitmap(label, DOTS, false, false);
        assertEquals(191, turned.getWidth());
        assertEquals(319, turned.getHeight());
    }

    @Test
    public void renderingALabelTwiceGivesTheSameBitmapAndLeavesTheLabelAsItWas() {
        Label label = ExtapiKit.label();
        // The renders differ only in their last argument. Checking the width and block count
        // afterwards shows that neither call changed the label.
        Bitmap first = BitmapUtils.createLabelBitmap(label, DOTS, false, true);
        Bitmap second = BitmapUtils.createLabelBitmap(label, DOTS, false, false);
        assertEquals(40, label.labelWidth, 0);
        assertEquals(6, label.blocks.length);
        assertEquals(first.getWidth(), second.getWidth());
        assertTrue(first.sameAs(second));
    }
}
