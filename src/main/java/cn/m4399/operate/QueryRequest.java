/*
 * Subclasses choose how the order is identified through identify. It receives the request already
 * carrying the query URL and the user's state and must return the request to execute. start sends
 * it, and the handler is called once with either the failed result or a result built from the
 * answer's JSON.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

import org.json.JSONObject;

/**
 * Asks the server whether an order is paid. The handler gets the answer's "status" as the code
 * (0 paid, 2 processing, others failed; success only for 0) and its "details" as the message, or
 * the request's failure as it is.
 */
public abstract class QueryRequest {
    private final ResultCallback<Void> handler;

    QueryRequest(ResultCallback<Void> handler) {
        this.handler = handler;
    }

    /**
     * Adds what identifies the order to the request.
     */
    abstract HttpClient2.Request identify(HttpClient2.Request request);

    public void start() {
        identify(HttpClient2.getInstance().url(PayController.QUERY_URL)
                .param("state", SdkProvider.getInstance().user().state))
                .execute(FaceDetectResult.class, new ResultCallback<FaceDetectResult>() {
                    @Override
                    public void onResult(AlResult<FaceDetectResult> result) {
                        if (!result.success()) {
                            // The failure is rewrapped as a Void result and the JSON is never
                            // read.
                            handler.onResult(new AlResult<Void>(result));
                            return;
                        }
                        JSONObject json = result.data().json();
                        // A missing "status" counts as 2, processing, so an incomplete answer
                        // never reads as paid. For example, {"status":0} gives code 0 and success,
                        // and {"status":3} gives code 3 and failure.
                        int status = json.optInt("status", PayStatus.PROCESSING);
                        handler.onResult(new AlResult<Void>(status, status == PayStatus.SUCCESS, json.optString("details")));
                    }
                });
    }
}
