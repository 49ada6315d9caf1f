/*
 * Reads the coupon receive check's response: isSuccess accepts only a code of 200 with a result
 * object, and parse then fills the received list and the notice from the data it is given.
 */
package cn.m4399.operate;

import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The coupon receive check's answer: the coupons the user received lately, newest first, and the
 * notice line the pay page's order block shows (empty for none).
 */
public class ViewStates implements JsonResponseHandler {
    /**
     * parse appends without clearing, so parsing twice into one instance adds to the list.
     */
    final List<Received> received = new ArrayList<>();
    String notice = "";

    @Override
    public boolean isSuccess(int stateCode, JSONObject json) {
        return new JsonChecker().expect(200, "code").requireKey("result").check(json);
    }

    @Override
    public void parse(JSONObject data) {
        JSONArray list = data.optJSONArray("received");
        // A missing "received" array leaves the list empty; an entry that is not an object reaches
        // CouponInfo as null.
        for (int i = 0; list != null && i < list.length(); i++) {
            received.add(new Received(new CouponInfo(list.optJSONObject(i))));
        }
        // optString gives "" when "notice" is absent, which keeps the empty-means-none rule.
        notice = data.optString("notice");
    }

    /**
     * One received coupon.
     */
    public static class Received {
        public final CouponInfo coupon;

        Received(CouponInfo coupon) {
            this.coupon = coupon;
        }
    }

    /**
     * Texts of a block's views by view id; an empty text hides its view.
     */
    public static class ViewState {
        final SparseArray<CharSequence> texts = new SparseArray<>();

        ViewState text(int viewId, CharSequence text) {
            texts.put(viewId, text);
            return this;
        }
    }
}
