package cn.m4399.operate;

import android.view.View;

/**
 * Binds one row of a {@link ClassListAdapter}. The adapter creates one holder per row view through
 * the subclass's no-argument constructor, looks up the row's views once and binds an item to it on
 * every getView.
 * <p>
 * Subclasses name their two hooks in one of several ways: the view lookup is findViews, bindViews
 * or initView, and the item bind is bind or bindData. Each name falls through to the next, so
 * whichever one a subclass overrides is the one that runs.
 */
public abstract class ViewHolder<T> {
    boolean marked;

    /**
     * Whether the adapter's marked predicate holds for the item bound last.
     */
    protected boolean isMarked() {
        return marked;
    }

    protected void findViews(View view) {
        bindViews(view);
    }

    protected void bindViews(View view) {
        initView(view);
    }

    protected void initView(View view) {
    }

    protected void bind(int position, T item) {
        bindData(position, item);
    }

    protected void bindData(int position, T item) {
    }
}
