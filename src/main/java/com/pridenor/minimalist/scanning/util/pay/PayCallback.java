/*
 * The Alipay result, which AlipayLauncher passes back on the main thread.
 */
package com.pridenor.minimalist.scanning.util.pay;

public interface PayCallback {
    /**
     * status is Alipay's resultStatus: "9000" paid, "6001" cancelled, anything else failed.
     */
    void onResult(String status, String result, String memo);
}
