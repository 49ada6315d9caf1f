/*
 * Holds one process-wide pay session in the singleton's fields. pay resets them, the order
 * callback fills the record, submit writes the channel's result into status, and finish reports
 * once to the listener. finished starts as true and only pay resets it, so finish does nothing
 * before any pay and after a session's first finish. The coupon objects and status info are
 * long-lived and only cleared per session, so fragments read the same instances through the
 * getters even when they are re-created.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.GameConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.status.CouponState;
import cn.m4399.operate.recharge.status.StatusPageFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient2;

/**
 * The recharge side of the SDK: one pay session at a time. pay creates the order at the server
 * and opens the pay page (PayFragment) in OperateActivity; the page pays through the channel's
 * handler, the result becomes the session's status and the status page (StatusPageFragment)
 * shows it. The session ends once, through finish: the game's listener hears the result then.
 * In cloud mode pay forwards the order to the game box instead (CloudPayForwarder).
 */
public class PayController {
    private static final String STATUS_URL = "https://api.example/openapiv2/pay-status.html";
    private static final String ORDER_URL = "https://api.example/openapiv2/pay-order.html";
    private static final String SERVICE_URL = "https://api.example/openapiv2/pay-service.html";
    static final String QUERY_URL = "https://api.example/openapiv2/pay-query.html";
    private static final PayController INSTANCE = new PayController();

    private final CouponLoader couponLoader = new CouponLoader();
    private final CouponReceiver couponReceiver = new CouponReceiver();
    private final StatusInfo statusInfo = new StatusInfo();
    private final CouponState couponState = new CouponState();
    private ServiceConfig serviceConfig = new ServiceConfig();
    /**
     * Replaced by a fresh object on each pay. submit writes the channel result into it, and
     * finishWithStatus and handleResult read it.
     */
    private PayStatus status = new PayStatus();
    /**
     * Null until the order callback succeeds. submit and defaultCoupon dereference it, so they
     * need a created order.
     */
    private PayRecord record;
    private OperateCenter.OnRechargeFinishedListener listener;
    /**
     * Set by handleResult on a success status or by setPaid, and reset to false on each pay; it
     * alone decides success in finishWithStatus.
     */
    private boolean paid;
    /**
     * True outside a session, so finish does nothing until pay starts one.
     */
    private boolean finished = true;
    /**
     * Set by setCloudDevice. The device is sent with an order only when the signed-in uid equals
     * cloudUid.
     */
    private String cloudDevice = "";
    private String cloudUid = "";

    public static PayController getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the server for the orders of this device and game that are still pending (a cloud
     * game's orders are paid on another device) and logs what it answers.
     */
    public void checkStatus() {
        final SdkProvider provider = SdkProvider.getInstance();
        // The answer is only logged; no session state changes.
        HttpClient2.getInstance().url(STATUS_URL)
                .param("device", provider.getDeviceId())
                .param("game_key", provider.getConfig().gameKey)
                .execute(FaceDetectResult.class, new ResultCallback<FaceDetectResult>() {
                    @Override
                    public void onResult(AlResult<FaceDetectResult> result) {
                        if (result.success()) {
                            Logger.info("Pending orders: %s", result.data().json().optJSONArray("orders"));
                        } else {
                            Logger.warn("Pay status check failed: " + result.message());
                        }
                    }
                });
    }

    /**
     * Starts a session for the order. The progress shows until the order is created (or the
     * order is forwarded); a refused order ends the session with the server's code and message.
     */
    public void pay(final Activity activity, final ProgressDialog progress, final Order order,
                    OperateCenter.OnRechargeFinishedListener listener) {
        // Every per-session field is reset before anything else, so status, record, coupons, paid
        // and finished do not carry over from the last session.
        this.listener = listener;
        finished = false;
        paid = false;
        record = null;
        status = new PayStatus();
        statusInfo.clear();
        couponState.update(null);
        couponLoader.clear();
        couponReceiver.clear();

        // In cloud mode no order is created here. The progress closes at once and the forwarder
        // gets the listener directly, bypassing finish, so finished stays false.
        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            progress.dismiss();
            new CloudPayForwarder(listener).forwardToGameBox(order);
            return;
        }

        SdkProvider provider = SdkProvider.getInstance();
        UserModel user = provider.user();
        HttpClient2.getInstance().url(ORDER_URL)
                .param("state", user.state)
                .param("uid", user.uid)
                .param("server_id", user.server)
                .param("game_key", provider.getConfig().gameKey)
                .param("device", provider.deviceInfo())
                .param("cloud_device", user.uid.equals(cloudUid) ? cloudDevice : "")
                .param("money", String.valueOf(order.money()))
                .param("mark", order.mark())
                .param("commodity", order.commodity())
                .param("support_excess", String.valueOf(order.supportExcess()))
                .param("passthrough", order.passthrough())
                .execute(PayRecord.class, new ResultCallback<PayRecord>() {
                    @Override
                    public void onResult(AlResult<PayRecord> result) {
                        // The progress closes on both outcomes before the branch.
                        progress.dismiss();
                        if (!result.success()) {
                            // Wrapping the failed result keeps its code and message, and the pay
                            // page never opens.
                            finish(new AlResult<Void>(result));
                            return;
                        }
                        record = result.data();
                        // The game's order is attached to the record, because defaultCoupon later
                        // reads its money from there.
                        record.order = order;
                        // The service config loads while the page opens. Until it arrives,
                        // getServiceConfig returns the earlier or default ServiceConfig.
                        loadServiceConfig();
                        AbsActivity.start(activity, OperateActivity.class).fragment(PayFragment.class).start();
                    }
                });
    }

