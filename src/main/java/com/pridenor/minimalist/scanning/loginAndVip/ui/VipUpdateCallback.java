/*
 * Handles the server's reply to updateVip. A 200 reply supplies the user to save. Any other code
 * retries through UpdateVipRetryTask while the activity's shared retryCount lasts. Once the count
 * is spent, the current session user is marked VIP locally, tagged with the selected tier, the
 * order number and the openVipFaild flag, and saved the same way. Every path that does not retry
 * ends in onVipOpenSuccess.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.loginAndVip.model.ApiModel;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.pridenor.minimalist.scanning.util.VipLevels;

import io.reactivex.rxjava3.functions.Consumer;

final class VipUpdateCallback implements Consumer<ApiModel> {
    VipUpdateCallback(VipActivity activity, String orderNo) {
        this.activity = activity;
        this.orderNo = orderNo;
    }

    @Override
    public final void accept(ApiModel apiModel) {
        VipActivity.callDismissLoading(this.activity);
        User user;
        if (apiModel.getCode() == 200) {
            user = apiModel.getObj();
            // The returned user replaces the saved one, so it takes the password from the current
            // session user.
            user.setPassword(UserSession.getInstance().getCurUser().getPassword());
        } else if (VipActivity.getRetryCount(this.activity) > 0) {
            // Retry the update after one second
            VipActivity retryCallback = this.activity;
            VipActivity.setRetryCount(retryCallback, VipActivity.getRetryCount(retryCallback) - 1);
            // Posting on the top bar view runs the retry on the main thread after 1000 ms. With
            // retryCount at 3, up to four requests are sent before the local fallback.
            this.activity.findCachedView(ViewIds.topBar).postDelayed(new UpdateVipRetryTask(this), 1000L);
            return;
        } else {
            VipActivity.callDismissLoading(this.activity);
            user = UserSession.getInstance().getCurUser();
            user.setIsVip(1);
            user.setVipType(VipLevels.getVipType(VipActivity.getCurVipType(this.activity)));
            user.setOrderNo(this.orderNo);
            user.setOpenVipFaild(true);
        }

        VipActivity.callOnVipOpenSuccess(this.activity, user);
    }

    final VipActivity activity;
    final String orderNo;
}
