/*
 * Shows a face-verification status dialog whose icon, texts, account row, close icon, link text
 * and two action buttons all come from one FVInfo. The constructor hands the two button names to
 * the ActionDialog builder. When initView runs, it fills the other views from the same info and
 * attaches the listeners given through the chained setters. Links tapped inside the two aligned
 * texts come back to onResult, which passes the link data to AlignLinkHandler together with the
 * owner activity and this dialog.
 */
package cn.m4399.operate.fv;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.component.AlignLinkHandler;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Face-verification status dialog. The icon follows info.status and the buttons come from FVInfo.
 * Link clicks inside the aligned texts come back through onResult.
 */
public class FVBaseDialog extends ActionDialog implements ResultCallback<String> {

    private final FVInfo info;
    /**
     * Each is null until its setter is called, and a null listener leaves its view with no click
     * handler.
     */
    private View.OnClickListener closeListener, doubtListener, accountListener;

    public FVBaseDialog(Activity activity, FVInfo data, DialogInterface.OnClickListener firstListener,
                        DialogInterface.OnClickListener secondListener) {
        // Button labels are copied here, at construction, so data.button and data.secondButton
        // must already be filled. Giving their name fields new strings later does not change the
        // buttons.
        super(activity, new AbsDialog.Builder().layout(R.layout.m4399_ope_face_verify_status)
                .width(R.dimen.m4399_ope_dialog_width_big).firstButton(data.button.name, firstListener)
                .secondButton(data.secondButton.name, secondListener));
        info = data;
        // Records the activity so that onResult can hand it to AlignLinkHandler through
        // getOwnerActivity.
        setOwnerActivity(activity);
    }

    public FVBaseDialog setDoubtListener(View.OnClickListener doubtListener) {
        this.doubtListener = doubtListener;
        return this;
    }

    public FVBaseDialog setAccountListener(View.OnClickListener accountListener) {
        this.accountListener = accountListener;
        return this;
    }

    @Override
    protected void initView() {
        View llAccount = findViewById(R.id.m4399_ope_id_fv_ll_account);
        TextView tvAccount = (TextView) findViewById(R.id.m4399_ope_id_fv_tv_account);
        View ivClose = findViewById(R.id.m4399_ope_id_fv_iv_close);
        View placeholder = findViewById(R.id.m4399_ope_id_fv_view_placeholder);
        ImageView ivStatus = (ImageView) findViewById(R.id.m4399_ope_id_fv_iv_status);

        // Update service status icon
        if (info.status == FVStatusProvider.Key.success.type()) {
            ivStatus.setImageResource(R.drawable.m4399_ope_face_verify_success);
        } else if (info.status == FVStatusProvider.Key.fail.type()) {
            ivStatus.setImageResource(R.drawable.m4399_ope_face_verify_failure);
        } else if (info.status == FVStatusProvider.Key.maintain.type()) {
            ivStatus.setImageResource(R.drawable.m4399_ope_face_verify_maintenance);
        }

        AlignTextView tvTips = (AlignTextView) findViewById(R.id.m4399_ope_id_fv_atv_status);
        AlignTextView tvNarrative = (AlignTextView) findViewById(R.id.m4399_ope_id_fv_atv_narrative);
        TextView tvDoubt = (TextView) findViewById(R.id.m4399_ope_id_fv_tv_doubt);

        // The account row shows only when the account button has a name, but its listener is
        // attached even when the row is hidden.
        llAccount.setVisibility(TextUtils.isEmpty(info.accountButton.name) ? View.GONE : View.VISIBLE);
        tvAccount.setText(info.accountButton.name);
        llAccount.setOnClickListener(accountListener);

        // With no close action the close icon is hidden. INVISIBLE keeps its space while the
        // account row is showing, and GONE removes it otherwise.
        if (TextUtils.isEmpty(info.closeButton.action)) {
            ivClose.setVisibility(llAccount.getVisibility() == View.VISIBLE
                    ? View.INVISIBLE : View.GONE);
        } else {
            ivClose.setVisibility(View.VISIBLE);
        }

        // The placeholder shows only when the close icon is GONE. For example, no close action and
        // no account name make the icon GONE, so the placeholder shows. An account name with no
        // close action makes the icon INVISIBLE, so the placeholder stays GONE.
        placeholder.setVisibility(ivClose.getVisibility() == View.GONE
                ? View.VISIBLE : View.GONE);

        // The listeners are read when initView runs. Set them with the setters before then, or
        // these views keep the old value.
        ivClose.setOnClickListener(closeListener);
        tvTips.setAlignText(info.title, R.color.m4399_ope_color_333333, 4.5f, 16);
        tvNarrative.setAlignText(info.content, R.color.m4399_ope_color_333333, 4.0f, 14);

        if (TextUtils.isEmpty(info.link.name)) {
            tvDoubt.setVisibility(View.GONE);
        } else {
            tvDoubt.setVisibility(View.VISIBLE);
            // The link name is rendered as HTML, and the doubt listener is attached only when this
            // text is shown.
            tvDoubt.setText(Html.fromHtml(info.link.name));
            tvDoubt.setOnClickListener(doubtListener);
        }

        tvTips.setOnALabelClick(this);
        tvNarrative.setOnALabelClick(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain and loss. It hides this view and shows it again 500 ms later.
        // This id differs from the placeholder used in initView.
        final View placeholder = findViewById(R.id.m4399_ope_id_fv_placeholder);
        placeholder.setVisibility(View.GONE);
        placeholder.postDelayed(new Runnable() {
            @Override
            public void run() {
                placeholder.setVisibility(View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Returns this so it can be chained with setDoubtListener and setAccountListener on a newly
     * built dialog.
     */
    public FVBaseDialog setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    @Override
    public void onResult(AlResult<String> result) {
        // The data string of the tapped link goes to AlignLinkHandler, which decides what the link
        // does, along with the activity set in the constructor and this dialog.
        AlignLinkHandler.handle(getOwnerActivity(), this, result.data());
    }

}
