/*
 * Collects a report about a failed VIP purchase. The user types content and contact text, may
 * attach up to three picked images, and taps the send button in the top bar. The send handler
 * checks login and both fields, then uploadImages shows a loading tip, uploads any picked images
 * through OssUploader, and passes the returned paths to submitFeedback, which posts the form to
 * api/saveContact. imagePaths is the shared state: the media picker appends to it, feedBtnClick
 * removes from it, and each change is followed by updateImageViews so the three preview slots
 * match the list. Views are found through findCachedView, which stores findViewById results by id.
 */
package com.pridenor.minimalist.scanning.loginAndVip.ui;

import android.app.Application;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;
import com.doris.media.picker.model.MediaPickerParameter;
import com.doris.media.picker.result.MediaPickerResult;
import com.doris.media.picker.result.contract.MediaPickerContract;
import com.pridenor.minimalist.scanning.App;
import com.pridenor.minimalist.scanning.R;
import com.pridenor.minimalist.scanning.ViewIds;
import com.pridenor.minimalist.scanning.base.BaseActivity;
import com.pridenor.minimalist.scanning.loginAndVip.model.User;
import com.pridenor.minimalist.scanning.loginAndVip.model.VipConfigModel;
import com.pridenor.minimalist.scanning.util.UserSession;
import com.pridenor.minimalist.scanning.oss.OssUploader;
import com.pridenor.minimalist.scanning.oss.ResultCallback;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.rxjava.rxlife.RxLife;

import io.reactivex.rxjava3.functions.Consumer;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

public final class VipFeedbackActivity extends BaseActivity {

    /**
     * Maps a view id to the View found for it. findCachedView creates it on first use, so it is
     * null until then.
     */
    private HashMap viewCache;
    /**
     * Local paths of the picked images in slot order, where index 0, 1 and 2 show in img1, img2
     * and img3. feedBtnClick stops opening the picker at three and asks the picker for at most 3
     * minus the current count.
     */
    private final ArrayList<String> imagePaths = new ArrayList<>();
    /**
     * Assigned in initViews. feedBtnClick throws if the add button is used before then.
     */
    private ActivityResultLauncher<MediaPickerParameter> mediaPicker;

