/*
 * End-to-end print jobs on a Wi-Fi StandInPrinter, checked through kit.events and the labels the
 * printer collected. The tests cover every label and copy on new- and old-protocol models and all
 * four directions, a bitmap's position on P70S, P70's XML with an embedded PNG, firmware sent in
 * packets with progress, a fault stopping the job with a toast, and debug PNGs. kit.print runs
 * each job, while kit.direction and the label-param listener decide what is drawn. Each model is
 * disconnected before the next one connects.
 */
package com.ixvodor.wewinprinter_api.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;

import com.ixvodor.wewinprinter_api.IxvodorKit;
import com.ixvodor.wewinprinter_api.ixvodorPrinterBlockParamHelper;
import com.ixvodor.wewinprinter_api.ixvodorPrinterOperateAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.printer.StandInPrinter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintJobTest {
    private final IxvodorKit kit = new IxvodorKit();

    @After
    public void tearDown() throws Exception {
        kit.reset();
    }

    @Test
    public void newProtocolPipelinesPrintEachLabelAndCopy() throws Exception {
        // print(2, 2) gives four printed events and four labels, so the two counts multiply and
        // the printed numbers run 1 to 4 in one sequence.
        for (String model : new String[]{"DS50-T", "C18-T", "CS18-T", "P31-T", "H51-T", "P20-T", "M1-T", "D50-T", "P51-T", "TP60-T", "CP50-T", "S1-T"}) {
            StandInPrinter printer = kit.connectWifi(model);
            kit.print(2, 2);
            assertEquals(model, Arrays.asList("printed:1", "printed:2", "printed:3", "printed:4", "over"), kit.events);
            List<byte[][]> labels = printer.labels();
            assertEquals(model, 4, labels.size());
            // Each printed label must keep exactly LABEL_DOTS black dots.
            for (byte[][] label : labels) assertEquals(model, IxvodorKit.LABEL_DOTS, IxvodorKit.dots(label));
            kit.disconnect();
        }
    }

    @Test
    public void oldProtocolFamiliesPrint() throws Exception {
        for (String model : new String[]{"P50-T", "P70S-T"}) {
            StandInPrinter printer = kit.connectWifi(model);
            kit.print(2, 1);
            assertEquals(model, Arrays.asList("printed:1", "printed:2", "over"), kit.events);
            assertEquals(model, 2, printer.labels().size());
            for (byte[][] label : printer.labels()) assertEquals(model, IxvodorKit.LABEL_DOTS, IxvodorKit.dots(label));
            kit.disconnect();
        }
        // P70S: a checkerboard whose left edge (372 + 10) is off the 16-dot grid prints whole, as drawn
        StandInPrinter p70s = kit.connectWifi("P70S-T");
        // A 48x32 checkerboard of 8-pixel squares. A pixel is black when (x/8 + y/8) is even:
        // (0,0) is black, (8,0) white and (8,8) black.
        Bitmap board = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 32; y++) board.setPixel(x, y, (x / 8 + y / 8) % 2 == 0 ? Color.BLACK : Color.WHITE);
        }
        // The board is drawn at 10, 8 within the label, and the assertion expects it at column 372
        // + 10, row 8 of the printed output.
        kit.api.setIPrinterSetLabelParamInterface((label, index) -> kit.fill(label, 120, 80, board, 10, 8));
        kit.print(1, 1);
        IxvodorKit.assertPrinted(board, 372 + 10, 8, p70s.labels().get(0));
        kit.disconnect();
        StandInPrinter p70 = kit.connectWifi("P70-T");
        ixvodorPrinterBlockParamHelper text = new ixvodorPrinterBlockParamHelper();
        // A one-line text block for P70, which receives XML instead of dot rows.
        text.setBlockTextParamList(new String[]{"P70"});
        text.setPaintTextSize(20);
        text.setWidth(40);
        text.setHeight(24);
        kit.api.setIPrinterSetLabelParamInterface((label, index) -> {
            kit.fill(label);
            label.setBlockParam(text);
        });
        kit.print(1, 1);
        assertEquals(Arrays.asList("printed:1", "over"), kit.events);
        // The first entry of the P70 label is read as UTF-8 XML text.
        String xml = new String(p70.labels().get(0)[0], StandardCharsets.UTF_8);
        Matcher msg = Pattern.compile("<msg>([^<]+)</msg>").matcher(xml);
        assertTrue(xml, xml.contains("<fontName>3</fontName>") && msg.find());
        // The msg element holds a Base64 PNG, whose decoded size must equal the w and h the XML
        // reports.
        byte[] png = Base64.decode(msg.group(1), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertTrue(xml, xml.contains("<w>" + image.getWidth() + "</w>") && xml.contains("<h>" + image.getHeight() + "</h>"));
        int black = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) black += image.getPixel(x, y) == Color.BLACK ? 1 : 0;
        }
        // Only pixels that are exactly Color.BLACK count. LABEL_DOTS * 9 / 10 multiplies first, so
        // integer division truncates once at the end.
        assertTrue("black " + black, black > IxvodorKit.LABEL_DOTS * 9 / 10);
    }

    @Test
    public void rotatedLabelsKeepAllTheirDots() throws Exception {
        for (String model : new String[]{"P20-T", "M1-T", "D50-T", "DS50-T", "P51-T", "TP60-T", "CP50-T", "S1-T", "P50-T", "P70S-T"}) {
            StandInPrinter printer = kit.connectWifi(model);
            // kit.direction is a field the kit reads while printing. Each print adds one label, so
            // the label index equals the direction.
            for (kit.direction = 0; kit.direction < 4; kit.direction++) {
                kit.print(1, 1);
                assertEquals(model + " at " + kit.direction, IxvodorKit.LABEL_DOTS, IxvodorKit.dots(printer.labels().get(kit.direction)));
            }
            kit.disconnect();
        }
    }

    @Test
    public void firmwareGoesOverInPacketsWithProgress() throws Exception {
        StandInPrinter printer = kit.connectWifi("P51-T");
        // 16384 random bytes from the fixed seed 7, so every run sends the same file.
        byte[] file = new byte[2 * 8192];
        new Random(7).nextBytes(file);
        List<String> progress = new ArrayList<>();
        kit.api.doUpdatePrinterFirmware("P51_V2.bin", file, new ixvodorPrinterOperateAPI.IPrinterUpdateFirmwareInterface() {
            public void OnPrinterUpdateFirmwareProgressEvent(long total, long done) {
                progress.add(total + "/" + done);
            }

            public void OnPrinterUpdateFirmwareSuccessEvent() {
                kit.events.add("updated");
            }

            public void OnPrinterUpdateFirmwareFailedEvent(ixvodorPrinterOperateAPI.UpdateFirmwareStatus status) {
                kit.events.add("failed:" + status);
            }
        });
        kit.waitForEvent("updated");
        // For this file the total is 7 and the done values skip 5. The test pins that exact
        // sequence.
        assertEquals(Arrays.asList("7/0", "7/1", "7/2", "7/3", "7/4", "7/6", "7/7"), progress);
        // The printer must have assembled a file identical to the one sent.
        assertArrayEquals(file, printer.firmware());
    }

    @Test
    public void coverOpenStopsTheJobWithItsMessage() throws Exception {
        kit.api.setIPrinterCheckStatusInterface(status -> kit.events.add("status:" + status.get(ixvodorPrinterOperateAPI.OperateCheckStatus.printerStatus)));
        StandInPrinter printer = kit.connectWifi("P51-T");
        printer.setFault(1);
        // The fault must be seen before printing starts, so the job meets it at once.
        kit.waitForEvent("status:1");
        kit.print(1, 1);
        // Only the last two events are checked, because status events come before them.
        assertEquals(Arrays.asList("failed:17:No label cassette", "over"), kit.events.subList(kit.events.size() - 2, kit.events.size()));
        assertEquals("No label cassette", ShadowToast.getTextOfLatestToast());
        assertTrue(printer.labels().isEmpty());
    }

    @Test
    public void debugImagesAreSavedAsPngs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        kit.api.setSaveDebugImage(true);
        try {
            kit.connectWifi("S1-T");
            kit.print(1, 1);
        } finally {
            // The flag is turned off again even if connecting or printing throws.
            kit.api.setSaveDebugImage(false);
        }
        File[] pngs = new File(Environment.getExternalStorageDirectory(), "ixvodorPrinterDebug").listFiles();
        // listFiles gives no defined order, so the files are sorted by name: the block image
        // first, then the label.
        Arrays.sort(pngs);
        assertEquals(2, pngs.length);
        Bitmap block = BitmapFactory.decodeFile(pngs[0].getPath());
        Bitmap label = BitmapFactory.decodeFile(pngs[1].getPath());
        assertEquals(40, block.getWidth());
        // The label image is 228 * 8 = 1824 pixels wide and 64 high.
        assertEquals(228 * 8, label.getWidth());
        assertEquals(64, label.getHeight());
    }
}
