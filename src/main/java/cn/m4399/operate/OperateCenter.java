/*
 * Singleton entry point for the game. init stores the config and the global init listener on the
 * instance, then hands off to OperateInitializer. Other SDK code reads them back through the
 * getters, so both are null until init runs. quit, recharge and handleCloudPay each pass the work
 * to their own helper, and recharge goes through the PayController singleton.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

/**
 * Where a game starts the SDK: OperateCenter.getInstance().init(activity, config, listener).
 */
public class OperateCenter {
    private static final OperateCenter INSTANCE = new OperateCenter();

    /**
     * Null until init. PayController.pay reads isForCloud from it, so init must run before
     * recharge.
     */
    private OperateConfig config;
    private OnInitGlobalListener onInitGlobalListener;

    public static OperateCenter getInstance() {
        return INSTANCE;
    }

    public OperateConfig getConfig() {
        return config;
    }

    public OnInitGlobalListener getOnInitGlobalListener() {
        return onInitGlobalListener;
    }

    public void init(Activity activity, OperateConfig config, OnInitGlobalListener listener) {
        // Config and listener are stored before OperateInitializer.init, so anything that init
        // sets off can already read them.
        this.config = config;
        this.onInitGlobalListener = listener;
        OperateInitializer.init(activity, config);
    }

    public void quit(Activity activity, OnQuitGameListener listener) {
        // A fresh QuitDialogManager is created for each quit call.
        new QuitDialogManager().show(activity, listener);
    }

    public interface OnQuitGameListener {
        /**
         * @param quit true when the user chose to leave the game, false when the user stays
         */
        void onQuitGame(boolean quit);
    }

    public void recharge(Activity activity, Order order, OnRechargeFinishedListener listener) {
        // The progress dialog is shown here, and PayController.pay dismisses it once the order is
        // created, refused or forwarded.
        PayController.getInstance().pay(activity, ProgressDialog.show(activity, R.string.m4399_ope_pay_order_creating), order, listener);
    }

    /**
     * The game box's side of a cloud game's recharge: pays the payload that the cloud game
     * forwarded (see CloudPayForwarder).
     */
    public void handleCloudPay(Activity activity, Map<String, String> payload, OnRechargeFinishedListener listener) {
        // A new forwarder is made for each call and bound to this listener.
        new CloudPayForwarder(listener).handleCloudPay(activity, payload);
    }

    public interface OnRechargeFinishedListener {
        /**
         * @param success    whether the order was paid (or, code 42, handed to the game box)
         * @param resultCode 0 paid, 1 cancelled, 2 processing, 3 failed, 5 a forwarded payload
         *                   refused, 42 forwarded; other codes are the server's
         * @param msg        the result's text
         */
        void onRechargeFinished(boolean success, int resultCode, String msg);
    }

    public interface OnInitGlobalListener {
        /**
         * @param isLogin whether init ended with a signed-in user
         * @param user    that user, empty when there is none
         */
        void onInitFinished(boolean isLogin, User user);
    }
}
