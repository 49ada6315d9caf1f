/*
 * Sends a report to the address from the paid-check result every INTERVAL_SECONDS, carrying the
 * uid, the interval as duration, and CheckLauncher.gamePackage. setReportUrl and setUid must be
 * called before startReporting, which returns without scheduling when the address is empty. Each
 * tick first runs shouldSkipReport, so offline periods, and locked screens without a uid, send
 * nothing.
 */
package cn.m4399.operate.flavor.pad;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.NetworkUtils;
import cn.m4399.operate.support.network.HttpClient2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Periodically reports to the purchase report address.
 */
class PurchaseChecker {
    private static final int INTERVAL_SECONDS = 6;
    private String reportUrl;
    private String uid;

    public void startReporting(final Context context) {
        // No valid report address
        if (TextUtils.isEmpty(reportUrl)) {
            return;
        }

        // Report periodically
        Executors.newScheduledThreadPool(1).scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (shouldSkipReport(context)) {
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                // duration is always the fixed interval, 6, not measured time.
                params.put("duration", String.valueOf(INTERVAL_SECONDS));
                params.put("packag", CheckLauncher.gamePackage);
                if (!TextUtils.isEmpty(reportUrl)) {
                    HttpClient2.getInstance().url(reportUrl).params(params).execute();
                }
            }
        }, INTERVAL_SECONDS, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Don't report when offline, without a report address,
     * or when the screen is locked without a user.
     *
     * @param context The context.
     * @return True indicates that skip report.
     */
    private boolean shouldSkipReport(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE);
        // This is true while the keyguard is up; when a uid is present, reports continue even
        // then.
        boolean locked = keyguardManager.inKeyguardRestrictedInputMode();
        return !NetworkUtils.isConnected()
                || (locked && TextUtils.isEmpty(uid))
                || TextUtils.isEmpty(reportUrl);
    }

    void setUid(String uid) {
        this.uid = uid;
    }

    void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }
}
