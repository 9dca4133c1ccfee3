/*
 * Stand-in for the cloud speech-recognition SDK's audio source type (minified g.f.a.a.a.b),
 * written from its caller activity/ToTextActivity.kt.
 */
package g.f.a.a.a;

public enum b {
    /** Audio bytes set with c.O(byte[]). */
    QCloudSourceTypeData,
    /** Audio at the address set with c.V(String). */
    QCloudSourceTypeUrl
}
