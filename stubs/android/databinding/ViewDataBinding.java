package android.databinding;

import android.view.View;

/**
 * Stand-in for the data-binding runtime's ViewDataBinding (no registry serves that library):
 * only the members the app's hand-written binding classes use. It holds the bound layout's root.
 */
public abstract class ViewDataBinding {

    private final View mRoot;

    /**
     * Ignores bindingComponent and localFieldCount, which the library class stores.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    /** The root view of the bound layout. */
    public View getRoot() {
        return mRoot;
    }
}
