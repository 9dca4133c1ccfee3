/*
 * Stand-in for the audio converter library's callback (minified d.c), written from its caller
 * activity/ToTextActivity.kt (extractAudioToMp3). Calls come from the converter's background
 * thread, not the main thread.
 */
package d;

public interface c {

    /** Conversion failed. */
    void a();

    /** Progress 0..1 (from ffmpeg's Duration and time= output). */
    void b(float progress);

    /** The output file has been written. */
    void onSuccess();
}
