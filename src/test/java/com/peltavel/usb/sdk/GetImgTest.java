/*
 * Tests that GetImg.ShowBmp composes a card image from fields read through HkOtgApi. card writes
 * the fields to a temporary file, names it in the hkotg.card system property while init and
 * ReadCard run, and then clears the property. photo supplies a known portrait, and dark counts
 * pixels whose green channel is below 128, which catches black text and the red square but not
 * white. Native graphics mode makes the drawing and the image encoding produce real pixels.
 */
package com.peltavel.usb.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GetImgTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    /** A card as the reader gives it (its strings are built at run time, as on the device). */
    private HkIDCardInfo card(String fields) throws Exception {
        File file = dir.newFile();
        Files.write(file.toPath(), fields.getBytes(StandardCharsets.UTF_8));
        // The property is cleared in finally, so later calls and tests start without it even when
        // an assertion fails.
        System.setProperty("hkotg.card", file.getPath());
        try {
            HkOtgApi reader = new HkOtgApi(new Handler(Looper.getMainLooper()), context);
            HkIDCardInfo info = new HkIDCardInfo();
            // init and ReadCard must each return 1 for the read to count.
            assertEquals(1, reader.init());
            assertEquals(1, reader.ReadCard(info, 200, 1300));
            return info;
        } finally {
            System.clearProperty("hkotg.card");
        }
    }

    /** A photo: white ground, a red square in the middle. */
    private static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(102, 126, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        for (int x = 40; x < 60; x++) {
            for (int y = 50; y < 70; y++) {
                photo.setPixel(x, y, Color.RED);
            }
        }
        return photo;
    }

    /** Dark pixels in rows [y0,y1) of the image. */
    private static int dark(Bitmap b, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // White (green 255) is not dark; black and pure red (green 0) are.
                n += Color.green(b.getPixel(x, y)) < 128 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void composesTheFrontOverTheBack() throws Exception {
        HkIDCardInfo info = card("peopleName=张三\nsex=男\npeople=汉\nbirthDay=19900101\naddr=北京市东城区1号\n"
                + "IDCard=110101199001011234\ndepartment=北京市公安局\nstrartDate=20200101\nendDate=20400101\n");
        // The result stacks front and back: 420 = 2 * 210, with the back starting at y 210.
        Bitmap card = GetImg.ShowBmp(info, context, 1, dir.getRoot().getPath(), photo());
        assertEquals(329, card.getWidth());
        assertEquals(420, card.getHeight());
        // The photo's top-left corner lands at (211, 31), so the point (50, 60), inside the red
        // square at 40..59 by 50..69, is checked at (261, 91).
        int red = card.getPixel(211 + 50, 31 + 60);
        assertTrue(Color.red(red) > 200 && Color.green(red) < 128); // the photo (JPEG round trip)
        assertTrue(dark(card, 170, 190) > 50); // the ID number
        assertTrue(dark(card, 210 + 180, 210 + 196) > 20); // the validity dates on the back
        // ShowBmp also writes the front, the back and an image named after the person into the
        // given directory.
        for (String name : new String[] {"idcardF.bmp", "idcardB.bmp", "张三.bmp"}) {
            assertTrue(name, new File(dir.getRoot(), name).length() > 0);
        }
    }

    @Test
    public void templateFollowsTheCardType() throws Exception {
        // a foreigner's permanent residence card keeps the plain back; "长期" validity is printed as it is
        HkIDCardInfo foreigner = card("peopleName=SMITH JOHN\nstrChineseName=史密斯\nsex=女\nbirthDay=19800202\n"
                + "IDCard=USA110080020201\nstrNationCode=USA\ndepartment=1500\nstrartDate=20200101\n"
                + "endDate=长期\ncertType=I\n");
        Bitmap card = GetImg.ShowBmp(foreigner, context, 0, dir.getRoot().getPath(), photo());
        // Every row from 212 to 420 is free of dark pixels, so the lower half stays blank, while
        // the front carries the text.
        assertEquals(0, dark(card, 212, 420));
        assertTrue(dark(card, 0, 210) > 100);

        HkIDCardInfo blank = card("peopleName=1\nIDCard=110101199001011234\nbirthDay=19900101\n");
        // A card with only a name, a number and a birth date gives no image.
        assertNull(GetImg.ShowBmp(blank, context, 0, dir.getRoot().getPath(), photo()));
    }
}
