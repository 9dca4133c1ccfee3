/*
 * Checks StartActivity's consent dialog, launched from a home-screen intent. Agreeing starts
 * LauncherActivity, finishes the activity, and is remembered, so a second launch skips the dialog.
 * Declining finishes without starting anything.
 */
package com.pridenor.minimalist.scanning;

import android.app.Dialog;
import android.content.Intent;

import com.pridenor.minimalist.scanning.activity.LauncherActivity;
import com.pridenor.minimalist.scanning.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private StartActivity launch() {
        // Matches what a home-screen launch sends: the MAIN action, the LAUNCHER category and the
        // app's package.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.pridenor.minimalist.scanning");
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, main);
        return controller.setup().get();
    }

    @Test
    public void consentAgreedOpensLauncherAndIsRemembered() {
        StartActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_agree).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A second start goes straight on, without the dialog.
        ShadowDialog.reset();
        StartActivity again = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void consentDeclinedFinishesWithoutLauncher() {
        StartActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_disagree).performClick();
        assertTrue(activity.isFinishing());
        // Declining must leave no started activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
