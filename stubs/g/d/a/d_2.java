/*
 * Stand-in for the permission library's result callback (minified g.d.a.d), written from its
 * only caller, helper/PermissionHelper.java.
 */
package g.d.a;

import java.util.List;

/** Result of a {@link j_2} request. Calls arrive on the main thread. */
public interface d_2 {

    /**
     * Granted permissions. allGranted is true when every requested permission is granted (then
     * the list is the whole request); false when only some are, and {@link #b} follows.
     */
    void a(List<String> permissions, boolean allGranted);

    /**
     * Denied permissions. doNotAskAgain is true when a denied runtime permission may no longer be
     * asked for (shouldShowRequestPermissionRationale false after the request).
     */
    void b(List<String> permissions, boolean doNotAskAgain);
}
