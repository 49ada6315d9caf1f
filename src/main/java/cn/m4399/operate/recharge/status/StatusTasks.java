/*
 * Holds the status queries that the status pages start as ResultTasks, each reporting an int code
 * and a message. QueryStatusTask refreshes the session's status info, and PayStatusTask hands the
 * callback to the session's result handling. PayOrderTask asks the server about the current order,
 * writes the answer into the session status, then chains into one of those two steps or reports
 * directly, depending on the code.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.ChannelMapper;
import cn.m4399.operate.ChannelQuery;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OrderIdQuery;
import cn.m4399.operate.PayController;
import cn.m4399.operate.PayRecord;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.QueryRequest;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ResultTask;
import cn.m4399.operate.StatusInfo;
import cn.m4399.operate.support.AlResult;

public class StatusTasks {

    private static final PayController session = PayController.getInstance();

    static class QueryStatusTask implements ResultTask {

        @Override
        public void execute(final OpeResultListener callback) {
            session.getStatusInfo().query(new ResultCallback<StatusInfo.Result>() {
                @Override
                public void onResult(AlResult<StatusInfo.Result> result) {
                    // Passes the refresh's code and message through unchanged.
                    callback.onResult(result.code(), result.message());
                }
            });
        }
    }

    static class PayStatusTask implements ResultTask {

        @Override
        public void execute(final OpeResultListener callback) {
            session.handleResult(callback);
        }
    }

    /**
     * Extends PayStatusTask so that a successful order query can continue into the parent's
     * execute.
     */
    static class PayOrderTask extends PayStatusTask {

        @Override
        public void execute(final OpeResultListener callback) {
            final PayRecord order = PayController.getInstance().getOrder();

            String channel = order.channelId();
            ResultCallback<Void> responseHandler = new ResultCallback<Void>() {
                public void onResult(AlResult<Void> result) {
                    Logger.e("///////*******: %s", result);
                    int code = result.code();
                    // If the session finished while the query was in flight, the listener gets
                    // code 3 with the broken-state text and the status is left untouched.
                    if (session.isFinished()) {
                        callback.onResult(3, ResUtils.getString(R.string.m4399_error_broken_state));
                        return;
                    }

                    // The status is updated before branching, so pages and callbacks that run
                    // afterward read the new code.
                    session.getStatus().setCode(code).setMessage(result.message());

                    // Code 0 continues into the session's result handling, and 2 reports
                    // processing with no further request. Any other code refreshes the status info
                    // and reports that refresh's result.
                    if (code == 0) {
                        PayOrderTask.super.execute(callback);
                    } else if (code != 2) {
                        session.getStatusInfo().query(new ResultCallback<StatusInfo.Result>() {
                            @Override
                            public void onResult(AlResult<StatusInfo.Result> result) {
                                callback.onResult(result.code(), result.message());
                            }
                        });
                    } else {
                        callback.onResult(2, "processing");
                    }
                }
            };

            QueryRequest task;
            // Channel "55" is queried by order id; every other channel uses the status's query key
            // and the mapped channel.
            if ("55".equals(channel)) {
                task = new OrderIdQuery(order.getOrderId(), responseHandler);
            } else {
                PayStatus status = PayController.getInstance().getStatus();
                task = new ChannelQuery(status.getQueryKey(), ChannelMapper.map(channel), responseHandler);
            }
            // Sends the request; responseHandler above receives its result.
            task.start();
        }
    }
}
