/*
 * A stateless shared callback for the setQQ call made on every PrivacyActivity page; its result is
 * ignored.
 */
package com.pridenor.minimalist.scanning.activity;

import android.webkit.ValueCallback;

final class SetQqCallback implements ValueCallback<String> {
	public static final SetQqCallback INSTANCE = new SetQqCallback();

	SetQqCallback() {
	}

	@Override
	public final void onReceiveValue(String str) {
	}
}
