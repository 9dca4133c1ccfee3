/*
 * Stand-in for the audio recorder library's singleton (minified m.a.a.a, config class i_2),
 * written from its callers App.java (a.k(app)) and activity/SoundRecordActivity.java
 * (a.j(), new a.i_2(...), r/q/p/t/s/u/v).
 */
package m.a.a;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit PCM with android.media.AudioRecord on a background thread into a WAV file
 * (44-byte RIFF header + data). Listener calls are posted to the main looper in the order
 * f(), c(..)*, g(), b(path) — or a(error) (after g() if f() was sent).
 *
 * Timing: the thread paces itself on real time (Thread.sleep, {@link #realMillis()}), not on
 * Robolectric's fake clock: reads that return at once (ShadowAudioRecord) are throttled to the
 * sample rate, a read of 0 sleeps 10 ms, data is reported every t(ms) of real time (also when
 * nothing was read, with length 0), and the maximum time p(ms) is real time too.
 */
public class a {

    /** Recording format: audio source, sample rate (Hz), channel config, audio format (16-bit PCM). */
    public static class i_2 {
        final int audioSource;
        final int sampleRate;
        final int channelConfig;
        final int audioFormat;

        public i_2(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
            this.audioSource = audioSource;
            this.sampleRate = sampleRate;
            this.channelConfig = channelConfig;
            this.audioFormat = audioFormat;
        }
    }

    private static a instance;

    private Context context;
    private String path;
    private i_2 config = new i_2(MediaRecorder.AudioSource.MIC, 16000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    private long maxMillis = 60000;
    private int intervalMillis = 200;
    private b listener;
    private volatile Session current;

    public static synchronized a j() {
        if (instance == null) {
            instance = new a();
        }
        return instance;
    }

    /** Init: keeps the application context (used for the RECORD_AUDIO check). */
    public static void k(Context context) {
        Context app = context.getApplicationContext();
        j().context = app != null ? app : context;
    }

    /** Output WAV path. */
    public void r(String path) {
        this.path = path;
    }

    public void q(i_2 config) {
        if (config != null) {
            this.config = config;
        }
    }

    /** Maximum recording time in ms; recording stops by itself when it is reached. */
    public void p(long maxMillis) {
        this.maxMillis = maxMillis;
    }

    /** How often (ms) captured data is reported through b.c. */
    public void t(int intervalMillis) {
        this.intervalMillis = Math.max(10, intervalMillis);
    }

    public void s(b listener) {
        this.listener = listener;
    }

    /** Starts a take; false (and nothing reported) if one is still running. */
    public synchronized boolean u() {
        if (current != null) {
            return false;
        }
        Session session = new Session(config, path, maxMillis, intervalMillis, listener);
        current = session;
        Thread thread = new Thread(session, "m.a.a.a-recorder");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /** Stops the running take; the file is then finished and g(), b(path) follow. */
    public void v() {
        Session session = current;
        if (session != null) {
            session.stopRequested = true;
        }
    }

    /** Real monotonic time in ms (Robolectric does not fake System.nanoTime in app classes). */
    static long realMillis() {
        return System.nanoTime() / 1000000L;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private final class Session implements Runnable {
        final i_2 cfg;
        final String path;
        final long maxMillis;
        final int interval;
        final b listener;
        volatile boolean stopRequested;
        private boolean started;
        private boolean fileCreated;

        Session(i_2 cfg, String path, long maxMillis, int interval, b listener) {
            this.cfg = cfg;
            this.path = path;
            this.maxMillis = maxMillis;
            this.interval = interval;
            this.listener = listener;
        }

        @Override
        public void run() {
            String error = null;
            try {
                record();
            } catch (Throwable e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                if (fileCreated) {
                    new File(path).delete();
                }
            } finally {
                synchronized (a.this) {
                    if (current == this) {
                        current = null; // a new take may start once the end is reported
                    }
                }
            }
            final b l = listener;
            final boolean sendStopped = started;
            final String message = error;
            post(new Runnable() {
                @Override
                public void run() {
                    if (l == null) return;
                    if (sendStopped) l.g();
                    if (message == null) {
                        l.b(path);
                    } else {
                        l.a(message);
                    }
                }
            });
        }

        private void record() throws Exception {
            if (path == null || path.isEmpty()) {
                throw new IOException("no output path");
            }
            if (cfg.audioFormat != AudioFormat.ENCODING_PCM_16BIT
                    && cfg.audioFormat != AudioFormat.ENCODING_DEFAULT) {
                throw new IOException("unsupported audio format " + cfg.audioFormat);
            }
            if (context != null && context.checkPermission(Manifest.permission.RECORD_AUDIO,
                    android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                throw new IOException("RECORD_AUDIO permission not granted");
            }
            int channels = cfg.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2
                    : cfg.channelConfig == AudioFormat.CHANNEL_IN_DEFAULT ? 1 : Math.max(1, Integer.bitCount(cfg.channelConfig));
            int samplesPerSecond = cfg.sampleRate * channels;
            int minBuffer = AudioRecord.getMinBufferSize(cfg.sampleRate, cfg.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            if (minBuffer <= 0) {
                throw new IOException("unsupported recording config (getMinBufferSize " + minBuffer + ")");
            }
            AudioRecord record = null;
            RandomAccessFile out = null;
            try {
                record = new AudioRecord(cfg.audioSource, cfg.sampleRate, cfg.channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, samplesPerSecond / 5 * 2));
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IOException("AudioRecord could not be initialized");
                }
                File file = new File(path);
                File dir = file.getAbsoluteFile().getParentFile();
                if (dir != null && !dir.isDirectory()) {
                    dir.mkdirs();
                }
                out = new RandomAccessFile(file, "rw");
                fileCreated = true;
                out.setLength(0);
                out.write(new byte[44]);
                record.startRecording();
                if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IOException("AudioRecord could not start recording");
                }
                started = true;
                final b l = listener;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (l != null) l.f();
                    }
                });

                long maxSamples = maxMillis * samplesPerSecond / 1000;
                short[] buffer = new short[Math.max(channels, samplesPerSecond / 50 / channels * channels)]; // ~20 ms
                byte[] bytes = new byte[buffer.length * 2];
                short[] pending = new short[buffer.length * 8];
                int pendingCount = 0;
                long total = 0;
                long start = realMillis();
                long lastReport = start;
                while (!stopRequested) {
                    long now = realMillis();
                    if (total >= maxSamples || now - start >= maxMillis) {
                        break;
                    }
                    int n = record.read(buffer, 0, buffer.length);
                    if (n < 0) {
                        throw new IOException("AudioRecord.read failed: " + n);
                    }
                    n = (int) Math.min(n, maxSamples - total);
                    if (n == 0) {
                        Thread.sleep(10);
                    } else {
                        for (int i = 0; i < n; i++) {
                            bytes[2 * i] = (byte) buffer[i];
                            bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
                        }
                        out.write(bytes, 0, 2 * n);
                        total += n;
                        if (pendingCount + n > pending.length) {
                            pending = java.util.Arrays.copyOf(pending, Math.max(pending.length * 2, pendingCount + n));
                        }
                        System.arraycopy(buffer, 0, pending, pendingCount, n);
                        pendingCount += n;
                        // Never run ahead of real time (matters when read() returns at once).
                        long ahead = total * 1000 / samplesPerSecond - (realMillis() - start);
                        if (ahead > 0) {
                            Thread.sleep(Math.min(ahead, 100));
                        }
                    }
                    now = realMillis();
                    if (now - lastReport >= interval) {
                        report(pending, pendingCount);
                        pendingCount = 0;
                        lastReport = now;
                    }
                }
                if (pendingCount > 0) {
                    report(pending, pendingCount);
                }
                record.stop();
                writeHeader(out, channels, cfg.sampleRate, total * 2);
            } finally {
                if (out != null) {
                    out.close();
                }
                if (record != null) {
                    record.release();
                }
            }
        }

        private void report(short[] pending, int count) {
            final short[] data = java.util.Arrays.copyOf(pending, count);
            final b l = listener;
            post(new Runnable() {
                @Override
                public void run() {
                    if (l != null) l.c(data, data.length);
                }
            });
        }
    }

    private static void writeHeader(RandomAccessFile out, int channels, int sampleRate, long dataBytes)
            throws IOException {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        le(h, 4, 36 + dataBytes, 4);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        le(h, 16, 16, 4);
        le(h, 20, 1, 2);                                // PCM
        le(h, 22, channels, 2);
        le(h, 24, sampleRate, 4);
        le(h, 28, (long) sampleRate * channels * 2, 4); // byte rate
        le(h, 32, channels * 2, 2);                     // block align
        le(h, 34, 16, 2);                               // bits per sample
        put(h, 36, "data");
        le(h, 40, dataBytes, 4);
        out.seek(0);
        out.write(h);
    }

    private static void put(byte[] h, int at, String s) {
        for (int i = 0; i < 4; i++) h[at + i] = (byte) s.charAt(i);
    }

    private static void le(byte[] h, int at, long v, int n) {
        for (int i = 0; i < n; i++) h[at + i] = (byte) (v >> (8 * i));
    }
}