    private void loadServiceConfig() {
        HttpClient2.getInstance().url(SERVICE_URL)
                .param("game_key", SdkProvider.getInstance().getConfig().gameKey)
                .execute(ServiceConfig.class, new ResultCallback<ServiceConfig>() {
                    @Override
                    public void onResult(AlResult<ServiceConfig> result) {
                        // A failed load keeps the old config instead of clearing it.
                        if (result.success()) {
                            serviceConfig = result.data();
                        }
                    }
                });
    }

    /**
     * Pays the record through its channel's handler; the result shows on the status page.
     */
    void submit(final FragmentActivity activity) {
        // The handler is picked by the record's current channel id, which PayFragment changes
        // through selectChannel, so it follows the user's last choice.
        PayHandlerBase.of(record.channelId()).pay(activity, record, new ResultCallback<PayResult>() {
            @Override
            public void onResult(AlResult<PayResult> result) {
                // The channel's code and message become the session status before the info query,
                // so the status page shows the new values.
                status.setCode(result.code()).setMessage(result.message());
                statusInfo.query(new ResultCallback<StatusInfo.Result>() {
                    @Override
                    public void onResult(AlResult<StatusInfo.Result> info) {
                        // The activity may be gone when both async calls return, so the status
                        // page is added only to a live activity, whatever the info query answered.
                        if (ActivityUtils.isAlive(activity)) {
                            ((AbsActivity) activity).addFragment(new StatusPageFragment(), false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Ends the session: the game's listener hears the result. Only the first call of a session
     * counts.
     */
    void finish(AlResult<Void> result) {
        // Stops double reporting. For example, when handleResult has finished the session, a later
        // onBackPressed finish with CANCELLED is ignored.
        if (finished) {
            return;
        }
        finished = true;
        listener.onRechargeFinished(result.success(), result.code(), result.message());
    }

    /**
     * Ends the session with its status; it succeeds when the session is paid.
     */
    void finishWithStatus() {
        // Success comes from paid, not from the code, so after setPaid(true) the session succeeds
        // whatever its status code.
        finish(new AlResult<Void>(status.code, paid, status.details));
    }

    /**
     * The final result: a status of 0 makes the session paid, the session ends with its status,
     * and the listener gets the status's code and details.
     */
    public void handleResult(OpeResultListener listener) {
        if (status.code == PayStatus.SUCCESS) {
            paid = true;
        }
        finishWithStatus();
        // The listener is called even when the session had already finished, so it always hears
        // the current status.
        listener.onResult(status.code, status.details);
    }

    public boolean isFinished() {
        return finished;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public PayStatus getStatus() {
        return status;
    }

    public StatusInfo getStatusInfo() {
        return statusInfo;
    }

    public CouponState getCouponState() {
        return couponState;
    }

    public ServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    /**
     * The session's record, null until its order is created.
     */
    public PayRecord getOrder() {
        return record;
    }

    public CouponLoader couponLoader() {
        return couponLoader;
    }

    CouponReceiver couponReceiver() {
        return couponReceiver;
    }

    /**
     * The coupon the page picks for the channel: none when the channel takes no coupons,
     * otherwise the usable coupon of the largest amount (the first of equal ones).
     */
    String defaultCoupon(String channelId) {
        for (ChannelItem channel : record.channels) {
            if (channel.isSelected(channelId) && channel.excludesCoupon()) {
                return null;
            }
        }
        CouponInfo best = null;
        // usable filters the coupons by the order's money, which needs record and its order to be
        // set.
        for (CouponInfo coupon : couponLoader.usable(record.order.money())) {
            // The strict > keeps the earliest of equal amounts; for example amounts 5, 10, 10 pick
            // the first 10.
            if (best == null || coupon.amount > best.amount) {
                best = coupon;
            }
        }
        return best == null ? null : best.id;
    }

    /**
     * In bz mode the pay page takes no coupons.
     */
    boolean isBzMode() {
        return SdkProvider.getInstance().getConfig().payConfig.bzMode;
    }

    GameConfig.PayConfig gameInfo() {
        return SdkProvider.getInstance().getConfig().payConfig;
    }

    /**
     * Keeps the device of a cloud game's user; the user's orders are created with it.
     */
    void setCloudDevice(String device, String uid) {
        // Both values replace earlier ones, and pay compares cloudUid with the signed-in uid.
        cloudDevice = device;
        cloudUid = uid;
    }
}
