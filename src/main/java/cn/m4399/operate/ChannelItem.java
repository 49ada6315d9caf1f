/*
 * Reads a channel's JSON once, in the constructor, into final fields that ChannelList and
 * ChannelItemView read. A missing key gives an empty string or false.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One pay channel of an order, as the order answer lists it. A channel is enabled when the server
 * enables it and this SDK has a handler for it; primary channels show before the list is expanded;
 * mark is a short tag shown beside the name (empty for none).
 */
public class ChannelItem {
    final String id;
    final String name;
    final String mark;
    final boolean primary;
    final boolean enabled;
    private final boolean excludesCoupon;

    ChannelItem(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        mark = json.optString("mark");
        primary = json.optBoolean("primary");
        // Both conditions must hold. An id the server enables but no handler supports stays
        // disabled, and so does a supported id the server disables.
        enabled = json.optBoolean("enabled") && PayHandlerBase.supports(id);
        excludesCoupon = json.optBoolean("excludes_coupon");
    }

    public String channelId() {
        return id;
    }

    public boolean marked() {
        // TextUtils.isEmpty treats a missing mark as unmarked.
        return !TextUtils.isEmpty(mark);
    }

    public boolean isSelected(String channelId) {
        // The match is exact and case-sensitive. A null channelId gives false.
        return id.equals(channelId);
    }

    /**
     * Whether paying through this channel takes no coupon.
     */
    public boolean excludesCoupon() {
        return excludesCoupon;
    }
}
