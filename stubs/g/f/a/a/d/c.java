/*
 * Stand-in for the cloud speech-recognition SDK's result listener (minified g.f.a.a.d.c),
 * written from its implementer activity/ToTextActivity.kt.
 */
package g.f.a.a.d;

/** Called on the main looper once per request submitted with b.o(params). */
public interface c {

    /**
     * errorCode 2: result is the text, one "[m:s.mmm,m:s.mmm]words" line per segment ("" if no
     * speech). 3: recognition failed, exception set, result null. -1: bad request, result is the
     * JSON error body {"Response":{"Error":{"Code":..,"Message":..},"RequestId":..}}.
     */
    void f(b client, long taskId, String result, int errorCode, Exception exception);
}
