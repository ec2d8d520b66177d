/*
 * Tests card reading with IdCardUtil. read writes the card's fields into idcard.properties in the
 * app's files directory, discards the current singleton, starts autoRead on a fresh instance with
 * a callback that appends to ids, and runs the main looper until something has been appended.
 * tearDown disconnects the instance and clears the static instance field, so every test and every
 * read starts from a new object.
 */
package com.obbedor.rk3568;

import android.content.Context;
import android.os.Looper;

import com.example.base.util.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.fendario.print.PrinterEnds.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IdCardUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File card = new File(context.getFilesDir(), "idcard.properties");
    private final StringBuilder ids = new StringBuilder();

    @Before
    public void setUp() {
        Global.init(context);
    }

    @After
    public void tearDown() {
        IdCardUtil.getInstance().disconnect();
        ReflectionHelpers.setStaticField(IdCardUtil.class, "instance", null);
    }

    /** Puts a card on the reader and reads it with a fresh IdCardUtil. */
    private String read(String fields) throws Exception {
        Files.write(card.toPath(), fields.getBytes(StandardCharsets.UTF_8));
        // Without this, the instance that already read a card would be reused instead of a fresh
        // one.
        tearDown();
        // Clears the previous card's number so that only this card's number is returned.
        ids.setLength(0);
        IdCardUtil.getInstance().autoRead(ids::append);
        idleUntil(() -> ids.length() > 0);
        return ids.toString();
    }

    @Test
    public void readsTheCardOnTheReader() throws Exception {
        // A resident card delivers its IDCard field.
        assertEquals("110101199001011234",
                read("peopleName=张三\nsex=男\nIDCard=110101199001011234\nbirthDay=19900101\n"));
        // a Hong Kong/Macau/Taiwan residence permit gives its pass number
        assertEquals("H1234567", read("peopleName=陳大文\nIDCard=810000199001010000\npassCheckID=H1234567\n"
                + "birthDay=19900101\ncertType=J\n"));
    }

    @Test
    public void noCardNoSuccess() throws Exception {
        // No card file is written here. The loop waits up to 5 s for the reading loop to queue
        // something on the main looper.
        IdCardUtil.getInstance().autoRead(ids::append);
        long end = System.nanoTime() + 5_000_000_000L;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.nanoTime() < end) {
            Thread.sleep(1);
        }
        IdCardUtil.getInstance().autoRead(null); // stops the reading loop
        // Runs the queued work, which shows the failure toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("认证失败,重新读取...", ShadowToast.getTextOfLatestToast());
        // A failed read must never reach the callback.
        assertEquals("", ids.toString());
    }
}
