/*
 * Stand-in for the audio recorder library's listener (minified m.a.a.b), written from its caller
 * activity/SoundRecordActivity.java. Every call arrives on the main looper.
 */
package m.a.a;

public interface b {

    /** Recording has started (the AudioRecord is running and the WAV file is open). */
    void f();

    /** Samples captured since the previous report (16-bit PCM, interleaved); length may be 0. */
    void c(short[] data, int length);

    /** Recording has stopped (always follows f(), before b(path) or a(error)). */
    void g();

    /** The WAV file at path is complete. */
    void b(String path);

    /** Recording or writing failed, or the AudioRecord could not start. */
    void a(String error);
}
