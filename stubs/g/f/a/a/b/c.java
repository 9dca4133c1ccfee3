/*
 * Stand-in for the cloud speech-recognition SDK's request parameters (minified g.f.a.a.b.c),
 * written from its caller activity/ToTextActivity.kt: c.x(), O, V, U, Q, R, N, S.
 */
package g.f.a.a.b;

/** Parameters of one recognition request, submitted with g.f.a.a.d.b.o(params). */
public class c {

    byte[] data;
    String url;
    g.f.a.a.a.b sourceType;
    /** Options the caller sets (Q, R, N ints and S string); kept, but the local engine ignores them. */
    int optionQ;
    int optionR;
    int optionN;
    String optionS;

    public static c x() {
        return new c();
    }

    /** Audio file bytes (any format ffmpeg can decode). */
    public c O(byte[] data) {
        this.data = data;
        return this;
    }

    /** Address to download the audio from (http/https). */
    public c V(String url) {
        this.url = url;
        return this;
    }

    public c U(g.f.a.a.a.b sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public c Q(int value) {
        optionQ = value;
        return this;
    }

    public c R(int value) {
        optionR = value;
        return this;
    }

    public c N(int value) {
        optionN = value;
        return this;
    }

    public c S(String value) {
        optionS = value;
        return this;
    }
}
