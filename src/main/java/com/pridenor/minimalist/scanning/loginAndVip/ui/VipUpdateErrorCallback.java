/*
 * Handles a failed updateVip request. While the activity's shared retryCount is above zero, it
 * decrements the count and reposts the update one second later through UpdateVipErrorRetryTask.
 * Once the count is spent, it marks the current session user as VIP locally with the selected
 * tier, the order number and the openVipFaild flag, and finishes through onVipOpenSuccess.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.pridenor.minimalist.scanning.util.VipLevels;

import io.reactivex.rxjava3.functions.Consumer;

final class VipUpdateErrorCallback implements Consumer<Throwable> {
    VipUpdateErrorCallback(VipActivity activity, String orderNo) {
        this.activity = activity;
        this.orderNo = orderNo;
    }

    @Override
    public final void accept(Throwable throwable) {
        VipActivity.callDismissLoading(this.activity);
        // The budget is shared with VipUpdateCallback, so error replies and failed requests both
        // count against the same three retries.
        if (VipActivity.getRetryCount(this.activity) > 0) {
            // Retry the update after one second
            VipActivity errorRetryCallback = this.activity;
            VipActivity.setRetryCount(errorRetryCallback, VipActivity.getRetryCount(errorRetryCallback) - 1);
            this.activity.findCachedView(ViewIds.topBar).postDelayed(new UpdateVipErrorRetryTask(this), 1000L);
        } else {
            VipActivity.callDismissLoading(this.activity);
            User user = UserSession.getInstance().getCurUser();
            user.setIsVip(1);
            user.setVipType(VipLevels.getVipType(VipActivity.getCurVipType(this.activity)));
            user.setOrderNo(this.orderNo);
            user.setOpenVipFaild(true);
            VipActivity.callOnVipOpenSuccess(this.activity, user);
        }

    }

    final VipActivity activity;
    final String orderNo;
}
