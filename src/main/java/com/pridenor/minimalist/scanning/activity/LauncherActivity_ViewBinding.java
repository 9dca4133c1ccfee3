/*
 * ButterKnife binder for LauncherActivity. The constructor finds the required splash container in
 * the given view and assigns it to the activity field. unbind clears that field and drops the
 * activity reference.
 */
package com.pridenor.minimalist.scanning.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pridenor.minimalist.scanning.R;

public class LauncherActivity_ViewBinding implements Unbinder {
  private LauncherActivity target;

  public LauncherActivity_ViewBinding(LauncherActivity target, View source) {
    this.target = target;
    target.mSplashContainer = Utils.findRequiredViewAsType(source, R.id.splash_container, "field 'mSplashContainer'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    if (target != null) target.mSplashContainer = null;
    target = null;
  }
}
