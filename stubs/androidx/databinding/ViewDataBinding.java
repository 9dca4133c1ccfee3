// Stand-in for the data binding runtime's ViewDataBinding (BRVAH's BaseViewHolder/BaseDataBindingHolder
// and QuickDataBindingItemBinder reference it; only getRoot() is used).
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
        DataBindingUtil.register(root, this);
    }

    public View getRoot() {
        return root;
    }
}
