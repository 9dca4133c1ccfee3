/*
 * Screen showing app information. It sets a top bar title with a back button, a fixed version
 * label, the customer service QQ number from QqConfigLoader and a fixed working-hours notice.
 * Views are found once and then cached by id.
 */
package com.pridenor.minimalist.scanning.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.util.QqConfigLoader;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.HashMap;

/**
 * 备注：关于我们
 */
public final class AboutUsActivity extends BaseActivity {
	/**
	 * Map from view id to the found View, created on first use. It is a raw type, so each read is
	 * cast.
	 */
	private HashMap viewCache;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_about_us;
	}

	@SuppressLint("SetTextI18n")
	@Override
	protected void initViews() {
		((QMUITopBarLayout) getCachedView(ViewIds.topBar)).setTitle("关于我们");
		((QMUITopBarLayout) getCachedView(ViewIds.topBar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		TextView tv_app_version = (TextView) getCachedView(ViewIds.tv_app_version);
		tv_app_version.setText("V1.1");

		TextView tvCustomerService = (TextView) getCachedView(ViewIds.tv_customer_service);
		// Reads customerQq once while the screen is built, so the text is not refreshed if the
		// field changes afterwards.
		tvCustomerService.setText("客服QQ: " + QqConfigLoader.customerQq);

		TextView tvServiceDes = (TextView) getCachedView(ViewIds.tv_service_des);
		tvServiceDes.setText("客服工作时间：工作日9:00-12:00,14:00-18:00。\n非工作日或者节假日时间可以qq留言，客服小姐姐看到消息后会第一时间为您解决处理哦！");
	}

	// 缓存查找到的View
	public View getCachedView(int id) {
		if (viewCache == null) {
			viewCache = new HashMap<>();
		}
		View view = (View) viewCache.get(id);
		// A null result from findViewById is stored too. Because the check is for null, the lookup
		// runs again on the next call.
		if (view == null) {
			view = findViewById(id);
			viewCache.put(id, view);
		}
		return view;
	}
}
