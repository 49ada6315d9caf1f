/*
 * Adapter for an AbsListView that keeps no copy of its list and creates ViewHolders by reflection.
 * getView inflates layoutId only when no recycled view is given, and keeps the holder in the
 * view's tag. On every call it sets the activated, enabled and marked states again before bind.
 * select, selectWhere, the two predicate setters and append each call notifyDataSetChanged, which
 * redraws the list.
 */
package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;

/**
 * List adapter whose rows are bound by a {@link ViewHolder} class: each new row view is inflated
 * from one layout and gets a fresh holder of that class.
 * <p>
 * The list is kept by reference, so a caller that changes it and then calls
 * notifyDataSetChanged sees the change. Row states: the selected row is activated, rows failing
 * the enabled predicate are disabled (and not clickable in the list), and rows passing the marked
 * predicate report isMarked() to their holder.
 */
public class ClassListAdapter<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<T> items;
    private final Class<? extends ViewHolder<T>> holderClass;
    private final int layoutId;
    /**
     * Index of the activated row, where -1 means none. Because it is an index, it stays on the
     * position and does not follow an item when the list changes.
     */
    private int selected = -1;
    private Predicate<T> enabledPredicate;
    private Predicate<T> markedPredicate;

    public ClassListAdapter(AbsListView listView, List<T> items,
                            Class<? extends ViewHolder<T>> holderClass, int layoutId) {
        this.inflater = LayoutInflater.from(listView.getContext());
        this.items = items;
        this.holderClass = holderClass;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Setting any predicate makes this false, even one that accepts every item, so the list
        // asks isEnabled row by row.
        return enabledPredicate == null;
    }

    @Override
    public boolean isEnabled(int position) {
        return enabledPredicate == null || enabledPredicate.test(getItem(position));
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder<T> holder;
        if (convertView == null) {
            convertView = inflater.inflate(layoutId, parent, false);
            holder = newHolder();
            holder.findViews(convertView);
            convertView.setTag(holder);
        } else {
            // Every view this adapter returns went through the branch above, so a recycled view's
            // tag is its holder.
            holder = (ViewHolder<T>) convertView.getTag();
        }

        T item = getItem(position);
        // The states are set on every call because a recycled view still carries the states of the
        // row it showed before.
        convertView.setActivated(position == selected);
        convertView.setEnabled(isEnabled(position));
        // This is set before bind, so the holder's isMarked is current while it binds.
        holder.marked = markedPredicate != null && markedPredicate.test(item);
        holder.bind(position, item);
        return convertView;
    }

    private ViewHolder<T> newHolder() {
        try {
            Constructor<? extends ViewHolder<T>> constructor = holderClass.getDeclaredConstructor();
            // Holders are often private nested classes.
            constructor.setAccessible(true);
            // The holder class needs a no-argument constructor. A non-static inner class has none,
            // so it fails here with an IllegalStateException.
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + holderClass.getName(), e);
        }
    }

    /**
     * Makes the row at position the only selected one; -1 clears the selection.
     */
    public void select(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    /**
     * Selects the first item the predicate accepts, or nothing when none does.
     */
    public void selectWhere(Predicate<T> predicate) {
        int position = -1;
        // Example: with items [a, b, c] and only b and c accepted, position 1 is selected.
        for (int i = 0; i < items.size(); i++) {
            if (predicate.test(items.get(i))) {
                position = i;
                break;
            }
        }
        select(position);
    }

    public void setEnabledPredicate(Predicate<T> predicate) {
        enabledPredicate = predicate;
        notifyDataSetChanged();
    }

    public void setMarkedPredicate(Predicate<T> predicate) {
        markedPredicate = predicate;
        notifyDataSetChanged();
    }

    /**
     * Adds the items at the end of the list.
     */
    public void append(Collection<? extends T> more) {
        // The new items are written into the caller's list too, since the adapter holds that list
        // by reference.
        items.addAll(more);
        notifyDataSetChanged();
    }
}
