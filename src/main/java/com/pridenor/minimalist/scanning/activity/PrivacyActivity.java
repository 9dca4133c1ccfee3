/*
 * Shows a bundled HTML document chosen by the int "type" extra. A value of 0 or a missing extra
 * gives the privacy policy, 2 gives the purchase notice, and any other value gives the user
 * agreement. Once the page finishes loading, JavaScript calls fill in the company name, the app
 * name and a QQ contact, plus VIP text for type 2. Views are looked up through a per-activity id
 * cache.
 */
package com.pridenor.minimalist.scanning.activity;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.util.QqConfigLoader;
import com.pridenor.minimalist.scanning.view.ProgressWebView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.jetbrains.anko.internals.AnkoInternals;

/**
 * 服务协议界面
 * * 界面布局:activity_privacy
 * * 包含控件:Web
 * * 跳转至:无
 * * 下一界面:无
 */
public final class PrivacyActivity extends BaseActivity {

	/**
	 * Static holder so callers can write PrivacyActivity.Companion.start(...); launch() only
	 * forwards to it.
	 */
	public static final Companion Companion = new Companion();

	public static final void launch(Context context, int type) {
		Companion.start(context, type);
	}

	public static final class Companion {

		private Companion() {
		}

		/**
		 * A null context does nothing. Otherwise the activity starts with the type under the
		 * "type" key that initViews reads.
		 */
		public final void start(Context context, int type) {
			if (context == null) {
				return;
			}
			AnkoInternals.internalStartActivity(context, PrivacyActivity.class, new Pair[]{TuplesKt.to("type", type)});
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_privacy;
	}

	@Override
	protected void initViews() {
		((QMUITopBarLayout) findViewCached(ViewIds.topBar)).addLeftBackImageButton().setOnClickListener(view -> onBackClicked(this, view));
		int type = getIntent().getIntExtra("type", 0);
		((ProgressWebView) findViewCached(ViewIds.webView)).setOnPageFinishedListener(new ProgressWebView.OnPageFinishedListener() {
			@Override
			public final void onPageFinished() {
				onPageLoaded(PrivacyActivity.this, type);
			}
		});
		if (type != 0) {
			QMUITopBarLayout qMUITopBarLayout = (QMUITopBarLayout) findViewCached(ViewIds.topBar);
			WebView webView;
			String url;
			if (type != 2) {
				qMUITopBarLayout.setTitle("用户协议");
				webView = (ProgressWebView) findViewCached(ViewIds.webView);
				url = "file:///android_asset/user_agreement.html";
			} else {
				qMUITopBarLayout.setTitle("购买须知");
				webView = (ProgressWebView) findViewCached(ViewIds.webView);
				url = "file:///android_asset/vip.html";
			}
			webView.loadUrl(url);
			return;
		}
		((QMUITopBarLayout) findViewCached(ViewIds.topBar)).setTitle("隐私政策");
		((ProgressWebView) findViewCached(ViewIds.webView)).loadUrl("file:///android_asset/privacy_policy.html");
	}

	private static final void onBackClicked(PrivacyActivity privacyActivity, View view) {
		privacyActivity.finish();
	}

	/**
	 * Each call assumes the loaded page defines the named JavaScript function. The values are
	 * placed inside single-quoted string literals, and the results go to callbacks that do
	 * nothing.
	 */
	private static final void onPageLoaded(PrivacyActivity privacyActivity, int type) {
		ProgressWebView webView = (ProgressWebView) privacyActivity.findViewCached(ViewIds.webView);
		webView.evaluateJavascript("setCompany('" + privacyActivity.getString(R.string.companyname) + "')", SetCompanyCallback.INSTANCE);
		webView.evaluateJavascript("textModify('" + privacyActivity.getString(R.string.app_name) + "')", TextModifyCallback.INSTANCE);
		webView.evaluateJavascript("setQQ('" + QqConfigLoader.customerQq + "')", SetQqCallback.INSTANCE);
		// Only the purchase-notice page gets the VIP content and its own setqq call.
		if (type == 2) {
			webView.evaluateJavascript("setVipContent('图片转文字，语音转文字，视频音频转文字，无广告打扰')", SetVipContentCallback.INSTANCE);
			webView.evaluateJavascript("setqq('" + QqConfigLoader.customerQq + "')", SetQqVipCallback.INSTANCE);
		}
	}

	/**
	 * Returns the cached view for an id and creates the map on first use. An id with no view
	 * stores null, which reads as a miss, so that id is looked up again on every call.
	 */
	public View findViewCached(int id) {
		if (this.viewCache == null) {
			this.viewCache = new HashMap();
		}
		View view = (View) this.viewCache.get(Integer.valueOf(id));
		if (view != null) {
			return view;
		}
		View findViewById = findViewById(id);
		this.viewCache.put(Integer.valueOf(id), findViewById);
		return findViewById;
	}

	private HashMap viewCache;
}
