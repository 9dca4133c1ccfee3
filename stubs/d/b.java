/*
 * Stand-in for the audio converter library's entry point (minified d.b, with its output-format
 * enum d.b.c), written from its caller activity/ToTextActivity.kt:
 * d.b.a(inputPath, outputPath, d.b.c.MP3, callback).
 */
package d;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts/converts the audio of a media file with the system's ffmpeg
 * ({@code ffmpeg -nostdin -y -i in -vn -acodec <codec> out}) on a background thread. Progress,
 * success and failure are reported on that thread.
 */
public final class b {

    /** Output formats (ffmpeg audio codec). */
    public enum c {
        MP3("libmp3lame");

        final String codec;

        c(String codec) {
            this.codec = codec;
        }
    }

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private b() {
    }

    public static void a(final String inputPath, final String outputPath, final c format, final d.c callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    ok = convert(inputPath, outputPath, format == null ? c.MP3 : format, callback);
                } catch (Throwable e) {
                    ok = false;
                }
                if (callback != null) {
                    if (ok) {
                        callback.onSuccess();
                    } else {
                        callback.a();
                    }
                }
            }
        }, "d.b-convert");
        thread.setDaemon(true);
        thread.start();
    }

    static String ffmpeg() {
        return new File("/usr/bin/ffmpeg").canExecute() ? "/usr/bin/ffmpeg" : "ffmpeg";
    }

    private static boolean convert(String in, String out, c format, d.c callback)
            throws IOException, InterruptedException {
        if (in == null || out == null || !new File(in).isFile()) {
            return false;
        }
        File outFile = new File(out);
        File dir = outFile.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        outFile.delete();
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                ffmpeg(), "-nostdin", "-hide_banner", "-stats", "-y", "-i", in, "-vn", "-acodec", format.codec, out));
        Process process = new ProcessBuilder(cmd)
                .redirectOutput(ProcessBuilder.Redirect.to(new File("/dev/null")))
                .start();
        InputStream err = new BufferedInputStream(process.getErrorStream());
        StringBuilder line = new StringBuilder();
        double duration = 0;
        float last = -1;
        int ch;
        while ((ch = err.read()) != -1) {
            if (ch != '\r' && ch != '\n') {
                line.append((char) ch);
                continue;
            }
            String text = line.toString();
            line.setLength(0);
            Matcher m = DURATION.matcher(text);
            if (duration <= 0 && m.find()) {
                duration = seconds(m);
            }
            m = TIME.matcher(text);
            if (duration > 0 && m.find() && callback != null) {
                float p = (float) Math.max(0, Math.min(1, seconds(m) / duration));
                if (p != last) {
                    last = p;
                    callback.b(p);
                }
            }
        }
        boolean ok = process.waitFor() == 0 && outFile.isFile() && outFile.length() > 0;
        if (ok && callback != null && last < 1f) {
            callback.b(1f);
        }
        return ok;
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Double.parseDouble(m.group(3));
    }
}
