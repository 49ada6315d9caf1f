/*
 * Tests two retry handlers that are themselves dialogs. Given a failed AlResult, they show a retry
 * dialog instead of passing the result on, and they call the RetryAction when the right button is
 * clicked. A later result closes the dialog and goes to the consumer. Fields count retries and
 * collect consumed results, and setup makes Sdk.Options from the app context so toasts can show.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.ResultConsumer;
import cn.m4399.operate.RetryAction;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.support.AlResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RetryHandlersTest {
    private Activity activity;
    private int retries;
    private final List<AlResult<String>> consumed = new ArrayList<>();
    private final RetryAction retry = new RetryAction() {
        @Override
        public void retry() {
            retries++;
        }
    };
    private final ResultConsumer<String> consumer = new ResultConsumer<String>() {
        @Override
        public void consume(AlResult<String> result) {
            consumed.add(result);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Sdk.Options(activity.getApplicationContext()); // Toaster shows through Sdk's context
    }

    @Test
    public void failureShowsRetryDialogUntilSuccess() {
        AlResultHandlerFailureRetry<String> handler = new AlResultHandlerFailureRetry<>(activity, retry);
        // A CODE_BAD failure makes the handler itself the latest dialog, showing the generic
        // failure message, and nothing reaches the consumer.
        handler.handle(new AlResult<String>(AlResult.CODE_BAD, false, "server down"), consumer);

        assertSame(handler, ShadowDialog.getLatestDialog());
        assertTrue(handler.isShowing());
        assertEquals(activity.getString(R.string.m4399_ea_al_result_handler_failure_dialog_message),
                ((TextView) handler.findViewById(R.id.m4399_component_tv_message)).getText().toString());
        assertTrue(consumed.isEmpty());

        // The right button calls retry once and keeps the dialog open for the next answer.
        handler.findViewById(R.id.m4399_id_btn_dialog_right).performClick();
        assertEquals(1, retries);
        assertTrue(handler.isShowing());

        // A success closes the dialog and passes the very same AlResult object to the consumer.
        AlResult<String> ok = new AlResult<>(AlResult.CODE_OK, true, "", "data");
        handler.handle(ok, consumer);
        assertFalse(handler.isShowing());
        assertEquals(1, consumed.size());
        assertSame(ok, consumed.get(0));
    }

    @Test
    public void networkErrorShowsOnceThenToasts() {
        AlResultHandlerNetworkErrorRetry<String> handler = new AlResultHandlerNetworkErrorRetry<>(activity, retry);
        // The first network error shows the network message in the dialog.
        AlResult<String> offline = new AlResult<>(AlResult.CODE_NETWORK_ERROR, false, "offline");
        handler.handle(offline, consumer);

        assertSame(handler, ShadowDialog.getLatestDialog());
        assertTrue(handler.isShowing());
        assertEquals(activity.getString(R.string.m4399_ope_network_error),
                ((TextView) handler.findViewById(R.id.m4399_component_tv_message)).getText().toString());

        // The same error while the dialog is showing becomes a toast with that message; no second
        // dialog opens and nothing is consumed.
        handler.handle(offline, consumer);
        assertEquals(activity.getString(R.string.m4399_ope_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(consumed.isEmpty());

        handler.findViewById(R.id.m4399_id_btn_dialog_right).performClick();
        assertEquals(1, retries);

        // Unlike the failure handler, this one passes on a non-network failure: CODE_BAD closes
        // the dialog and reaches the consumer.
        AlResult<String> failed = new AlResult<>(AlResult.CODE_BAD, false, "server down");
        handler.handle(failed, consumer);
        assertFalse(handler.isShowing());
        assertEquals(1, consumed.size());
        assertSame(failed, consumed.get(0));
    }
}
