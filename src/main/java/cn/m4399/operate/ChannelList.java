/*
 * Splits the channels once, at construction, in the order's own sequence. Later changes to the
 * order are not seen by this list.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

/**
 * The current order's channels split for the pay page: the primary ones, with the selected channel
 * among them even when it is not primary, and moreChannels, the rest, shown once the list expands.
 */
public class ChannelList {
    private final List<ChannelItem> primary = new ArrayList<>();
    final List<ChannelItem> moreChannels = new ArrayList<>();

    public ChannelList(String selectedId) {
        // PayController must already hold an order.
        for (ChannelItem item : PayController.getInstance().getOrder().channels) {
            // Example: channels A (primary), B and C, with C selected, give primary [A, C] and
            // moreChannels [B].
            if (item.primary || item.isSelected(selectedId)) {
                primary.add(item);
            } else {
                moreChannels.add(item);
            }
        }
    }

    /**
     * A new list the caller may change: the primary channels, followed by the others when
     * expanded.
     */
    public List<ChannelItem> channels(boolean expanded) {
        // The list is a copy, so the caller's changes never reach primary.
        List<ChannelItem> list = new ArrayList<>(primary);
        if (expanded) {
            list.addAll(moreChannels);
        }
        return list;
    }
}
