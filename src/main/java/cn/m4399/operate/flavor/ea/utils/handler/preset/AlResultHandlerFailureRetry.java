/*
 * Shows a non-cancelable confirm dialog whose retry button calls the given RetryAction, and acts
 * as a ResultHandler around it. A failed result only brings up the dialog and is never passed on.
 * A successful one closes the dialog if it is open and goes to the consumer, so each retry's
 * outcome is routed back through handle.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.ResultConsumer;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.RetryAction;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * 结果处理——异常情况下重试
 * <p>关于前提：</p>
 * <li>1. 后端接口通信失败</li>
 * <li>2. 因 HTTP 建连失败</li>
 */
public class AlResultHandlerFailureRetry<T> extends ConfirmDialog implements ResultHandler<T> {

    /**
     * The builder marks the dialog not cancelable, so the user must use a button; the retry button
     * only calls retryAction.retry().
     */
    public AlResultHandlerFailureRetry(Activity activity, final RetryAction retryAction) {
        super(activity,
                new AbsDialog.Builder()
                        .width(R.dimen.m4399_dialog_width_304).title(R.string.m4399_ea_al_result_handler_failure_dialog_title)
                        .cancelable(false) // 必须选择重试或退出
                        // 立即重试
                        .positive(R.string.m4399_action_retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retryAction.retry();
                            }
                        }),
                R.string.m4399_ea_al_result_handler_failure_dialog_message);
    }

    @Override
    public void handle(AlResult<T> result, ResultConsumer<T> consumer) {
        // show() is called again on every failure, including a failure from a retry while the
        // dialog is still up.
        if (!result.success()) {
            show();
        } else {
            if (isShowing()) {
                dismiss();
            }
            consumer.consume(result);
        }
    }

}
