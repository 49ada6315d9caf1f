/*
 * Bridges recharge requests between this app and the game box. forwardToGameBox packs an Order
 * with user, config and device data into string extras of a broadcast, then ends the local pay
 * flow. handleCloudPay goes the other way. It parses a received map into an Order and checks the
 * user and device fields. It then adds the SDK version to the device JSON and logs in with the
 * given state and uid. Only then does it start PayController.pay. Each validation failure reaches
 * the listener through notifyFailure with code 5 and a message resource.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微端中接收云根充值
 */

class CloudPayForwarder {

    private final static String CLOUD_PAY_ACTION = "PayForCloud.ACTION_CLOUD_PAY";
    /**
     * Receives every failure this class reports, and is handed to PayController.pay after a
     * successful cloud login.
     */
    final OperateCenter.OnRechargeFinishedListener listener;

    public CloudPayForwarder(OperateCenter.OnRechargeFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Passes only when the device string parses as a JSON object with a non-empty DEVICE_MODEL. A
     * missing model reports the device error to the listener; a string that fails to parse returns
     * false without a listener call.
     */
    private boolean hasDeviceModel(String deviceJson) {
        try {
            JSONObject jsonObject = new JSONObject(deviceJson);
            String deviceModel = jsonObject.optString("DEVICE_MODEL", "");
            if (TextUtils.isEmpty(deviceModel)) {
                notifyFailure(R.string.m4399_ope_pay_cloud_error_device_error);
                return false;
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The broadcast reaches the game box alone. Every value is sent as a string extra. money and support_excess go through String.valueOf,
     * so the receiver has to parse them back, as parseOrder does. The local pay flow then finishes
     * at once with the forward message and does not wait for the game box's result.
     */
    public void forwardToGameBox(Order o) {
        Logger.log("4399 Operate SDK: recharge forward to game box client");

        Intent rechargeIntent = new Intent(CLOUD_PAY_ACTION).setPackage(GameBoxLauncher.GAME_BOX_PACKAGE);
        rechargeIntent.putExtra("money", String.valueOf(o.money()));
        rechargeIntent.putExtra("mark", o.mark());
        rechargeIntent.putExtra("commodity", o.commodity());
        rechargeIntent.putExtra("support_excess", String.valueOf(o.supportExcess()));
        rechargeIntent.putExtra("passthrough", o.passthrough());

        SdkProvider sdk = SdkProvider.getInstance();
        UserModel us = sdk.user();
        rechargeIntent.putExtra("state", us.state);
        rechargeIntent.putExtra("uid", us.uid);
        rechargeIntent.putExtra("server_id", us.server);
        OperateConfig config = OperateCenter.getInstance().getConfig();
        rechargeIntent.putExtra("orientation", String.valueOf(config.getOrientation()));
        rechargeIntent.putExtra("game_key", config.getGameKey());
        rechargeIntent.putExtra("game_union", PayController.getInstance().gameInfo().union);
        rechargeIntent.putExtra("device", sdk.deviceInfo());

        AppContext.get().sendBroadcast(rechargeIntent);
        Logger.logf("Forward pay request: %s", rechargeIntent.getExtras());

        PayController.getInstance().finish(new AlResult<Void>(
                42,
                true,
                R.string.m4399_ope_pay_cloud_message_forward));
    }

    /**
     * 处理微端发过来的充值请求，这里会弹充值窗口
     *
     * @param act     Activity
     * @param payload 微端发过来的数据
     */

    public void handleCloudPay(final Activity act, final Map<String, String> payload) {
        Logger.logf("Handle cloud pay request: %s", payload);

        final String state = payload.get("state");
        final String uid = payload.get("uid");
        String device = payload.get("device");
        // The progress dialog appears before validation. Every early exit below dismisses it, and
        // a successful login hands it on to controller.pay.
        final ProgressDialog progress =
                ProgressDialog.show(act, R.string.m4399_ope_pay_cloud_message_processing);

        // 设置支付参数
        final Order order = parseOrder(payload);
        // Checks run in this order and stop at the first failure, so only one message is sent.
        // Example: money "0" reports the order error and the uid is never checked.
        if (order == null || !checkUserArgs(state, uid) || !hasDeviceModel(device)) {
            progress.dismiss();
            return;
        }

        try {
            // The device JSON is parsed again to add SDK_VERSION; if that fails, the original
            // string is kept and used below.
            JSONObject json = new JSONObject(device);
            json.putOpt("SDK_VERSION", SdkProvider.getVersion());
            device = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 记录游戏盒子的设备信息和sdk版本
        final SdkProvider sdk = SdkProvider.getInstance();
        // The amended device string is stored as the SDK's device info and, with the uid, on the
        // controller before login starts.
        sdk.setDeviceInfo(device);

        // 记录微端的游戏信息
        final PayController controller = PayController.getInstance();
        controller.setCloudDevice(device, uid);

        // Payment starts only inside the login callback. The activity is attached and the user's
        // server is taken from the payload's server_id before pay is called. A failed login
        // reports the user error and dismisses the progress dialog.
        sdk.login(state, uid, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    sdk.attach(act);
                    sdk.user().server = payload.get("server_id");
                    controller.pay(act, progress, order, listener);
                } else {
                    notifyFailure(R.string.m4399_ope_pay_cloud_error_user);
                    progress.dismiss();
                }
            }
        });
    }

    private boolean checkUserArgs(String state, String uid) {
        if (!StringUtils.notEmpty(state, uid)) {
            notifyFailure(R.string.m4399_ope_pay_cloud_error_user_args);
            return false;
        }

        return true;
    }

    private void notifyFailure(int msgRes) {
        listener.onRechargeFinished(false, 5, ResUtils.getString(msgRes));
    }

    /**
     * Builds the Order from string fields. money must parse as a non-zero int, so a missing,
     * non-numeric or "0" value fails, and mark must be non-empty. support_excess is true only for
     * a case-insensitive "true". commodity is set only when non-empty, and passthrough always goes
     * through wrapPassthrough.
     */
    private Order parseOrder(Map<String, String> info) {
        int money = 0;
        String moneyStr = info.get("money");
        if (moneyStr != null) {
            try {
                money = Integer.parseInt(moneyStr);
            } catch (Throwable ignored) {
            }
        }
        if (money == 0) {
            notifyFailure(R.string.m4399_ope_pay_cloud_error_order_args);
            return null;
        }

        String mark = info.get("mark");
        if (TextUtils.isEmpty(mark)) {
            notifyFailure(R.string.m4399_ope_pay_cloud_error_order_args);
            return null;
        }

        Order order = new Order(money, mark);
        String supportExcess = info.get("support_excess");
        boolean supportExcessValue = false;
        if (supportExcess != null) {
            try {
                supportExcessValue = Boolean.parseBoolean(supportExcess);
            } catch (Throwable ignored) {
            }
        }
        order.supportExcess(supportExcessValue);

        String commodity = info.get("commodity");
        if (!TextUtils.isEmpty(commodity)) {
            order.commodity(commodity);
        }

        String pt = info.get("passthrough");
        order.passthrough(wrapPassthrough(pt));

        return order;
    }

    /**
     * Returns passthrough as a JSON object string tagged with source 8002. An empty or non-object
     * value starts from an empty object, and put replaces any existing source key. Example:
     * {"a":1} gives {"a":1,"source":8002}, while "abc" gives {"source":8002}.
     */
    private String wrapPassthrough(String pt) {
        JSONObject json = null;
        try {
            if (!TextUtils.isEmpty(pt)) {
                json = new JSONObject(pt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json == null) {
            json = new JSONObject();
        }
        // 附加一个字段，用于标注请求来源
        try {
            json.put("source", 8002);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
