/*
 * A stateless shared callback for the setVipContent JavaScript call in PrivacyActivity; the
 * returned value is discarded.
 */
package com.pridenor.minimalist.scanning.activity;

import android.webkit.ValueCallback;

final class SetVipContentCallback implements ValueCallback<String> {
	public static final SetVipContentCallback INSTANCE = new SetVipContentCallback();

	SetVipContentCallback() {
	}

	@Override
	public final void onReceiveValue(String str) {
	}
}
