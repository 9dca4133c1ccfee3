/*
 * Main screen with two tabs, home and mine, over a pager that cannot be swiped, plus a banner ad
 * from BaseAdActivity. initTabSegment styles and adds the tabs, and initPager attaches two
 * fragments in the same order and links the tab bar to the pager. Views are cached by id on first
 * lookup.
 */
package com.pridenor.minimalist.scanning.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.ad.BaseAdActivity;
import com.pridenor.minimalist.scanning.adapter.MainPagerAdapter;
import com.pridenor.minimalist.scanning.base.BaseFragment;
import com.pridenor.minimalist.scanning.fragment.HomeFragment;
import com.pridenor.minimalist.scanning.loginAndVip.ui.MineFragment;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.tab.QMUITab;
import com.qmuiteam.qmui.widget.tab.QMUITabBuilder;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.util.ArrayList;
import java.util.HashMap;

public final class MainActivity extends BaseAdActivity {
	private HashMap viewCache;

	/**
	 * The same builder is reused for each tab, so style settings made once in initTabSegment carry
	 * over and only the drawables and text change per call.
	 */
	private final QMUITab createTab(QMUITabBuilder builder, int normalDrawable,
	                                int selectedDrawable, String name) {
		builder.setNormalDrawable(ContextCompat.getDrawable(this, normalDrawable));
		builder.setSelectedDrawable(ContextCompat.getDrawable(this, selectedDrawable));
		builder.setText(name);
		return builder.build(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void initViews() {
		// Called during setup, so the fade applies to the transition that opened this screen.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		initTabSegment();
		initPager();

		showBannerAd((FrameLayout) getCachedView(ViewIds.bannerContainer));
	}

	private void initTabSegment() {
		//禁止左右滑动切换页面
		((QMUIViewPager) getCachedView(ViewIds.pager)).setSwipeable(false);

		//构建TabItemBuilder
		QMUITabSegment tabSegment = (QMUITabSegment) getCachedView(ViewIds.tabSegment);
		QMUITabBuilder builder = tabSegment.tabBuilder();
		builder.setSelectedIconScale(1.0F);
		// Normal and selected text both use 10 sp converted to pixels, so selecting a tab does not
		// change its text size.
		builder.setTextSize(QMUIDisplayHelper.sp2px(this, 10), QMUIDisplayHelper.sp2px(this, 10));
		//设置普通颜色和选择后的颜色
		builder.setColor(Color.parseColor("#B0B0B0"),
				Color.parseColor("#5184F6"));
		builder.setDynamicChangeIconColor(false);
		builder.skinChangeWithTintColor(false);

		//添加首页
		tabSegment.addTab(
				createTab(builder, R.mipmap.tab1_nor, R.mipmap.tab1_sel, "首页")
		);
		//添加我的
		tabSegment.addTab(
				createTab(builder, R.mipmap.tab2_nor, R.mipmap.tab2_sel, "我的")
		);
		// Makes the segment show the tabs added above.
		tabSegment.notifyDataChanged();
	}

	private void initPager() {
		ArrayList<BaseFragment> fragments = new ArrayList<>();
		fragments.add(new HomeFragment());
		fragments.add(new MineFragment());
		// After the adapter is set, the tab segment is linked with false, so it keeps the titles
		// built in initTabSegment instead of adapter titles.
		QMUIViewPager pager = (QMUIViewPager) getCachedView(ViewIds.pager);
		pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), fragments));
		// The limit equals the fragment count, 2, so both pages stay alive while switching tabs.
		pager.setOffscreenPageLimit(fragments.size()); //禁止回收已经加载的界面
		((QMUITabSegment) getCachedView(ViewIds.tabSegment)).setupWithViewPager((QMUIViewPager) getCachedView(ViewIds.pager), false);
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
