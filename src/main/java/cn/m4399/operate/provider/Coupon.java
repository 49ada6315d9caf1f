/*
 * Holds the countdown state that fetchCountdown() fills from the server. readyAt is an absolute
 * time, and countdownSeconds() measures it against the clock on each call. status gathers coupon
 * states under "uid-couponId" keys. Entries are only added or overwritten, never removed, so
 * several users' entries can sit side by side.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.FaceDetectResult;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The signed-in user's coupon countdown: when the next coupon can be received, and each coupon's
 * status as the countdown answer reports it, kept under "uid-couponId" keys.
 */
public class Coupon {
    private static final String COUNTDOWN_URL = "https://api.example/openapiv2/coupon-countdown.html";

    /**
     * status() hands out this same object, so callers see later updates through it.
     */
    private final JSONObject status = new JSONObject();
    private long readyAt;

    /**
     * The answer has no "result" object: its "code", "seconds" (until the next coupon can be
     * received) and "status" (coupon id to status) are read from the top.
     */
    public void fetchCountdown(final ResultCallback<FaceDetectResult> callback) {
        final SdkProvider provider = SdkProvider.getInstance();
        // The uid is taken when the request is made, so keys name the user who asked even if the
        // user changes before the answer.
        final String uid = provider.user().uid;
        HttpClient2.getInstance().url(COUNTDOWN_URL)
                .param("uid", uid)
                .param("state", provider.user().state)
                .param("game_key", provider.getConfig().gameKey)
                .execute(FaceDetectResult.class, new ResultCallback<FaceDetectResult>() {
                    @Override
                    public void onResult(AlResult<FaceDetectResult> result) {
                        // Only a successful answer with "seconds" updates the state; otherwise the
                        // earlier values stay. The callback is called in every case.
                        if (result.success() && result.data().json().has("seconds")) {
                            JSONObject json = result.data().json();
                            // Example: "seconds" of 90 received at time T gives readyAt T + 90000.
                            readyAt = System.currentTimeMillis() + json.optLong("seconds") * 1000;
                            JSONObject states = json.optJSONObject("status");
                            if (states != null) {
                                Iterator<String> ids = states.keys();
                                while (ids.hasNext()) {
                                    String id = ids.next();
                                    try {
                                        // A repeated id overwrites that user's earlier status. An
                                        // entry that fails is logged and skipped while the rest
                                        // are still stored.
                                        status.put(uid + "-" + id, states.opt(id));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        callback.onResult(result);
                    }
                });
    }

    /**
     * Whole seconds left until the next coupon can be received; 0 when it can be now.
     */
    public int countdownSeconds() {
        // Integer division truncates: 2500 ms left gives 2. A past readyAt, or 0 before any fetch,
        // gives a negative value, which is clamped to 0.
        return (int) Math.max(0, (readyAt - System.currentTimeMillis()) / 1000);
    }

    /**
     * When the next coupon can be received, epoch milliseconds; 0 before any countdown.
     */
    public long readyAt() {
        return readyAt;
    }

    public JSONObject status() {
        return status;
    }
}
