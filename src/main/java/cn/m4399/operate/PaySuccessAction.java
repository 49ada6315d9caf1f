/*
 * Sets the paid flag on PayController and only then calls finishWithStatus, the two steps every
 * success page runs.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * What a success page does when it shows: the session is paid and ends, so the game hears the
 * success. The session ends once; later calls change nothing.
 */
public class PaySuccessAction {

    public void perform(AbsActivity activity) {
        PayController controller = PayController.getInstance();
        controller.setPaid(true);
        controller.finishWithStatus();
    }
}
