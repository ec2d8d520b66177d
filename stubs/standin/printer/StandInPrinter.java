/*
 * Stand-in for a com.ixvodor label printer (the device at the far end of the SPP, BLE, Wi-Fi and
 * serial links of the SDK). It reads the frames the SDK sends, answers each one from what it has
 * received (status, handshakes, block acknowledgements, firmware packets) and keeps what a printer
 * would print: the decoded rows of each label, the written firmware. listen() serves it on a
 * local TCP port (127.0.0.1), serve() on any pair of streams. It prints at 203 dpi.
 */
package standin.printer;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoConstraint;
import org.anarres.lzo.LzoDecompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class StandInPrinter {

    private static final String[] NEW_PROTOCOL = {"c18", "cs18", "tp60", "ds60", "hs50", "wd", "ds50", "ds51",
            "ml60", "wb51", "p51", "d50", "cp50", "p31", "h51", "p20", "s1", "m1"};
    private static final int NEW = 0, COMMON = 1, P70 = 2, P70S = 3;
    private static final byte[] P70_HEAD = {0x06, 0x0A, 0x16, 0x0F};
    private static final int P70S_ROW_BYTES = 108;

    private final String model;
    private final int family;
    /** The dot builders of these families swap each pair of bytes of a dot block (counted from the block's first byte); all but CP50's and the old protocol's. */
    private final boolean swapped;
    private final List<byte[]> frames = new ArrayList<>();
    private final List<byte[][]> labels = new ArrayList<>();
    private final List<byte[]> rows = new ArrayList<>();
    private final List<Link> links = new ArrayList<>();
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private volatile boolean closed;
    private volatile int fault;
    private ServerSocket server;
    private boolean paused, cancelled;
    private int blockWidth, blockHeight;
    private int firmwareLength, firmwareSum, nextPacket;

    public StandInPrinter(String model) {
        this.model = model;
        String name = model.toLowerCase(Locale.US);
        int f = COMMON;
        for (String prefix : NEW_PROTOCOL) {
            if (name.startsWith(prefix)) f = NEW;
        }
        if (name.startsWith("p70")) f = name.startsWith("p70s") ? P70S : P70;
        family = f;
        swapped = (f == NEW && !name.startsWith("cp50")) || f == P70S;
    }

    /** Listens on 127.0.0.1 at a free port, serves every client that connects; returns the port. */
    public int listen() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!closed) {
                try {
                    Socket socket = server.accept();
                    socket.setSoTimeout(50);
                    start(new Link(socket.getInputStream(), socket.getOutputStream(), socket));
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in printer accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    /** Answers the frames read from {@code fromApp} on {@code toApp}, on its own thread. */
    public void serve(InputStream fromApp, OutputStream toApp) {
        start(new Link(fromApp, toApp, null));
    }

    private void start(Link link) {
        synchronized (links) {
            links.add(link);
        }
        Thread thread = new Thread(link, "stand-in printer " + model);
        thread.setDaemon(true);
        thread.start();
    }

    /** The fault the printer's sensors report (status byte 4, e.g. 1 = cover open); 0 = none. */
    public void setFault(int code) {
        fault = code;
    }

    public synchronized List<byte[]> frames() {
        return new ArrayList<>(frames);
    }

    /** The printed labels, each as its rows of dots (P70: one row, the label XML). */
    public synchronized List<byte[][]> labels() {
        return new ArrayList<>(labels);
    }

    public synchronized byte[] firmware() {
        return firmware.toByteArray();
    }

    public boolean isClosed() {
        return closed;
    }

    /** How many links (connections) are open now. */
    public int connections() {
        synchronized (links) {
            return links.size();
        }
    }

    /** Switches the printer off: the port and every link close. */
    public void close() {
        closed = true;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        synchronized (links) {
            for (Link link : links) link.close();
        }
    }

    public synchronized byte[] answer(byte[] frame) {
        frames.add(frame.clone());
        switch (family) {
            case NEW:
                return answerNew(frame);
            case P70:
                return answerP70(frame);
            case P70S:
                return answerP70S(frame);
            default:
                return answerCommon(frame);
        }
    }

    private byte[] answerNew(byte[] f) {
        int cmd = f.length > 3 ? f[3] & 0xFF : 0;
        if (f.length < 5 || sum(f, 0, f.length) != 0) return reply(new byte[]{0x66, 6, 0, (byte) cmd, 0, 0});
        switch (cmd) {
            case 0x10:
                if (f[4] == 1) paused = true;
                if (f[4] == 2) paused = cancelled = false;
                if (f[4] == 3) cancelled = true;
                return status();
            case 0x1A:
                return status();
            case 0x1B:
                byte[] dots = unswap(decompress(Arrays.copyOfRange(f, 17, f.length - 1)));
                int count = u16(f, 13);
                for (int r = 0; dots != null && count > 0 && r < count; r++) {
                    int width = dots.length / count;
                    rows.add(Arrays.copyOfRange(dots, r * width, r * width + width));
                }
                if (f[15] == 0) endLabel();
                return status();
            case 0x53:
                firmwareSum = f[5] & 0xFF;
                firmwareLength = u16(f, 7) | u16(f, 9) << 16;
                firmware.reset();
                nextPacket = 0;
                return reply(new byte[]{0x66, 6, 0, 0x53, (byte) (firmwareLength > 0 ? 1 : 0), 0});
            case 0x54:
                boolean next = u16(f, 4) == nextPacket;
                if (next) {
                    firmware.write(f, 6, f.length - 7);
                    nextPacket++;
                }
                return reply(new byte[]{0x66, 8, 0, 0x54, f[4], f[5], (byte) (next ? 1 : 0), 0});
            case 0x55:
                byte[] file = firmware.toByteArray();
                boolean whole = file.length == firmwareLength && (-sum(file, 0, file.length - 1) & 0xFF) == firmwareSum;
                return reply(new byte[]{0x66, 6, 0, 0x55, (byte) (whole ? 1 : 0), 0});
            case 0x51:
            case 0x56:
                return reply(new byte[]{0x66, 6, 0, (byte) cmd, 2, 0});
            default:
                return reply(new byte[]{0x66, 6, 0, (byte) cmd, 1, 0});
        }
    }

    private byte[] status() {
        byte[] s = new byte[40];
        s[0] = 0x66;
        s[1] = 40;
        s[3] = 0x10;
        s[4] = (byte) (fault & 0x3F);
        s[5] = 0x7F;
        byte[] type = model.split("-")[0].toUpperCase(Locale.US).getBytes();
        System.arraycopy(type, 0, s, 10, Math.min(5, type.length));
        s[15] = 1;
        s[35] = (byte) (cancelled ? 0x60 : paused ? 0x20 : 0);
        return reply(s);
    }

    private byte[] answerCommon(byte[] f) {
        if (f.length > 3 && f[1] == (byte) 0xAB) {
            for (int at = 4; blockWidth > 0 && at + blockWidth <= f.length; at += blockWidth) {
                rows.add(Arrays.copyOfRange(f, at, at + blockWidth));
            }
            return reply(new byte[]{0x66, 5, (byte) 0xAB, 0, 0});
        }
        int cmd = f.length > 2 ? f[2] & 0xFF : 0;
        if (f.length < 4 || sum(f, 0, f.length) != 0) return reply(new byte[]{0x66, 5, (byte) cmd, 1, 0});
        switch (cmd) {
            case 0xA0:
                byte[] shake = new byte[26];
                shake[0] = 0x66;
                shake[1] = 26;
                shake[2] = (byte) 0xA0;
                shake[5] = (byte) 0xFF;
                shake[25] = 100;
                return shake;
            case 0xA1:
                return reply(new byte[]{0x66, 5, (byte) 0xA1, (byte) fault, 0});
            case 0xAE:
                return reply(new byte[]{0x66, 6, (byte) 0xAE, 0, 1, 0});
            case 0xAA:
                blockWidth = f[6] & 0xFF;
                blockHeight = u16(f, 7);
                return reply(new byte[]{0x66, 5, (byte) 0xAA, 0, 0});
            case 0xAD:
                endLabel();
                return reply(new byte[]{0x66, 5, (byte) 0xAD, 0, 0});
            default:
                return reply(new byte[]{0x66, 5, (byte) cmd, 0, 0});
        }
    }

    private byte[] answerP70(byte[] f) {
        int cmd = f[8] & 0xFF;
        byte[] r = new byte[cmd == 0xA1 ? 13 : cmd == 0xB5 ? 16 : 10];
        System.arraycopy(P70_HEAD, 0, r, 0, 4);
        r[8] = (byte) cmd;
        if (cmd == 0xA1) {
            r[9] = (byte) (0xFF & ~fault);
            r[10] = (byte) 0xFF;
        } else if (cmd == 0xB5) {
            r[15] = 1;
        } else if (cmd == 0xAB) {
            labels.add(new byte[][]{Arrays.copyOfRange(f, 25 + (f[21] & 0xFF), f.length)});
            r[9] = 1;
        }
        return r;
    }

    private byte[] answerP70S(byte[] f) {
        int cmd = f[3] & 0xFF;
        if (sum(f, 2, f.length) != 0) return reply(new byte[]{0x66, 5, (byte) cmd, 1, 0});
        if (cmd == 0xA1) {
            byte[] check = new byte[16];
            check[0] = 0x66;
            check[1] = 16;
            check[2] = (byte) 0xA1;
            check[3] = (byte) (0xFF & ~fault);
            check[4] = (byte) 0xFF;
            return reply(check);
        }
        if (cmd == 0xAB) {
            byte[] dots = unswap(decompress(Arrays.copyOfRange(f, 7, f.length - 1)));
            for (int at = 0; dots != null && at + P70S_ROW_BYTES <= dots.length; at += P70S_ROW_BYTES) {
                rows.add(Arrays.copyOfRange(dots, at, at + P70S_ROW_BYTES));
            }
            if (f[6] == 0) endLabel();
        }
        return reply(new byte[]{0x66, 5, (byte) cmd, 0, 0});
    }

    private void endLabel() {
        labels.add(rows.toArray(new byte[0][]));
        rows.clear();
    }

    private static byte[] decompress(byte[] packed) {
        LzoDecompressor decompressor = LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, LzoConstraint.SAFETY);
        byte[] out = new byte[1 << 20];
        lzo_uintp outLen = new lzo_uintp(out.length);
        if (decompressor.decompress(packed, 0, packed.length, out, 0, outLen) != 0) return null;
        return Arrays.copyOf(out, outLen.value);
    }

    /** Swaps each pair of bytes back, so that the rows are the label's. */
    private byte[] unswap(byte[] dots) {
        for (int i = 1; swapped && dots != null && i < dots.length; i += 2) {
            byte b = dots[i - 1];
            dots[i - 1] = dots[i];
            dots[i] = b;
        }
        return dots;
    }

    /** Sets the last byte so that the frame's bytes sum to 0 mod 256 (from byte 2 on for P70S). */
    private byte[] reply(byte[] r) {
        int from = family == P70S ? 2 : 0;
        r[r.length - 1] = (byte) -sum(r, from, r.length - 1);
        return r;
    }

    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += b[i] & 0xFF;
        return s & 0xFF;
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    /** One connection: splits the incoming bytes into frames and writes the answers back. */
    private final class Link implements Runnable {
        private final InputStream in;
        private final OutputStream out;
        private final Socket socket;

        Link(InputStream in, OutputStream out, Socket socket) {
            this.in = in;
            this.out = out;
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                while (!closed) {
                    byte[] frame = readFrame();
                    boolean occupied;
                    synchronized (links) {
                        occupied = links.get(0) != this;
                    }
                    byte[] reply = occupied && family == NEW ? new byte[]{0x66, 6, 0, 0x11, 0, (byte) 0x83} : answer(frame);
                    out.write(reply);
                    out.flush();
                }
            } catch (IOException | RuntimeException ignored) {
                // the link ended
            } finally {
                synchronized (links) {
                    links.remove(this);
                }
                close();
            }
        }

        private byte[] readFrame() throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int total;
            if (family == P70) {
                int matched = 0;
                while (matched < 4) {
                    int b = next();
                    matched = b == P70_HEAD[matched] ? matched + 1 : b == P70_HEAD[0] ? 1 : 0;
                }
                frame.write(P70_HEAD, 0, 4);
                take(frame, 9);
                byte[] head = frame.toByteArray();
                if ((head[8] & 0xFF) != 0xAB) return head;
                take(frame, 25);
                head = frame.toByteArray();
                total = 25 + (head[21] & 0xFF) + ((head[4] & 0xFF) << 24 | (head[5] & 0xFF) << 16 | (head[6] & 0xFF) << 8 | (head[7] & 0xFF));
            } else if (family == P70S) {
                take(frame, 2);
                byte[] head = frame.toByteArray();
                total = u16(head, 0) + 2;
            } else {
                int b;
                do {
                    b = next();
                } while (b != 0x66);
                frame.write(b);
                if (family == NEW) {
                    take(frame, 3);
                    total = u16(frame.toByteArray(), 1);
                } else {
                    take(frame, 2);
                    byte[] head = frame.toByteArray();
                    if (head[1] == (byte) 0xAB) {
                        take(frame, 4);
                        total = u16(frame.toByteArray(), 2);
                    } else {
                        total = head[1] & 0xFF;
                    }
                }
            }
            take(frame, total);
            return frame.toByteArray();
        }

        private void take(ByteArrayOutputStream frame, int upTo) throws IOException {
            while (frame.size() < upTo) frame.write(next());
        }

        /** Polls available() before reading: a pipe whose writer thread has ended must not be read empty. */
        private int next() throws IOException {
            while (!closed) {
                if (in.available() > 0 || socket != null) {
                    try {
                        int b = in.read();
                        if (b < 0) throw new EOFException();
                        return b;
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new EOFException();
                }
            }
            throw new EOFException();
        }

        void close() {
            try {
                if (socket != null) socket.close();
                else {
                    in.close();
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