    /**
     * Sends the form. With null or empty paths, "imgs" is sent as an empty string. Every outcome
     * calls hideLoading, and only a response code of 200 closes the screen.
     */
    private final void submitFeedback(List<String> paths) {
        Iterator iterator;
        String joinedPaths = "";
        String value;
        // join the uploaded image paths with commas
        if (paths != null && !paths.isEmpty()) {
            iterator = paths.iterator();
            int index = 0;

            while(iterator.hasNext()) {
                value = (String)iterator.next();
                StringBuilder builder = (new StringBuilder()).append(joinedPaths);
                // Each element except the last gets a trailing comma. For example, ["a","b","c"]
                // builds "a,", then "a,b,", then "a,b,c".
                if (index < paths.size() - 1) {
                    value = value + ",";
                }
                joinedPaths = builder.append(value).toString();
                ++index;
            }
        }

        // The two text fields are read here, when the request is built and after any upload has
        // finished, so edits made during the upload are what gets sent.
        RxHttpFormParam request = RxHttp.postForm("api/saveContact");
        request.add("appName", this.getString(R.string.app_name));
        Application context = App.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "App.getContext()");
        value = context.getPackageName();
        request.add("packageName", value);
        UserSession userSession = UserSession.getInstance();
        Intrinsics.checkNotNullExpressionValue(userSession, "UserSession.getInstance()");
        User user = userSession.getCurUser();
        // The send handler only gets here when isLoggedIn is true. The Kotlin null check throws if
        // curUser is still null.
        Intrinsics.checkNotNullExpressionValue(user, "UserSession.getInstance().curUser");
        String accountName = user.getUsername();
        request.add("accountName", accountName);
        View view = this.findCachedView(ViewIds.contentEdit);
        EditText editText = (EditText)view;
        Intrinsics.checkNotNullExpressionValue(editText, "content");
        String text = editText.getText().toString();
        request.add("content", text);
        view = this.findCachedView(ViewIds.contactEdit);
        editText = (EditText)view;
        Intrinsics.checkNotNullExpressionValue(editText, "contact");
        text = editText.getText().toString();
        request.add("contact", text);
        request.add("imgs", joinedPaths);
        // The response is parsed into VipConfigModel. RxLife.toMain delivers both callbacks on the
        // main thread and binds the subscription to this activity's lifecycle.
        request.asClass(VipConfigModel.class).to(RxLife.toMain(this)).subscribe(new Consumer<VipConfigModel>() {
            public final void accept(VipConfigModel model) {
                Intrinsics.checkNotNullExpressionValue(model, "apiModel");
                // Any code other than 200 counts as a failure and keeps the screen open, so the
                // user can send again.
                if (model.getCode() == 200) {
                    VipFeedbackActivity.this.hideLoading();
                    Toast.makeText(VipFeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                    VipFeedbackActivity.this.finish();
                } else {
                    VipFeedbackActivity.this.hideLoading();
                    VipFeedbackActivity activity = VipFeedbackActivity.this;
                    activity.showNormalTip((QMUITopBarLayout)activity.findCachedView(ViewIds.topBar), "提交失败，请稍后再试！");
                }

            }
        }, new Consumer<Throwable>() {
            // Network or parsing errors end here and show the same tip as a non-200 code.
            public final void accept(Throwable error) {
                VipFeedbackActivity.this.hideLoading();
                VipFeedbackActivity activity = VipFeedbackActivity.this;
                activity.showNormalTip((QMUITopBarLayout)activity.findCachedView(ViewIds.topBar), "提交失败，请稍后再试！");
            }
        });
    }

