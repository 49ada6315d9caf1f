/*
 * load sends request(money) and, on success, replaces the cached list with the answer's "list"
 * array as CouponInfo objects. find and usable read that cache, and clear empties it. The callback
 * runs in every case with an AlResult<Void> built from the load's result, so callers learn the
 * outcome but receive no data. CouponReceiver sends the same request with its own answer type.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the signed-in user's coupons for an order's money and keeps the last list loaded. A failed
 * load keeps the list of the load before.
 */
public class CouponLoader {
    static final String COUPONS_URL = "https://api.example/openapiv2/pay-coupons.html";

    private List<CouponInfo> coupons = new ArrayList<>();

    void load(int money, final ResultCallback<Void> callback) {
        // FaceDetectResult keeps the raw JSON, and the list is read from it by hand.
        request(money).execute(FaceDetectResult.class, new ResultCallback<FaceDetectResult>() {
            @Override
            public void onResult(AlResult<FaceDetectResult> result) {
                if (result.success()) {
                    List<CouponInfo> list = new ArrayList<>();
                    JSONArray items = result.data().json().optJSONArray("list");
                    // A missing "list" gives an empty list, so a successful answer without one
                    // clears the cache.
                    for (int i = 0; items != null && i < items.length(); i++) {
                        list.add(new CouponInfo(items.optJSONObject(i)));
                    }
                    // The new list is complete before it replaces the old one, so find and usable
                    // never see a half-filled list.
                    coupons = list;
                }
                callback.onResult(new AlResult<Void>(result));
            }
        });
    }

    static HttpClient2.Request request(int money) {
        // The user's state and the game key are read on each call, so the request is always for
        // the user held now.
        SdkProvider provider = SdkProvider.getInstance();
        return HttpClient2.getInstance().url(COUPONS_URL)
                .param("state", provider.user().state)
                .param("game_key", provider.getConfig().gameKey)
                .param("money", String.valueOf(money));
    }

    /**
     * The loaded coupon of the id, or null.
     */
    CouponInfo find(String id) {
        for (CouponInfo coupon : coupons) {
            // When ids repeat, the first match wins. A null id finds nothing.
            if (coupon.id.equals(id)) {
                return coupon;
            }
        }
        return null;
    }

    /**
     * The loaded coupons that an order of the money can use, in the loaded order.
     */
    public List<CouponInfo> usable(int money) {
        List<CouponInfo> list = new ArrayList<>();
        for (CouponInfo coupon : coupons) {
            if (coupon.usableFor(money)) {
                list.add(coupon);
            }
        }
        return list;
    }

    void clear() {
        coupons = new ArrayList<>();
    }
}
