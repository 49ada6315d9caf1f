/*
 * Base for list row holders, with two empty hooks and a flag the adapter sets; subclasses override
 * only the hooks they need.
 */
package cn.m4399.operate;

import android.view.View;

/**
 * Binds one row of a {@link ClassListAdapter}. The adapter creates one holder per row view through
 * the subclass's no-argument constructor, looks up the row's views once and binds an item to it on
 * every getView.
 * Subclasses look up their views in findViews and bind an item in bind.
 */
public abstract class ViewHolder<T> {
    /**
     * Package-private, so only code in this package writes it; subclasses read it through
     * isMarked.
     */
    boolean marked;

    /**
     * Whether the adapter's marked predicate holds for the item bound last.
     */
    protected boolean isMarked() {
        return marked;
    }

    protected void findViews(View view) {
    }

    protected void bind(int position, T item) {
    }
}
