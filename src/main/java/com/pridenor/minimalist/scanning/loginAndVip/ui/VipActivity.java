/*
 * Shows three membership tiers priced by a server config, lets the user pick one, takes payment
 * through Alipay or WeChat Pay, and then reports the paid order to the server so the account
 * becomes VIP. initViews selects the permanent tier and Alipay, then calls loadVipConfig, whose
 * result fills the tier views through updateVipViews. A click on the open button runs payByAlipay
 * or payByWechat. A successful payment leads to updateVip, whose callbacks retry through the
 * shared retryCount and finally call onVipOpenSuccess. The static call and get methods let the
 * separate callback classes of this package reach the private members.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridenor.minimalist.scanning.App;
import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.activity.PrivacyActivity;
import com.pridenor.minimalist.scanning.ad.AdConfig;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.loginAndVip.model.ApiModel;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.loginAndVip.model.VipConfigModel;
import com.pridenor.minimalist.scanning.loginAndVip.model.VipGoodsModel;
import com.pridenor.minimalist.scanning.loginAndVip.wechatpay.WechatModel;
import com.pridenor.minimalist.scanning.loginAndVip.wechatpay.WechatPayTools;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.pridenor.minimalist.scanning.util.VipLevels;
import com.pridenor.minimalist.scanning.util.pay.OrderInfoUtil;
import com.pridenor.minimalist.scanning.util.pay.PayCallback;
import com.pridenor.minimalist.scanning.util.pay.AlipayLauncher;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.functions.Consumer;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.anko.internals.AnkoInternals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

public final class VipActivity extends BaseActivity {
    /**
     * Name of the selected tier. It must equal one of the three product names from the config,
     * since the price lookup, the order titles and the vipType sent to the server all key on it.
     */
    private String curVipType;
    /**
     * Created lazily by findCachedView; maps a view id to its view.
     */
    private HashMap<Integer, View> viewCache;
    /**
     * Filled by loadVipConfig; updateVipViews runs only when the list holds exactly three goods.
     */
    private final ArrayList<VipGoodsModel> vipList = new ArrayList<>();
    /**
     * Update attempts left after a failed updateVip. payByWechat resets it to 3, and both update
     * callbacks decrement it, so they draw on one budget.
     */
    private int retryCount = 3;
    /**
     * True sends the open button to WeChat Pay and false to Alipay; initViews sets it to false.
     */
    private boolean isWechatPay = true;

    // Order number: timestamp_random_channel
    private final String generateOrderNo() {
        // Math.random() lies in [0,1), so this value falls in 1000..9999. For example, 0.5 gives
        // (4.5 + 1) * 1000 = 5500, and the order number becomes the current millis, then _5500_,
        // then the channel string.
        int random = (int) ((Math.random() * 9 + 1) * 1000);
        return System.currentTimeMillis() + "_" + random + "_" + getString(R.string.channel);
    }

    /**
     * Reads this app's package name back from the PackageManager. It returns null when the lookup
     * throws, and that null is passed into the WeChat order.
     */
    private final String getAppPackageName() {
        try {
            return App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0).packageName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Linear search of vipList for the goods whose product name equals curVipType;
     * Intrinsics.areEqual compares null-safely. It returns "0" when nothing matches, for example
     * before the config has loaded, and vipBtnClick parses that to a price of 0.
     */
    private final String getCurPrice() {
        int size = vipList.size();
        for (int i = 0; i < size; i++) {
            VipGoodsModel model = vipList.get(i);
            if (Intrinsics.areEqual(curVipType, model.getProductName())) {
                return model.getProductPrice();
            }
        }
        return "0";
    }

    /**
     * Posts the config request while a loading dialog is shown. A 200 reply with a non-empty list
     * is appended to vipList and displayed only if the list then holds exactly three goods. Every
     * other outcome, including a failed request, opens the load-fail dialog. The loading dialog is
     * dismissed on every path.
     */
    private final void loadVipConfig() {
        showLoading("请稍后...");
        RxHttpFormParam request = RxHttp.postForm("api/queryVipPriceByKey");
        request.add("key", "YOUR_APP_ID");
        // RxLife.toMain delivers both consumers on the main thread, tied to this activity's
        // lifecycle, so they can touch views directly.
        request.asClass(VipConfigModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<VipConfigModel>() {
            @Override
            public final void accept(VipConfigModel apiModel) {
                if (apiModel.getCode() == 200) {
                    Collection<VipGoodsModel> tmpList = apiModel.getObj();
                    if (!tmpList.isEmpty()) {
                        VipActivity.getVipList(VipActivity.this).addAll(tmpList);
                        // The layout has three tier columns, one for each product name that
                        // updateVipViews handles.
                        if (VipActivity.getVipList(VipActivity.this).size() == 3) {
                            VipActivity.callUpdateVipViews(VipActivity.this);
                        } else {
                            VipActivity.callShowLoadFailDialog(VipActivity.this);
                        }
                    } else {
                        VipActivity.callShowLoadFailDialog(VipActivity.this);
                    }
                } else {
                    VipActivity.callShowLoadFailDialog(VipActivity.this);
                }
                VipActivity.callDismissLoading(VipActivity.this);
            }
        }, new Consumer<Throwable>() {
            @Override
            public final void accept(Throwable throwable) {
                VipActivity.callDismissLoading(VipActivity.this);
                VipActivity.callShowLoadFailDialog(VipActivity.this);
            }
        });
    }

    /**
     * Reports the paid order to the server with the logged-in user's credentials and the current
     * tier. Replies go to VipUpdateCallback and failures to VipUpdateErrorCallback. Both carry
     * orderNo, so their delayed retries resend the same order number. curVipType is read at call
     * time, so changing the tier before a retry changes the vipType that is sent.
     */
    private final void updateVip(String orderNo) {
        RxHttpFormParam request = RxHttp.postForm("api/updateVip");
        request.add("appid", "YOUR_APP_ID");
        User user = UserSession.getInstance().getCurUser();
        request.add("username", user.getUsername());
        request.add("psw", user.getPassword());
        // VipLevels.getVipType turns the tier name into the server's vip type value; the same
        // mapping is used in the local fallback of both update callbacks.
        request.add("vipType", VipLevels.getVipType(curVipType));
        request.add("orderNo", orderNo);
        request.asClass(ApiModel.class).to(RxLife.toMain(this))
                .subscribe(new VipUpdateCallback(this, orderNo), new VipUpdateErrorCallback(this, orderNo));
    }

    /**
     * The dialog cannot be cancelled, so the user must choose. Exit finishes the activity, and
     * retry runs loadVipConfig again with a new loading dialog.
     */
    private final void showLoadFailDialog() {
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(this);
        builder.setTitle("提示");
        builder.setMessage("会员数据加载失败");
        builder.setCancelable(false);
        builder.addAction("退出", new QMUIDialogAction.ActionListener() {
            @Override
            public final void onClick(QMUIDialog dialog, int index) {
                dialog.dismiss();
                VipActivity.this.finish();
            }
        });
        builder.addAction(0, "重试", 0, new QMUIDialogAction.ActionListener() {
            @Override
            public final void onClick(QMUIDialog dialog, int index) {
                dialog.dismiss();
                VipActivity.callLoadVipConfig(VipActivity.this);
            }
        });
        builder.create(R.style.QMUI_Dialog).show();
    }

    /**
     * Builds and signs an Alipay order for priceMoney in whole units and launches the payment. The
     * subject is the app name plus the shown name of the selected tier, for example appName-永久会员
     * once updateVipViews has written the product name into name1.
     */
    private final void payByAlipay(int priceMoney) {
        String outTradeNO = this.generateOrderNo();
        if (TextUtils.isEmpty(outTradeNO)) {
            this.finish();
            Toast.makeText(this, "请重新登录", Toast.LENGTH_SHORT).show();
        } else {
            // If curVipType matches none of the three names, the subject is just the app name.
            String tilt = this.getString(R.string.app_name);
            if (Intrinsics.areEqual(this.curVipType, "永久会员")) {
                tilt = tilt + "-" + ((TextView) this.findCachedView(ViewIds.name1)).getText().toString();
            } else if (Intrinsics.areEqual(this.curVipType, "年度会员")) {
                tilt = tilt + "-" + ((TextView) this.findCachedView(ViewIds.name2)).getText().toString();
            } else if (Intrinsics.areEqual(this.curVipType, "月度会员")) {
                tilt = tilt + "-" + ((TextView) this.findCachedView(ViewIds.name3)).getText().toString();
            }

            // The amount is the plain integer price, so 30 becomes "30", while the WeChat path
            // receives the price times 100.
            String totalAmount = String.valueOf(priceMoney);
            String packageName = App.getContext().getPackageName();
            Map<String, String> orderInfoMap = OrderInfoUtil.buildOrderMap("YOUR_ALIPAY_APP_ID", true, packageName, totalAmount, tilt, outTradeNO);
            String orderParam = OrderInfoUtil.buildOrderParam(orderInfoMap);
            // The signature is computed over the same map that produced orderParam, so both must
            // come from orderInfoMap unchanged.
            String sign = OrderInfoUtil.getSign(orderInfoMap, "YOUR_RSA2_PRIVATE_KEY", true);
            // The final order string is the encoded parameters joined to the signature with '&'.
            String payInfo = orderParam + '&' + sign;
            // On success this dialog stays up until the update callbacks dismiss it; the two
            // failure branches dismiss it themselves.
            this.showLoading("正在支付，请稍后...");
            AlipayLauncher launcher = new AlipayLauncher(this);
            launcher.setOrderInfo(payInfo);
            launcher.setCallback(new PayCallback() {
                @Override
                public void onResult(String status, String result, String memo) {
                    // Status 9000 starts the server update with the same outTradeNO. Status 6001
                    // is shown as a cancelled payment, and any other status as a failed one.
                    if (Intrinsics.areEqual(status, "9000")) {
                        VipActivity.callUpdateVip(VipActivity.this, outTradeNO);
                    } else if (Intrinsics.areEqual(status, "6001")) {
                        VipActivity.callDismissLoading(VipActivity.this);
                        VipActivity activity = VipActivity.this;
                        View topBar = activity.findCachedView(ViewIds.topBar);
                        VipActivity.callShowTopBarTip(activity, topBar, "支付取消");
                    } else {
                        VipActivity.callDismissLoading(VipActivity.this);
                        VipActivity activity = VipActivity.this;
                        View topBar = activity.findCachedView(ViewIds.topBar);
                        VipActivity.callShowTopBarTip(activity, topBar, "支付失败");
                    }

                }
            });
            launcher.setShowLoading(true);
            launcher.pay();
        }
    }

    /**
     * Builds a WeChat order whose description is the selected tier's shown name, then '-', then
     * the app name, and sends it to WechatPayTools as a unified order. The result comes back
     * through PayRequestCallback, which carries orderNO on to the later server update.
     */
    private final void payByWechat(int priceMoney) {
        String orderNO = this.generateOrderNo();
        if (TextUtils.isEmpty(orderNO)) {
            Toast.makeText(this, "请重新登录", Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            WechatModel vipPaymentModel = null;
            String vipType = this.curVipType;
            // A switch on a String calls hashCode, so curVipType must be non-null here. Any value
            // other than the three tier names leaves the model null.
            switch (vipType) {
                case "年度会员":
                    vipPaymentModel = new WechatModel(orderNO, String.valueOf(priceMoney), ((TextView) this.findCachedView(ViewIds.name2)).getText() + "-" + this.getString(R.string.app_name), this.getAppPackageName(), "https://www.baidu.com/");
                    break;
                case "月度会员":
                    vipPaymentModel = new WechatModel(orderNO, String.valueOf(priceMoney), ((TextView) this.findCachedView(ViewIds.name3)).getText() + "-" + this.getString(R.string.app_name), this.getAppPackageName(), "https://www.baidu.com/");
                    break;
                case "永久会员":
                    StringBuilder builder = new StringBuilder();
                    TextView nameView = (TextView) this.findCachedView(ViewIds.name1);
                    vipPaymentModel = new WechatModel(orderNO, String.valueOf(priceMoney), builder.append(nameView.getText()).append('-').append(this.getString(R.string.app_name)).toString(), this.getAppPackageName(), "https://www.baidu.com/");
            }

            // Null means curVipType matched no tier, so no order can be priced, and the page
            // closes.
            if (vipPaymentModel == null) {
                Toast.makeText(this, "会员信息获取失败", Toast.LENGTH_SHORT).show();
                this.finish();
            } else {
                this.showLoading("正在支付，请稍后...");
                // Gives this payment's server update a fresh three retries, however many earlier
                // attempts used up.
                this.retryCount = 3;
                // The three empty strings are passed through to WechatPayTools unchanged.
                WechatPayTools.wechatPayUnifyOrder(this, "", "", "", vipPaymentModel, new PayRequestCallback(this, orderNO));
            }
        }
    }

    /**
     * Last step of every update outcome. It saves the user, turns ads off through the shared
     * AdConfig flag, and returns RESULT_OK to the caller before closing.
     */
    private final void onVipOpenSuccess(User user) {
        Toast.makeText(this, "会员开通成功", Toast.LENGTH_SHORT).show();
        UserSession.getInstance().saveUser(user);
        AdConfig.adsEnabled = false;
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Writes each product's name, price and original price into its column by name: 永久会员 goes to
     * column 1, 年度会员 to column 2 and 月度会员 to column 3. Goods with a null or unknown name are
     * skipped. The open button then shows the selected tier's price. For example, price "98" gives
     * "¥98" in the column and "¥98  开通VIP" on the button.
     */
    @SuppressLint("SetTextI18n")
    private final void updateVipViews() {
        int size = vipList.size();
        for (int i = 0; i < size; i++) {
            VipGoodsModel model = vipList.get(i);
            String productName = model.getProductName();
            if (productName == null) {
                continue;
            }
            switch (productName) {
                case "月度会员":
                    ((TextView) findCachedView(ViewIds.name3)).setText(model.getProductName());
                    ((TextView) findCachedView(ViewIds.price3)).setText("¥" + model.getProductPrice());
                    ((TextView) findCachedView(ViewIds.originalPrice3)).setText("¥" + model.getProductOriginalPrice());
                    break;
                case "永久会员":
                    ((TextView) findCachedView(ViewIds.name1)).setText(model.getProductName());
                    ((TextView) findCachedView(ViewIds.price1)).setText("¥" + model.getProductPrice());
                    ((TextView) findCachedView(ViewIds.originalPrice1)).setText("¥" + model.getProductOriginalPrice());
                    break;
                case "年度会员":
                    ((TextView) findCachedView(ViewIds.name2)).setText(model.getProductName());
                    ((TextView) findCachedView(ViewIds.price2)).setText("¥" + model.getProductPrice());
                    ((TextView) findCachedView(ViewIds.originalPrice2)).setText("¥" + model.getProductOriginalPrice());
                    break;
            }
        }
        CharSequence price;
        // An unknown tier returns early and leaves the button text as it was.
        switch (curVipType) {
            case "永久会员":
                price = ((TextView) findCachedView(ViewIds.price1)).getText();
                break;
            case "月度会员":
                price = ((TextView) findCachedView(ViewIds.price3)).getText();
                break;
            case "年度会员":
                price = ((TextView) findCachedView(ViewIds.price2)).getText();
                break;
            default:
                return;
        }
        // This reads the text just written above, so the loop must run first.
        TextView openVip = (TextView) findCachedView(ViewIds.openVip);
        openVip.setText(new StringBuilder().append(price).append("  开通VIP").toString());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_vip;
    }

    /**
     * Sets up a transparent top bar with a back button that finishes, selects the permanent tier
     * and strikes through the three original prices. It also fixes payment to Alipay: the WeChat
     * icon is hidden, isWechatPay is false, and both payment icons are disabled so they deliver no
     * clicks. Loading the config comes last, once the views it fills are set up.
     */
    @SuppressLint({"SetTextI18n"})
    @Override
    protected void initViews() {
        ((QMUITopBarLayout) this.findCachedView(ViewIds.topBar)).setBackgroundAlpha(0);
        ((QMUITopBarLayout) this.findCachedView(ViewIds.topBar)).addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                VipActivity.this.finish();
            }
        });
        // This must match the row marked selected below and the name that updateVipViews maps to
        // column 1, or the button text and price lookup would point at another tier.
        this.curVipType = "永久会员";
        LinearLayout vipLayout = (LinearLayout) this.findCachedView(ViewIds.vipLayout1);
        vipLayout.setSelected(true);
        TextView priceView = (TextView) this.findCachedView(ViewIds.originalPrice1);
        // OR-ing in the flag keeps the existing paint flags and adds the strike-through.
        priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceView = (TextView) this.findCachedView(ViewIds.originalPrice2);
        priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        priceView = (TextView) this.findCachedView(ViewIds.originalPrice3);
        priceView.setPaintFlags(priceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((ImageView) this.findCachedView(ViewIds.payWechat)).setImageResource(R.mipmap.login_vip_wechat_pay_nor);
        ((ImageView) this.findCachedView(ViewIds.payAli)).setImageResource(R.mipmap.login_vip_ali_pay_sel);
        ImageView payView = (ImageView) this.findCachedView(ViewIds.payWechat);
        payView.setVisibility(View.GONE);
        payView = (ImageView) this.findCachedView(ViewIds.payAli);
        payView.setVisibility(View.VISIBLE);
        // Must agree with the visible, selected Alipay icon; vipBtnClick reads this flag to choose
        // the payment path.
        this.isWechatPay = false;
        payView = (ImageView) this.findCachedView(ViewIds.payWechat);
        payView.setEnabled(false);
        payView = (ImageView) this.findCachedView(ViewIds.payAli);
        payView.setEnabled(false);
        this.loadVipConfig();
    }

    /**
     * Memoizes findViewById by id. A lookup that returns null is stored as null and repeated on
     * the next call, since get cannot tell a stored null from a missing key.
     */
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Click handler for the tier rows, the payment icons, the open button and the two links. It
     * finds the clicked view by comparing it with each cached view. Each tier branch sets
     * curVipType, copies that column's price into the button text, and moves the selected state
     * and the highlight background to the clicked row.
     */
    @SuppressLint("SetTextI18n")
    public final void vipBtnClick(View view) {
        if (Intrinsics.areEqual(view, findCachedView(ViewIds.payWechat))) {
            this.isWechatPay = true;
            ((ImageView) findCachedView(ViewIds.payWechat)).setImageResource(R.mipmap.login_vip_wechat_pay_sel);
            ((ImageView) findCachedView(ViewIds.payAli)).setImageResource(R.mipmap.login_vip_ali_pay_nor);
        } else if (Intrinsics.areEqual(view, findCachedView(ViewIds.payAli))) {
            this.isWechatPay = false;
            ((ImageView) findCachedView(ViewIds.payWechat)).setImageResource(R.mipmap.login_vip_wechat_pay_nor);
            ((ImageView) findCachedView(ViewIds.payAli)).setImageResource(R.mipmap.login_vip_ali_pay_sel);
        } else if (Intrinsics.areEqual(view, findCachedView(ViewIds.vipLayout1))) {
            // Row 1 uses its own pair of backgrounds, check1 and normal1, and the other rows share
            // check and normal.
            curVipType = "永久会员";
            TextView openVip = (TextView) findCachedView(ViewIds.openVip);
            TextView price = (TextView) findCachedView(ViewIds.price1);
            openVip.setText(new StringBuilder().append(price.getText()).append("  开通VIP").toString());
            findCachedView(ViewIds.vipLayout1).setSelected(true);
            findCachedView(ViewIds.vipLayout2).setSelected(false);
            findCachedView(ViewIds.vipLayout3).setSelected(false);
            ((LinearLayout) findCachedView(ViewIds.vipLayout1)).setBackgroundResource(R.mipmap.login_vip_price_check1);
            ((LinearLayout) findCachedView(ViewIds.vipLayout2)).setBackgroundResource(R.mipmap.login_vip_price_normal);
            ((LinearLayout) findCachedView(ViewIds.vipLayout3)).setBackgroundResource(R.mipmap.login_vip_price_normal);
        } else if (Intrinsics.areEqual(view, findCachedView(ViewIds.vipLayout2))) {
            curVipType = "年度会员";
            TextView openVip = (TextView) findCachedView(ViewIds.openVip);
            TextView price = (TextView) findCachedView(ViewIds.price2);
            openVip.setText(new StringBuilder().append(price.getText()).append("  开通VIP").toString());
            findCachedView(ViewIds.vipLayout1).setSelected(false);
            findCachedView(ViewIds.vipLayout2).setSelected(true);
            findCachedView(ViewIds.vipLayout3).setSelected(false);
            ((LinearLayout) findCachedView(ViewIds.vipLayout1)).setBackgroundResource(R.mipmap.login_vip_price_normal1);
            ((LinearLayout) findCachedView(ViewIds.vipLayout2)).setBackgroundResource(R.mipmap.login_vip_price_check);
            ((LinearLayout) findCachedView(ViewIds.vipLayout3)).setBackgroundResource(R.mipmap.login_vip_price_normal);
        } else if (Intrinsics.areEqual(view, findCachedView(ViewIds.vipLayout3))) {
            curVipType = "月度会员";
            TextView openVip = (TextView) findCachedView(ViewIds.openVip);
            TextView price = (TextView) findCachedView(ViewIds.price3);
            openVip.setText(new StringBuilder().append(price.getText()).append("  开通VIP").toString());
            findCachedView(ViewIds.vipLayout1).setSelected(false);
            findCachedView(ViewIds.vipLayout2).setSelected(false);
            findCachedView(ViewIds.vipLayout3).setSelected(true);
            ((LinearLayout) findCachedView(ViewIds.vipLayout1)).setBackgroundResource(R.mipmap.login_vip_price_normal1);
            ((LinearLayout) findCachedView(ViewIds.vipLayout2)).setBackgroundResource(R.mipmap.login_vip_price_normal);
            ((LinearLayout) findCachedView(ViewIds.vipLayout3)).setBackgroundResource(R.mipmap.login_vip_price_check);
        } else if (Intrinsics.areEqual(view, findCachedView(ViewIds.openVip))) {
            // An existing VIP gets a tip, and no payment starts.
            if (UserSession.getInstance().isVip()) {
                showNormalTip(findCachedView(ViewIds.topBar), "您已经是会员了");
                return;
            }
            String price = getCurPrice();
            // A non-empty price passes this check, including the "0" that getCurPrice returns when
            // no goods match.
            if (price == null || price.length() == 0) {
                showErrorTip(findCachedView(ViewIds.topBar), "会员数据加载失败");
                return;
            }
            // parseInt needs a whole-number price string; a price such as "9.9" throws
            // NumberFormatException.
            int priceMoney = Integer.parseInt(price);
            if (this.isWechatPay) {
                // WeChat Pay takes the price multiplied by 100
                payByWechat(priceMoney * 100);
                return;
            }
            // Alipay takes the plain price: a price of "30" is paid as 30, while the branch above
            // passes 3000.
            payByAlipay(priceMoney);
        } else if (Intrinsics.areEqual(view, findCachedView(ViewIds.agreement))) {
            PrivacyActivity.Companion.start(this, 2);
        } else if (Intrinsics.areEqual(view, findCachedView(ViewIds.feedback))) {
            AnkoInternals.internalStartActivity(this, VipFeedbackActivity.class, new Pair[0]);
        }
    }

    /**
     * These static accessors let the callback classes of this package, which live outside this
     * class, reach its private state and methods.
     */
    public static final ArrayList<VipGoodsModel> getVipList(VipActivity activity) {
        return activity.vipList;
    }

    /**
     * Read and written by both update callbacks to share the retry budget.
     */
    public static final int getRetryCount(VipActivity activity) {
        return activity.retryCount;
    }

    public static final void setRetryCount(VipActivity activity, int retryCount) {
        activity.retryCount = retryCount;
    }

    public static final void callUpdateVipViews(VipActivity activity) {
        activity.updateVipViews();
    }

    public static final void callLoadVipConfig(VipActivity activity) {
        activity.loadVipConfig();
    }

    public static final void callShowLoadFailDialog(VipActivity activity) {
        activity.showLoadFailDialog();
    }

    /**
     * Hides the dialog opened by showLoading; the update callbacks call it on every reply.
     */
    public static final void callDismissLoading(VipActivity activity) {
        activity.hideLoading();
    }

    public static final String getCurVipType(VipActivity activity) {
        return activity.curVipType;
    }

    /**
     * Single entry point for update attempts: both payment results and both retry tasks come
     * through here.
     */
    public static final void callUpdateVip(VipActivity activity, String orderNo) {
        activity.updateVip(orderNo);
    }

    /**
     * Reached from both update callbacks, whether the server confirmed the order or the retries
     * ran out.
     */
    public static final void callOnVipOpenSuccess(VipActivity activity, User user) {
        activity.onVipOpenSuccess(user);
    }

    /**
     * Shows msg as an error tip anchored on the given view, which is always the top bar in the
     * callers here.
     */
    public static final void callShowTopBarTip(VipActivity activity, View view, String msg) {
        activity.showErrorTip(view, msg);
    }
}
