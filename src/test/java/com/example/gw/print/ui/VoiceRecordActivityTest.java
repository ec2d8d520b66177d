/*
 * Robolectric tests of VoiceRecordActivity, recording from a scripted microphone source.
 * Confirming uploads the recording to a local AppServer and returns its URL; cancelling returns
 * nothing; a refused or failed upload shows a toast and keeps the activity open. System properties
 * are copied when the test is built and restored afterwards, because each test points
 * java.io.tmpdir and the HTTP proxy at its own folder and server.
 */
package com.example.gw.print.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.example.base.db.DBManager;
import com.example.gw.print.common.utils.AppUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VoiceRecordActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Cloned when the test instance is built, before setUp changes any property.
     */
    private final Properties saved = (Properties) System.getProperties().clone();
    private File store;
    private AppServer server;
    private ActivityController<VoiceRecordActivity> controller;

    @Before
    public void setUp() throws Exception {
        store = tmp.newFolder();
        // Temporary files are redirected into the rule's folder, which is deleted after the test.
        System.setProperty("java.io.tmpdir", tmp.newFolder().getPath());
        // the microphone: a ±1200 square wave, delivered at 8000 samples a second
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // At 8000 samples a second, size samples take size/8 milliseconds: 1600
                    // samples sleep 200 ms. An interrupt ends the read with 0 samples.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // Eight samples at +1200, then eight at -1200, gives a period of 16 samples.
                    data[offset + i] = (short) (i % 16 < 8 ? 1200 : -1200);
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Every test calls startServer, so server is set by the time this runs.
        server.stop();
        System.setProperties(saved);
        ShadowAudioRecord.clearSource();
    }

    /**
     * The type is passed to AppServer: "round" uploads are accepted, while a "patrol" server
     * refuses them. The URL is stored as serverUrl and also set as the HTTP proxy, so plain
     * java.net HTTP requests reach this server.
     */
    private String startServer(String type) throws Exception {
        server = new AppServer(store, type);
        DBManager.setOtherConfig("serverUrl", "http://127.0.0.1:" + server.getPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Opens the recorder as its caller does and waits until confirming is allowed (after >3 s of recording). */
    private VoiceRecordActivity record() throws Exception {
        controller = Robolectric.buildActivity(VoiceRecordActivity.class).setup();
        VoiceRecordActivity activity = controller.get();
        waitFor(() -> activity.ibConfirm.isEnabled());
        return activity;
    }

    /**
     * Polls every 50 ms for up to 20 s and idles the main looper on each pass so posted UI work
     * runs; it fails with "timed out" once the deadline passes.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void confirmUploadsTheRecordingAndReturnsItsUrl() throws Exception {
        String base = startServer("round");
        VoiceRecordActivity activity = record();
        activity.ibConfirm.performClick();
        // The upload runs in the background, so the test waits until the activity finishes.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File[] stored = store.listFiles();
        assertEquals(1, stored.length);
        String voiceUrl = shadowOf(activity).getResultIntent().getStringExtra("voiceUrl");
        assertEquals(base + "/files/" + stored[0].getName(), voiceUrl);
        byte[] recorded = Files.readAllBytes(new File(AppUtil.getStoragePath(), "myvoice.mp3").toPath());
        // The first stored byte comes from the first sample: 128 + (1200 >> 8) = 128 + 4 = 132.
        assertTrue(recorded.length >= 8000);
        assertEquals((byte) (128 + (1200 >> 8)), recorded[0]);
        // Downloading the returned URL must give back the exact recorded bytes.
        try (InputStream in = new URL(voiceUrl).openStream()) {
            assertArrayEquals(recorded, in.readAllBytes());
        }
    }

    @Test
    public void cancelClosesWithoutResultOrUpload() throws Exception {
        startServer("round");
        VoiceRecordActivity activity = record();
        activity.ibCancle.performClick();
        // The activity is driven to destroy, then given 500 ms and an idle so background work can
        // run before the checks.
        controller.pause().stop().destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        assertEquals(0, store.list().length);
    }

    @Test
    public void refusedOrFailedTokenRequestTellsTheUserAndUploadsNothing() throws Exception {
        startServer("patrol");
        VoiceRecordActivity activity = record();
        activity.ibConfirm.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server started with "patrol" refuses the "round" upload, and its message is shown as
        // the toast.
        assertEquals("不支持的上传类型：round", ShadowToast.getTextOfLatestToast());

        // With the server stopped, the next confirm fails with the network-failure toast.
        server.stop();
        activity.ibConfirm.performClick();
        waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));

        // Neither failure finishes the activity, sets a result or stores a file.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        assertEquals(0, store.list().length);
    }
}
