/*
 * Requests a set of runtime permissions for an activity and calls PermissionCallback.onGranted
 * when callback a reports that all were granted. In every other outcome it shows a dialog with two
 * actions: one only dismisses it, and the other also passes the permission list to j_2.j.
 */
package com.pridenor.minimalist.scanning.helper;

import android.app.Activity;

import g.d.a.d_2;
import g.d.a.j_2;

import java.util.List;

/**
 * 权限辅助
 */
public class PermissionHelper {

    public static void requestPermissions(Activity activity, PermissionCallback callback, String... permissions) {
        j_2 request = j_2.m(activity);
        request.g(permissions);
        request.h(new d_2() {

            // Both callbacks of this request share this flag, so the dialog appears at most once,
            // even if both of them report a refusal.
            boolean dialogShown = false;

            @Override
            public void a(List<String> permissionsList, boolean allGranted) {
                if (allGranted) {
                    if (callback != null) {
                        callback.onGranted();
                    }
                } else {
                    if (!dialogShown) {
                        showPermissionDialog(activity, permissionsList);
                        dialogShown = true;
                    }
                }
            }

            @Override
            public void b(List<String> permissionsList, boolean doNotAskAgain) {
                if (!dialogShown) {
                    showPermissionDialog(activity, permissionsList);
                    dialogShown = true;
                }
            }

        });
    }

    private static void showPermissionDialog(Activity activity, List<String> permissionsList) {
        com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder dialog = new com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder(activity);
        dialog.setMessage("未授予相关权限，功能无法正常使用，是否去授权？");
        dialog.addAction("", (d, index) -> d.dismiss());
        dialog.addAction("", (d, index) -> {
            d.dismiss();
            j_2.j(activity, permissionsList);
        });
        dialog.show();
    }

    /**
     * Only success reaches the caller; a refusal is handled by the dialog instead.
     */
    public interface PermissionCallback {
        void onGranted();
    }

}
