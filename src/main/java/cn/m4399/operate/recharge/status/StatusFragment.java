/*
 * Base for the pay-status pages. Each subclass picks a layout through layoutRes and overrides
 * bindView to fill it. The default bindView builds the title bar, lets the subclass add to it
 * through decorateTitleBar, then sets the confirm button. Subclasses call bindStatusIcon, which
 * also runs bindDetails, to show the icon, subject and details. Every value is read from the
 * PayController singleton's current status, status info and order at bind time, so a page shows
 * whatever that shared state holds when it binds.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.Callback;
import cn.m4399.operate.PayController;
import cn.m4399.operate.PayRecord;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ViewBinder;

abstract class StatusFragment {

    /**
     * Set by each subclass constructor; it names the layout whose view ids the bind methods look
     * up.
     */
    int layoutRes;

    /**
     * Default binding is the title bar, then the confirm button. clickToFinish is not read here;
     * subclasses that need it override this method.
     */
    void bindView(AbsActivity activity, View view, Callback clickToFinish) {
        setupTitleBar(activity, view);
        bindConfirmButton(activity, view);
    }

    /**
     * The back arrow goes through the activity's own back handling, so it acts like the system
     * back key. The binder is then handed to decorateTitleBar so a subclass can add menu items.
     */
    final protected void setupTitleBar(final AbsActivity activity, View view) {
        final ViewBinder titleBar = new ViewBinder(view)
                .setTitle(R.string.m4399_ope_pay_status)
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.onBackPressed();
                    }
                });
        // 由子类补充标题栏
        decorateTitleBar(activity, titleBar);
    }

    abstract void decorateTitleBar(AbsActivity activity, ViewBinder titleBar);

    /**
     * Chooses between the status's fixed details and the server-supplied details.
     */
    final protected void bindDetails(View view) {
        TextView details = (TextView) view.findViewById(R.id.m4399_ope_pay_status_details);

        String dynamicDetails = PayController.getInstance().getStatusInfo().getDetails();
        PayStatus status = currentStatus();

        // Codes above 2 always use the status's own text. Example: code 0 with non-empty dynamic
        // details shows the formatted dynamic text, while code 3 shows status.details whatever the
        // server sent.
        if (status.code > 2 || TextUtils.isEmpty(dynamicDetails)) {
            details.setText(status.details);
        } else {
            details.setText(StringUtils.format(dynamicDetails));
        }
    }

    /**
     * Every field of the current status is read without a null check, so a status must be set
     * before a page binds.
     */
    final protected void bindStatusIcon(View view) {
        PayStatus status = currentStatus();

        ((ImageView) view.findViewById(R.id.m4399_ope_pay_status_ic))
                .setImageResource(status.iconRes);
        TextView subject =
                ((TextView) view.findViewById(R.id.m4399_ope_pay_status_subject));
        subject.setTextColor(ResUtils.color(status.colorRes));
        subject.setText(status.subject);

        bindDetails(view);
    }

    protected void bindConfirmButton(final AbsActivity activity, View view) {
        TextView confirm = (TextView) view.findViewById(R.id.m4399_ope_pay_view_confirm_text);
        // Layouts without the confirm text skip this step, so the same base can bind pages that
        // lack the button.
        if (null == confirm) {
            return;
        }

        int status = currentStatus().code;
        // Codes 0 and 41 are the ones createFragment marks as paid, so they get the return-to-game
        // label and every other code reads as retry. Either label only goes back.
        boolean returnGame = status == 0 ||
                status == 41;

        confirm.setText(returnGame ? R.string.m4399_ope_pay_return_game : R.string.m4399_ope_pay_retry);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Read fresh on each call, so a status changed by a query task is seen by the next bind.
     */
    final protected PayStatus currentStatus() {
        return PayController.getInstance().getStatus();
    }

    final protected PayRecord currentOrder() {
        return PayController.getInstance().getOrder();
    }
}
