// Stand-in for the data binding runtime's DataBindingUtil (BRVAH calls getBinding(View) and bind(View)).
package androidx.databinding;

import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public final class DataBindingUtil {
    private static final Map<View, ViewDataBinding> BINDINGS = new WeakHashMap<View, ViewDataBinding>();

    private DataBindingUtil() {
    }

    static synchronized void register(View root, ViewDataBinding binding) {
        if (root != null) BINDINGS.put(root, binding);
    }

    /** The binding whose root is {@code view}, or null. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends ViewDataBinding> T getBinding(View view) {
        return (T) BINDINGS.get(view);
    }

    /** The existing binding of {@code root}; this app has no binding layouts to inflate one from. */
    public static <T extends ViewDataBinding> T bind(View root) {
        // Only a binding already constructed on this root is returned; the real bind also creates
        // one from the layout's tag.
        T binding = getBinding(root);
        if (binding == null) throw new IllegalArgumentException("View is not a binding layout");
        return binding;
    }
}
