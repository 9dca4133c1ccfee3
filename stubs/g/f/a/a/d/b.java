/*
 * Stand-in for the cloud speech-recognition SDK's file-recognition client (minified
 * g.f.a.a.d.b), written from its caller activity/ToTextActivity.kt:
 * new b(appId, secretId, secretKey), p(listener), o(params).
 */
package g.f.a.a.d;

import android.os.Handler;
import android.os.Looper;

import g.f.a.a.b.LocalRecognizer;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Recognizes locally instead of calling the cloud: each o(params) runs
 * {@link LocalRecognizer#process} (download if a url, ffmpeg to 16 kHz mono WAV, pocketsphinx)
 * on its own background thread and answers through the listener on the main looper.
 * The credentials are kept but not used.
 */
public class b {

    private static final AtomicLong TASK_IDS = new AtomicLong();

    final String appId;
    final String secretId;
    final String secretKey;
    private volatile c listener;

    public b(String appId, String secretId, String secretKey) {
        this.appId = appId;
        this.secretId = secretId;
        this.secretKey = secretKey;
    }

    public void p(c listener) {
        this.listener = listener;
    }

    /** Submits a request; returns its task id (increasing), which the listener call carries. */
    public long o(final g.f.a.a.b.c params) {
        final long taskId = TASK_IDS.incrementAndGet();
        final c l = listener;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final LocalRecognizer.Outcome outcome = LocalRecognizer.process(params);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (l != null) {
                            l.f(b.this, taskId, outcome.result, outcome.code, outcome.exception);
                        }
                    }
                });
            }
        }, "g.f.a.a.d.b-task-" + taskId);
        thread.setDaemon(true);
        thread.start();
        return taskId;
    }
}
