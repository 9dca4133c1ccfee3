/*
 * A stateless shared callback for the textModify call in PrivacyActivity, which passes the app
 * name; its result is ignored.
 */
package com.pridenor.minimalist.scanning.activity;

import android.webkit.ValueCallback;

final class TextModifyCallback implements ValueCallback<String> {
	public static final TextModifyCallback INSTANCE = new TextModifyCallback();

	TextModifyCallback() {
	}

	@Override
	public final void onReceiveValue(String str) {
	}
}
