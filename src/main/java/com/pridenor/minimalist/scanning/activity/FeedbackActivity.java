/*
 * Feedback screen. The top bar back button finishes it, and the submit view shows a long thank-you
 * toast and then finishes it. Views are cached by id after the first lookup.
 */
package com.pridenor.minimalist.scanning.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.HashMap;

public final class FeedbackActivity extends BaseActivity {
	/**
	 * Map from id to View, created lazily by getCachedView.
	 */
	private HashMap viewCache;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_feedback;
	}

	@Override
	protected void initViews() {
		((QMUITopBarLayout) getCachedView(ViewIds.topBar)).setTitle("给点建议");
		((QMUITopBarLayout) getCachedView(ViewIds.topBar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Closes the screen directly with finish, without going through onBackPressed.
				finish();
			}
		});
		((TextView) getCachedView(ViewIds.tv_submit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Toast.makeText(FeedbackActivity.this, "谢谢您的宝贵建议~", Toast.LENGTH_LONG).show();
				// The toast outlives the activity, so finishing right after showing it still lets
				// the message appear.
				finish();
			}
		});
	}

	// 缓存查找到的View
	public View getCachedView(int id) {
		if (viewCache == null) {
			viewCache = new HashMap<>();
		}
		View view = (View) viewCache.get(id);
		if (view == null) {
			view = findViewById(id);
			viewCache.put(id, view);
		}
		return view;
	}
}
