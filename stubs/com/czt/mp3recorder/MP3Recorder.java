// Stand-in for com.czt.mp3recorder.MP3Recorder (the MP3 recorder library, not served):
// records the microphone through android.media.AudioRecord (mono, 8000 Hz, 16-bit) and
// writes it to the file as unsigned 8-bit PCM instead of MP3, so that a 60 s note stays,
// like the MP3 would, under the 512 KB above which the qiniu SDK switches to chunked upload.
package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MP3Recorder {

    private static final int SAMPLE_RATE = 8000;

    private final File file;
    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean recording;
    private volatile int volume;

    public MP3Recorder(File file) {
        this.file = file;
    }

    public void start() throws IOException {
        final OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.release();
            out.close();
            throw new IOException("AudioRecord does not record");
        }
        final short[] pcm = new short[bufferSize / 2];
        recording = true;
        thread = new Thread() {
            @Override
            public void run() {
                byte[] bytes = new byte[pcm.length];
                try {
                    int n;
                    while (recording && (n = audioRecord.read(pcm, 0, pcm.length)) >= 0) {
                        double sum = 0;
                        for (int i = 0; i < n; i++) {
                            sum += pcm[i] * pcm[i];
                            bytes[i] = (byte) ((pcm[i] >> 8) + 128);
                        }
                        out.write(bytes, 0, n);
                        volume = (int) Math.sqrt(sum / Math.max(n, 1));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    audioRecord.stop();
                    audioRecord.release();
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /** Loudness of the latest buffer: root mean square of its samples. */
    public int getVolume() {
        return volume;
    }

    public void stop() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }
}