    /**
     * Shows one slot per picked path and hides the rest. For example, two paths show img1Layout
     * and img2Layout and hide img3Layout.
     */
    private final void updateImageViews() {
        int count = this.imagePaths.size();
        if (count != 0) {
            ViewTarget target;
            // Each case reloads every visible slot from imagePaths. After an earlier entry is
            // removed, the later paths move down one slot and must be redrawn in their new place.
            switch(count) {
                case 1:
                    View layout = this.findCachedView(ViewIds.img1Layout);
                    layout.setVisibility(View.VISIBLE);
                    layout = this.findCachedView(ViewIds.img2Layout);
                    layout.setVisibility(View.GONE);
                    layout = this.findCachedView(ViewIds.img3Layout);
                    layout.setVisibility(View.GONE);
                    // Glide loads the local path asynchronously into the slot's ImageView.
                    target = Glide.with(this).load(this.imagePaths.get(0)).into((ImageView)this.findCachedView(ViewIds.img1));
                    Intrinsics.checkNotNullExpressionValue(target, "Glide.with(this).load(imgs[0]).into(img1)");
                    break;
                case 2:
                    View twoLayout = this.findCachedView(ViewIds.img1Layout);
                    twoLayout.setVisibility(View.VISIBLE);
                    twoLayout = this.findCachedView(ViewIds.img2Layout);
                    twoLayout.setVisibility(View.VISIBLE);
                    twoLayout = this.findCachedView(ViewIds.img3Layout);
                    twoLayout.setVisibility(View.GONE);
                    // For two images, slot 1 is reloaded as well, so after removing "a" from
                    // [a,b,c] the list [b,c] shows b in img1 and c in img2.
                    Glide.with(this).load(this.imagePaths.get(0)).into((ImageView)this.findCachedView(ViewIds.img1));
                    target = Glide.with(this).load(this.imagePaths.get(1)).into((ImageView)this.findCachedView(ViewIds.img2));
                    Intrinsics.checkNotNullExpressionValue(target, "Glide.with(this).load(imgs[1]).into(img2)");
                    break;
                case 3:
                    View threeLayout = this.findCachedView(ViewIds.img1Layout);
                    threeLayout.setVisibility(View.VISIBLE);
                    threeLayout = this.findCachedView(ViewIds.img2Layout);
                    threeLayout.setVisibility(View.VISIBLE);
                    threeLayout = this.findCachedView(ViewIds.img3Layout);
                    threeLayout.setVisibility(View.VISIBLE);
                    Glide.with(this).load(this.imagePaths.get(0)).into((ImageView)this.findCachedView(ViewIds.img1));
                    Glide.with(this).load(this.imagePaths.get(1)).into((ImageView)this.findCachedView(ViewIds.img2));
                    target = Glide.with(this).load(this.imagePaths.get(2)).into((ImageView)this.findCachedView(ViewIds.img3));
                    Intrinsics.checkNotNullExpressionValue(target, "Glide.with(this).load(imgs[2]).into(img3)");
                    break;
                // A count above three leaves all slots as they were.
                default:
                    return;
            }
        } else {
            // An empty list hides all three slots.
            View emptyLayout = this.findCachedView(ViewIds.img1Layout);
            emptyLayout.setVisibility(View.GONE);
            emptyLayout = this.findCachedView(ViewIds.img2Layout);
            emptyLayout.setVisibility(View.GONE);
            emptyLayout = this.findCachedView(ViewIds.img3Layout);
            emptyLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Starts the submission and keeps the loading tip shown until submitFeedback or the upload
     * failure clears it. When there are picked images, they are uploaded first so the form carries
     * their uploaded paths instead of local ones.
     */
    private final void uploadImages() {
        this.showLoading("请稍后...");
        if (this.imagePaths.size() > 0) {
            OssUploader.getInstance().uploadFiles(this.imagePaths, new ResultCallback<List<String>>() {
                public final void onResult(List<String> uploadedPaths) {
                    // A null result is treated as a failed upload. The loading tip is cleared here
                    // because submitFeedback is never called on this path.
                    if (uploadedPaths != null) {
                        VipFeedbackActivity.this.submitFeedback(uploadedPaths);
                    } else {
                        VipFeedbackActivity activity = VipFeedbackActivity.this;
                        activity.hideLoading();
                        activity.showNormalTip((QMUITopBarLayout)activity.findCachedView(ViewIds.topBar), "图片上传失败！");
                    }

                }
            });
        } else {
            // Passing null makes submitFeedback send an empty imgs value.
            this.submitFeedback(null);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.login_activity_vipfeedback;
    }

    @Override
    protected void initViews() {
        View topBar = this.findCachedView(ViewIds.topBar);
        ((QMUITopBarLayout)topBar).setTitle("会员开通失败反馈");
        topBar = this.findCachedView(ViewIds.topBar);
        ((QMUITopBarLayout)topBar).addLeftImageButton(R.mipmap.login_vip_feedback_back, R.id.top_bar_left_image).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                VipFeedbackActivity.this.finish();
            }
        });
        topBar = this.findCachedView(ViewIds.topBar);
        ((QMUITopBarLayout)topBar).addRightImageButton(R.mipmap.login_vip_feedback_send, R.id.top_bar_right_image).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                UserSession userSession = UserSession.getInstance();
                Intrinsics.checkNotNullExpressionValue(userSession, "UserSession.getInstance()");
                // The checks run in order: login, then content, then contact. The first one that
                // fails shows its tip and stops, and the upload starts only when all three pass.
                if (!userSession.isLoggedIn()) {
                    VipFeedbackActivity activity = VipFeedbackActivity.this;
                    activity.showNormalTip((QMUITopBarLayout)activity.findCachedView(ViewIds.topBar), "您还未登录哦！");
                } else {
                    View field = VipFeedbackActivity.this.findCachedView(ViewIds.contentEdit);
                    EditText editText = (EditText)field;
                    Intrinsics.checkNotNullExpressionValue(editText, "content");
                    // TextUtils.isEmpty only tests for zero length, so text made only of spaces
                    // counts as filled.
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        VipFeedbackActivity activity = VipFeedbackActivity.this;
                        activity.showNormalTip((QMUITopBarLayout)activity.findCachedView(ViewIds.topBar), "请输入反馈内容");
                    } else {
                        field = VipFeedbackActivity.this.findCachedView(ViewIds.contactEdit);
                        editText = (EditText)field;
                        Intrinsics.checkNotNullExpressionValue(editText, "contact");
                        if (TextUtils.isEmpty(editText.getText().toString())) {
                            VipFeedbackActivity activity = VipFeedbackActivity.this;
                            activity.showNormalTip((QMUITopBarLayout)activity.findCachedView(ViewIds.topBar), "请输入联系方式");
                        } else {
                            VipFeedbackActivity.this.uploadImages();
                        }
                    }
                }
            }
        });
        // AndroidX requires registerForActivityResult to be called before the activity reaches
        // STARTED. Registering later would throw.
        ActivityResultLauncher launcher = this.registerForActivityResult(new MediaPickerContract(), new ActivityResultCallback<MediaPickerResult>() {
            public final void onActivityResult(MediaPickerResult result) {
                // A cancelled pick leaves the list unchanged. Picked paths are appended after the
                // existing ones, so new images fill the next free slots.
                if (result.isPicker()) {
                    ArrayList<String> paths = VipFeedbackActivity.this.imagePaths;
                    List pickedPaths = result.getPathData();
                    paths.addAll(pickedPaths);
                    VipFeedbackActivity.this.updateImageViews();
                }

            }
        });
        Intrinsics.checkNotNullExpressionValue(launcher, "registerForActivityResul\u2026)\n            }\n        }");
        this.mediaPicker = launcher;
    }

    /**
     * Calls findViewById only when the stored entry for the id is missing. Because a stored null
     * also counts as missing, an id with no view is looked up again on every call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        // The int id is boxed to an Integer key, so equal ids share one entry.
        View cached = (View)this.viewCache.get(id);
        View view = cached;
        if (cached == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Click handler shared by the add button and the three remove buttons. It tells them apart by
     * comparing v with the cached views.
     */
    public final void feedBtnClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        if (Intrinsics.areEqual(v, this.findCachedView(ViewIds.addImageButton))) {
            // Three is the number of preview slots.
            if (this.imagePaths.size() == 3) {
                this.showNormalTip((QMUITopBarLayout)this.findCachedView(ViewIds.topBar), "最多上传3张截图哦！");
            } else {
                ActivityResultLauncher picker = this.mediaPicker;
                if (picker != null) {
                    // The picker is asked for only the free slots. For example, with one image
                    // already picked, max is 3 - 1 = 2.
                    MediaPickerParameter parameter = (new MediaPickerParameter()).max(3 - this.imagePaths.size()).requestCode(1);
                    picker.launch(parameter);
                } else {
                    // mediaPicker is null only if initViews has not run. This call throws, so the
                    // next line is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("mediaPicker");
                    throw null;
                }
            }
        } else {
            if (Intrinsics.areEqual(v, this.findCachedView(ViewIds.removeImage1))) {
                // Removing index 0 moves the later paths down, so [a,b,c] becomes [b,c], and the
                // redraw hides slot 3.
                this.imagePaths.remove(0);
                this.updateImageViews();
            } else if (Intrinsics.areEqual(v, this.findCachedView(ViewIds.removeImage2))) {
                this.imagePaths.remove(1);
                this.updateImageViews();
            } else if (Intrinsics.areEqual(v, this.findCachedView(ViewIds.removeImage3))) {
                this.imagePaths.remove(2);
                this.updateImageViews();
            }
        }

    }
}
