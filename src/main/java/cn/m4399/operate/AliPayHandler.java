/*
 * Takes a server-issued order, appends its encoded signature to the order parameters, and runs the
 * blocking Alipay call on a worker thread. The raw result string comes back through a Handler on
 * the thread that called startPay. parseResultStatus turns the resultStatus code into an AlResult,
 * and only FAILED outcomes are reported as an invoke error. The result then goes to the caller's
 * callback.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.provider.GameConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONObject;

/**
 * Handles Alipay payments and maps the returned resultStatus to a pay result.
 */
class AliPayHandler extends PayHandlerBase {
    /**
     * Value of Message.what that the worker thread uses to hand the raw Alipay result string to
     * the handler.
     */
    private static final int MSG_PAY_RESULT = 1;

    @Override
    protected boolean isValidOrder(JSONObject order) {
        // An order is accepted only when both the "params" and "order" keys are present. The
        // values themselves are not checked here.
        return new JsonChecker()
                .requireKey("params")
                .requireKey("order")
                .check(order);
    }

    @Override
    protected Map<String, String> buildRequestBody() {
        GameConfig cfg = SdkProvider.getInstance().getConfig();
        // The request body carries a single "body" entry, taken from the pay configuration held by
        // the SDK provider.
        return new ChainedMap<String, String>()
                .chain("body", cfg.payConfig.body);
    }

    @Override
    protected void startPay(final FragmentActivity activity, JSONObject order,
                            final ResultCallback<PayResult> callback) {
        prepare();

        // Builds params&sign="<encoded sign>"&sign_type="RSA", with each value quoted. The same
        // string is sent to Alipay and attached to failure reports.
        final String payInfo = order.optString("params") + "&sign=\"" + SignEncoder.encode(order.optString("sign"))
                + "\"&sign_type=\"RSA\"";
        // The no-argument Handler binds to the Looper of the calling thread, so startPay must run
        // on a thread that has one. The callback then fires on that same thread.
        final Handler handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_PAY_RESULT:
                        AlResult<PayResult> result = parseResultStatus((String) msg.obj);

                        // Only FAILED results are reported. CANCELLED, PROCESSING and SUCCESS go
                        // straight to the callback.
                        if (result.code() == PayStatus.FAILED) {
                            reportPayInvoke(result.code(), payInfo, result.message());
                        }
                        callback.onResult(result);
                        break;
                }
                // Returning false lets Handler.handleMessage run afterwards, which does nothing by
                // default.
                return false;
            }
        });

        // PayTask.pay blocks until the payment flow ends, so it runs off the calling thread and
        // posts its result back through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                Logger.info("AliPay pay will start: %s", alipay.getVersion());
                reportPayStage(2);
                String result = alipay.pay(payInfo, true);
                Logger.info("AliPay(%s) result: %s", alipay.getVersion(), result);
                handler.obtainMessage(MSG_PAY_RESULT, result).sendToTarget();
            }
        }).start();
    }

    private AlResult<PayResult> parseResultStatus(String result) {
        AlResult<PayResult> aliPayResult;
        int status = 0;
        // The result is split on ";" and the number between the first "{" and the last "}" of the
        // resultStatus segment is parsed. For example, "resultStatus={6001};memo={};result={}"
        // gives 6001. If no segment starts with resultStatus, status stays 0 and falls through to
        // PROCESSING.
        String[] statuses = result.split(";");
        for (String s : statuses) {
            if (s.startsWith("resultStatus")) {
                status = Integer.parseInt(s.substring(
                        s.indexOf("{") + 1,
                        s.lastIndexOf("}")
                ));
            }
        }
        // Only 9000 counts as success. 4000, 4001 and 6002 are failures and 6001 is a cancel. Any
        // other code, including 8000 or a missing status, is treated as still processing, with the
        // success flag set to true.
        switch (status) {
            case 9000:
                // 订单支付成功
                aliPayResult = new AlResult<>(PayStatus.SUCCESS, true,
                        R.string.m4399_ope_pay_status_success_details);
                break;
            case 4000:
                // 系统异常
                aliPayResult = new AlResult<>(PayStatus.FAILED, false,
                        R.string.m4399_ope_pay_impl_ali_pay_system_abnormal);
                break;
            case 4001:
                // 数据格式不正确
                aliPayResult = new AlResult<>(PayStatus.FAILED, false,
                        R.string.m4399_ope_pay_status_failed_details_e_data);
                break;
            case 6002:
                // 网络连接出错
                aliPayResult = new AlResult<>(PayStatus.FAILED, false,
                        R.string.m4399_ope_pay_impl_ali_pay_network_error);
                break;
            case 6001:
                // 用户中途取消支付操作
                aliPayResult = new AlResult<>(PayStatus.CANCELLED, false,
                        R.string.m4399_ope_pay_status_cancelled_details);
                break;
            default:
                // 其它状态可能存在结果未知或还在进行中等状态
                aliPayResult = new AlResult<>(PayStatus.PROCESSING, true,
                        R.string.m4399_ope_pay_status_processing_details);
                break;
        }

        // Every mapped result passes through handleResult before it is returned. The callback
        // therefore receives what handleResult produces, not aliPayResult directly.
        return handleResult(aliPayResult);
    }

    /**
     * Sends an error report under the event "pay.third.<ALIPAY>.invoke_api", carrying the full
     * payInfo string, the result message and the status code.
     */
    private void reportPayInvoke(int code, String params, String message) {
        new LoginErrorReport()
                .event(String.format("pay.third.%s.invoke_api", ALIPAY))
                .setValue(params)
                .message(message)
                .code(code)
                .report();
    }
}
