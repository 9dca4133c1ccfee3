/*
 * A stateless shared callback for the setCompany JavaScript call in PrivacyActivity; the returned
 * value is discarded.
 */
package com.pridenor.minimalist.scanning.activity;

import android.webkit.ValueCallback;

final class SetCompanyCallback implements ValueCallback<String> {
	public static final SetCompanyCallback INSTANCE = new SetCompanyCallback();

	SetCompanyCallback() {
	}

	@Override
	public final void onReceiveValue(String str) {
	}
}
