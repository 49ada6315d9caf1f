/*
 * Wraps a NetworkErrorDialog with a retry button as a ResultHandler. Only results flagged as
 * network errors are held back: the first one shows the dialog, and repeats while it is visible
 * give a toast instead. Any other result, success or not, closes the dialog and is passed to the
 * consumer.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.R;
import cn.m4399.operate.ResultConsumer;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.RetryAction;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.component.NetworkErrorDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * 结果处理——异常情况下重试
 * <p>关于前提：</p>
 * - 因网络未连接、其它导致 HTTP 建连失败
 */
public class AlResultHandlerNetworkErrorRetry<T> extends NetworkErrorDialog implements ResultHandler<T> {
    public AlResultHandlerNetworkErrorRetry(Activity activity, final RetryAction retryAction) {
        super(activity, new AbsDialog.Builder() // 立即重试
                .positive(R.string.m4399_action_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retryAction.retry();
                    }
                }));
    }

    @Override
    public void handle(AlResult<T> result, ResultConsumer<T> consumer) {
        if (result.isNetworkError()) {
            // A network error from a retry made while the dialog is open is reported by toast, so
            // the visible dialog stays as it is.
            if (isShowing()) {
                Toaster.show(R.string.m4399_ope_network_error);
            } else {
                show();
            }
        } else {
            if (isShowing()) {
                dismiss();
            }
            consumer.consume(result);
        }
    }
}
