/*
 * Parses the status answer's "coupons" object into two coupon lists, an obtain entry and a
 * recommendation. Every nested constructor accepts missing JSON, so the lists are never null and
 * each part exists even when the answer leaves it out. Only Operation is mutable, so that
 * markObtained can turn an obtain button into a use button.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;

import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The coupons a success page shows: those the payment obtained, those a further recharge would
 * obtain ("continue"), the entry to obtain coupons in the game box when both lists are empty, and
 * a recommended activity (hidden when the answer has none).
 */
public class SuccessCoupons {
    final String obtainedTitle;
    final List<Coupon> obtainedCoupons;
    final String continueTitle;
    final List<Coupon> continueCoupons;
    final ObtainEntry obtainEntry;
    final Recommendation recommendation;

    SuccessCoupons(JSONObject json) {
        obtainedTitle = json.optString("obtained_title");
        // A missing array gives an empty list, which hasContent reads as no obtained coupons.
        obtainedCoupons = coupons(json.optJSONArray("obtained"));
        continueTitle = json.optString("continue_title");
        continueCoupons = coupons(json.optJSONArray("continue"));
        obtainEntry = new ObtainEntry(json.optJSONObject("obtain_entry"));
        recommendation = new Recommendation(json.optJSONObject("recommendation"));
    }

    private static List<Coupon> coupons(JSONArray list) {
        List<Coupon> coupons = new ArrayList<>();
        // The null check in the loop condition makes a missing array give an empty list instead of
        // failing.
        for (int i = 0; list != null && i < list.length(); i++) {
            coupons.add(new Coupon(list.optJSONObject(i)));
        }
        return coupons;
    }

    /**
     * Whether there is a coupon or an obtain entry to show.
     */
    boolean hasContent() {
        // For example, with both lists empty and no button text this is false even when a
        // recommendation exists, since the recommendation is not counted.
        return !obtainedCoupons.isEmpty() || !continueCoupons.isEmpty() || !TextUtils.isEmpty(obtainEntry.buttonText);
    }

    /**
     * One coupon row. tagType 0 shows no tag, 1 the exclusive tag, others the vip tag; name may
     * hold HTML.
     */
    static class Coupon {
        final String id;
        final int tagType;
        final String tagText;
        final String money;
        final String minRecharge;
        final String name;
        final String period;
        final String range;
        final Operation operation;

        Coupon(JSONObject json) {
            id = json.optString("id");
            // A missing tag_type reads as 0, so the row shows no tag.
            tagType = json.optInt("tag_type");
            tagText = json.optString("tag_text");
            money = json.optString("money");
            minRecharge = json.optString("min_recharge");
            name = json.optString("name");
            period = json.optString("period");
            range = json.optString("range");
            // A missing operation gives empty text and action and a button that is not obtainable.
            operation = new Operation(json.optJSONObject("operation"));
        }
    }

    /**
     * A coupon's button: its text, whether it obtains the coupon, and its action ("exit",
     * "get_at_gamebox" or "get_at_sdk").
     */
    static class Operation {
        /**
         * These fields are not final because markObtained rewrites them after a successful obtain.
         */
        String text;
        boolean obtainable;
        String action;

        Operation(JSONObject json) {
            JSONObject j = json == null ? new JSONObject() : json;
            text = j.optString("text");
            obtainable = j.optBoolean("obtainable");
            action = j.optString("action");
        }

        /**
         * After the coupon is obtained the button uses it: it goes back to the game.
         */
        void markObtained() {
            text = ResUtils.getString(R.string.m4399_ope_coupon_use);
            obtainable = false;
            // Setting obtainable to false together with the exit action keeps a second tap from
            // obtaining the coupon again.
            action = "exit";
        }
    }

    /**
     * The entry to the game box's coupons: a title, the coupon's money and minimum recharge, and
     * the button's text (empty hides the entry).
     */
    static class ObtainEntry {
        final String title;
        final String money;
        final String minRecharge;
        final String buttonText;

        ObtainEntry(JSONObject json) {
            JSONObject j = json == null ? new JSONObject() : json;
            title = j.optString("title");
            money = j.optString("money");
            minRecharge = j.optString("min_recharge");
            // Read from the "button" key; when it is empty, hasContent ignores the entry.
            buttonText = j.optString("button");
        }
    }

    /**
     * A recommended activity: a title (HTML), a banner image and the link a click routes.
     */
    static class Recommendation {
        final boolean hidden;
        final String title;
        final String imageUrl;
        final JSONObject link;

        Recommendation(JSONObject json) {
            // Hidden only when the object is missing; an empty object still shows, with an empty
            // title and image.
            hidden = json == null;
            JSONObject j = json == null ? new JSONObject() : json;
            title = j.optString("title");
            imageUrl = j.optString("image");
            JSONObject given = j.optJSONObject("link");
            // The link is never null: a missing one becomes an empty object.
            link = given == null ? new JSONObject() : given;
        }
    }
}
