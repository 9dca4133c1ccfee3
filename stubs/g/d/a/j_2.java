/*
 * Stand-in for the runtime-permission library's request builder (minified g.d.a.j), written from
 * its only caller, helper/PermissionHelper.java: j_2.m(activity).g(perms...).h(callback), and
 * j_2.j(activity, perms) to open the app's settings page.
 */
package g.d.a;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Permission request. Already granted → d_2.a(all, true) at once, synchronously. Otherwise a
 * headless {@link RequestFragment} is added (commitNow) to the FragmentActivity; once it is
 * resumed it asks for the runtime permissions through RequestMultiplePermissions, then, for
 * MANAGE_EXTERNAL_STORAGE on API 30+, starts Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
 * for result and re-checks Environment.isExternalStorageManager() on return. The outcome is
 * reported on the main thread: a(all, true), or a(granted, false) (only if some were granted)
 * followed by b(denied, doNotAskAgain).
 */
public final class j_2 {

    static final String MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE";

    private static int requestCount;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<String>();

    private j_2(Activity activity) {
        this.activity = activity;
    }

    public static j_2 m(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity == null");
        }
        return new j_2(activity);
    }

    public j_2 g(String... permissions) {
        if (permissions != null) {
            for (String p : permissions) {
                if (p != null && !this.permissions.contains(p)) {
                    this.permissions.add(p);
                }
            }
        }
        return this;
    }

    public void h(d_2 callback) {
        List<String> all = new ArrayList<String>(permissions);
        boolean missing = false;
        for (String p : all) {
            missing |= !isGranted(activity, p);
        }
        if (!missing) {
            if (callback != null) {
                callback.a(all, true);
            }
            return;
        }
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            RequestFragment fragment = new RequestFragment();
            fragment.all = all;
            fragment.callback = callback;
            String tag = "g.d.a.j_2#" + (++requestCount);
            androidx.fragment.app.FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            try {
                fm.beginTransaction().add(fragment, tag).commitNowAllowingStateLoss();
                return;
            } catch (IllegalStateException busy) {
                // Called while the FragmentManager is executing transactions: queue it instead.
                try {
                    fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
                    return;
                } catch (IllegalStateException destroyed) {
                    // fall through: cannot ask, report as denied
                }
            }
        }
        report(activity, all, callback, false);
    }

    /** Opens this app's page in the system settings (the permission list is not needed for it). */
    public static void j(Activity activity, List<String> permissions) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (ActivityNotFoundException ignored) {
                // nothing to open
            }
        }
    }

    static boolean isGranted(Context context, String permission) {
        if (MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            if (Build.VERSION.SDK_INT < 30) {
                return true;
            }
            try {
                return Environment.isExternalStorageManager();
            } catch (RuntimeException noExternalDirs) {
                // e.g. Robolectric without ShadowEnvironment external dirs: ask for the primary one
                return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
            }
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Checks every permission again and calls back; asked = a request was actually shown. */
    static void report(Activity activity, List<String> all, d_2 callback, boolean asked) {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        boolean doNotAskAgain = false;
        for (String p : all) {
            if (isGranted(activity, p)) {
                granted.add(p);
            } else {
                denied.add(p);
                if (asked && !MANAGE_EXTERNAL_STORAGE.equals(p)
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                    doNotAskAgain = true;
                }
            }
        }
        if (callback == null) {
            return;
        }
        if (denied.isEmpty()) {
            callback.a(granted, true);
            return;
        }
        if (!granted.isEmpty()) {
            callback.a(granted, false);
        }
        callback.b(denied, doNotAskAgain);
    }

    /** Headless fragment that runs one request and removes itself. */
    public static final class RequestFragment extends Fragment {

        List<String> all;
        d_2 callback;
        private boolean started;
        private boolean done;

        private final ActivityResultLauncher<String[]> runtimeLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> requestAllFilesAccess());

        private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> finishRequest());

        public RequestFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (all == null) {
                // Re-created by the system without a pending request: nothing to do.
                done = true;
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (!started && !done) {
                started = true;
                List<String> ask = new ArrayList<String>();
                for (String p : all) {
                    if (!MANAGE_EXTERNAL_STORAGE.equals(p) && !isGranted(requireContext(), p)) {
                        ask.add(p);
                    }
                }
                if (ask.isEmpty()) {
                    requestAllFilesAccess();
                } else {
                    runtimeLauncher.launch(ask.toArray(new String[0]));
                }
            }
        }

        private void requestAllFilesAccess() {
            if (Build.VERSION.SDK_INT >= 30 && all.contains(MANAGE_EXTERNAL_STORAGE)
                    && !isGranted(requireContext(), MANAGE_EXTERNAL_STORAGE)) {
                List<Intent> intents = Arrays.asList(
                        new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + requireContext().getPackageName())),
                        new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                for (Intent intent : intents) {
                    try {
                        settingsLauncher.launch(intent);
                        return;
                    } catch (ActivityNotFoundException e) {
                        // try the next page
                    }
                }
            }
            finishRequest();
        }

        private void finishRequest() {
            if (done) {
                return;
            }
            done = true;
            Activity activity = requireActivity();
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            report(activity, all, callback, true);
        }
    }
}
