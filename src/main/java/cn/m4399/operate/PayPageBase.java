/*
 * Base of the pay pages. Subclasses implement show and use the final helpers, which read shared
 * state instead of fields: PayController's current order and coupon loader, and SdkProvider's user
 * and config. Because record() is null before an order exists, usableCoupons and bindCommonViews
 * belong to pages shown with an order in place.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.provider.GameConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.List;

/**
 * What every pay page binds besides its own views: the current record, the title bar, the account
 * and the selected channel, and the coupon settings and usable coupons.
 */
public abstract class PayPageBase {

    /**
     * Binds the page inflated in view for the current record.
     */
    public abstract void show(AbsActivity activity, View view, boolean expanded, boolean couponHasChanged,
                              ChannelActionHandler h, PayCallback callback);

    /**
     * The current record, null while no order is created.
     */
    final PayRecord record() {
        return PayController.getInstance().getOrder();
    }

    /**
     * The page's title bar, whose back button goes back in the activity.
     */
    final cn.m4399.operate.support.app.ViewBinder titleBar(final AbsActivity activity, View view) {
        return new cn.m4399.operate.support.app.ViewBinder(view)
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delegates to the activity so the title bar's back button acts like the
                        // system back key.
                        activity.onBackPressed();
                    }
                });
    }

    final void setOnClick(View root, int viewId, View.OnClickListener listener) {
        // The id must exist under root; findViewById gives null otherwise and the call throws.
        root.findViewById(viewId).setOnClickListener(listener);
    }

    final GameConfig.CouponConfig couponConfig() {
        return SdkProvider.getInstance().getConfig().coupon;
    }

    /**
     * The loaded coupons the record's money can use.
     */
    final List<CouponInfo> usableCoupons() {
        // Passes the order's full money, not payable(), so the coupon already chosen doesn't
        // change what counts as usable.
        return PayController.getInstance().couponLoader().usable(record().order.money());
    }

    /**
     * The signed-in account and the name of the channel the user pays through.
     */
    final void bindCommonViews(View view) {
        ((TextView) view.findViewById(R.id.m4399_ope_pay_account)).setText(
                ResUtils.format(R.string.m4399_ope_pay_account_fmt, SdkProvider.getInstance().user().name));
        // channel() is null when the selected id is not among the order's channels; the view then
        // shows an empty name.
        ChannelItem channel = record().channel();
        ((TextView) view.findViewById(R.id.m4399_ope_pay_confirm_channel)).setText(
                channel == null ? "" : channel.name);
    }

    /**
     * Sets the texts of a view state into the views under a root.
     */
    static class ViewBinder {
        /**
         * Each key of texts is a view id under root that must be a TextView. Empty or null text
         * hides the view and any other text shows it, e.g. a state whose tip text is "" hides the
         * tip view.
         */
        void bind(ViewGroup root, ViewStates.ViewState state) {
            for (int i = 0; i < state.texts.size(); i++) {
                TextView view = (TextView) root.findViewById(state.texts.keyAt(i));
                CharSequence text = state.texts.valueAt(i);
                view.setText(text);
                view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            }
        }
    }
}
