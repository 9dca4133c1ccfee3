/*
 * A stateless shared callback for the purchase-notice setqq call in PrivacyActivity; its result is
 * ignored.
 */
package com.pridenor.minimalist.scanning.activity;

import android.webkit.ValueCallback;

final class SetQqVipCallback implements ValueCallback<String> {
	public static final SetQqVipCallback INSTANCE = new SetQqVipCallback();

	SetQqVipCallback() {
	}

	@Override
	public final void onReceiveValue(String str) {
	}
}
