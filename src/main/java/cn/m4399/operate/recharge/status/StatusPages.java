/*
 * Picks and builds the concrete pay-status page for the PayController's current status code. A
 * code of 0 or 41 marks the session paid and gives a success page. Code 2 gives a page with an
 * order-history menu, and any other code gives a page with an FAQ menu. Success pages run
 * PaySuccessAction; the coupon variant also fills two coupon grids, an obtain entry and a
 * recommended-activity banner from the session's coupon state. Abnormal pages show the order, tips
 * and service contacts, and can query again through StatusTasks.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.Callback;
import cn.m4399.operate.ClassListAdapter;
import cn.m4399.operate.FaceDetectResult;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.ImageTinter;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayController;
import cn.m4399.operate.PayRecord;
import cn.m4399.operate.PaySuccessAction;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.RootViewStyler;
import cn.m4399.operate.ServicePhone;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.ViewHolder;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.app.ViewBinder;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.NetworkImageView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

class StatusPages {

    /**
     * Shared singleton from which every page here reads status, order, coupons and service config.
     */
    private static final PayController session = PayController.getInstance();
    /**
     * Set by ComplexSuccessFragment before its coupon cells are bound and read by the coupon click
     * handlers. Being weak, it does not keep a closed activity in memory, so handlers pass what
     * get() returns through ActivityUtils.isAlive before use.
     */
    private static WeakReference<AbsActivity> activityRef;

    /**
     * Sends stats event 110 with the button text, the target ("sdk" or "box"), the coupon id, the
     * game key, the SDK version and the order id, all as one JSON string. A JSONException is only
     * printed, so the click itself goes on.
     */
    private static void reportCouponClick(String couponId, String action, String targetName) {
        try {
            JSONObject params = new JSONObject();
            params.put("text", action);
            params.put("goto", targetName);
            params.put("coupon_id", couponId);
            params.put("gamekey", SdkProvider.getInstance().getConfig().gameKey);
            params.put("sdk_version", SdkProvider.getVersion());
            params.put("orderid", PayController.getInstance().getOrder().getOrderId());
            StatsReporter.report(110, String.valueOf(params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in a fixed order: 41 comes before 0 and skips the coupon check, so it always gets
     * the basic success page. Example: code 0 with clickToSucceed false and coupons available
     * gives ComplexSuccessFragment, and code 5 gives FaqEntryFragment.
     */
    static StatusFragment createFragment(boolean clickToSucceed) {
        int status = session.getStatus().code;

        if (status == 41) {
            session.setPaid(true);
            return new BasicSuccessFragment();
        }

        if (status == 0) {
            session.setPaid(true);
            // With clickToSucceed the waiting page is used even when coupons are available.
            if (clickToSucceed) {
                return new SuccessSketchFragment();
            }
            return session.getCouponState().isAvailable() ? new ComplexSuccessFragment() :
                    new BasicSuccessFragment();
        }

        return status == 2 ? new HistoryEntryFragment() :
                new FaqEntryFragment();
    }

    /**
     * Binds one coupon cell; the same holder and item layout serve both the obtained grid and the
     * continue grid.
     */
    private static class CouponItemHolder extends ViewHolder<SuccessCoupons.Coupon> {
        private TextView iconView;
        private TextView moneyView;
        private TextView minRechargeView;
        private TextView nameView;
        private TextView periodView;
        private TextView rangeView;
        private TextView operationView;

        @Override
        protected void findViews(View root) {
            iconView = (TextView) root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_icon);
            moneyView = (TextView) root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_money);
            minRechargeView =
                    (TextView) root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_min_recharge);
            nameView = (TextView) root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_name);
            operationView =
                    (TextView) root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_operation);
            periodView = (TextView) root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_period);
            rangeView = (TextView) root.findViewById(R.id.m4399_ope_pay_success_coupon_tv_range);
        }

        @Override
        protected void bind(int position, final SuccessCoupons.Coupon item) {
            int couponType = item.tagType;
            // tagType 0 hides the tag. A value of 1 uses the exclusive background and any other
            // non-zero value uses the VIP one; the background is set even when the tag is hidden.
            iconView.setVisibility(couponType == 0 ? View.GONE : View.VISIBLE);
            iconView.setText(item.tagText);
            iconView.setBackgroundResource(couponType == 1 ?
                    R.drawable.m4399_ope_coupon_shape_icon_available_exclusive :
                    R.drawable.m4399_ope_coupon_shape_icon_available_vip
            );

            moneyView.setText(item.money);

            String minRecharge = item.minRecharge;
            // An empty threshold leaves the view's text unchanged. "0" shows the no-threshold
            // text, and any other value is put into the condition string.
            if (!TextUtils.isEmpty(minRecharge)) {
                minRechargeView.setText("0".equals(minRecharge) ?
                        ResUtils.getString(R.string.m4399_ope_pay_retain_coupon_no_threshold) :
                        ResUtils.format(R.string.m4399_ope_message_pay_success_condition, minRecharge));
            }

            String usage = item.name;
            if (TextUtils.isEmpty(usage)) {
                // INVISIBLE keeps the name's space in the cell, unlike the period and range rows,
                // which collapse with GONE.
                nameView.setVisibility(View.INVISIBLE);
            } else {
                nameView.setVisibility(View.VISIBLE);
                // The name is parsed as HTML, so markup sent with the coupon is rendered.
                nameView.setText(Html.fromHtml(usage));
            }

            bindCouponAction(item);

            String period = item.period;
            if (TextUtils.isEmpty(period)) {
                periodView.setVisibility(View.GONE);
            } else {
                periodView.setVisibility(View.VISIBLE);
                periodView.setText(ResUtils.format(R.string.m4399_ope_message_coupon_period, period));
            }

            String applyGoods = item.range;
            if (TextUtils.isEmpty(applyGoods)) {
                rangeView.setVisibility(View.GONE);
            } else {
                rangeView.setVisibility(View.VISIBLE);
                rangeView.setText(ResUtils.format(R.string.m4399_ope_message_coupon_range, applyGoods));
            }
        }

        /**
         * Styles the button by whether the coupon is still to be obtained (white text, obtain
         * background) or is already held (orange text, use background). The button is hidden when
         * it has no label.
         */
        private void bindCouponAction(final SuccessCoupons.Coupon item) {
            String action = item.operation.text;
            operationView.setText(action);
            operationView.setVisibility(TextUtils.isEmpty(action) ? View.GONE : View.VISIBLE);

            final boolean toObtain = item.operation.obtainable;
            operationView.setTextColor(
                    ResUtils.color(toObtain ?
                            R.color.m4399_ope_color_ffffff : R.color.m4399_ope_pay_orange_ffa92d)
            );
            operationView.setBackgroundResource(toObtain ?
                    R.drawable.m4399_ope_ripple_pay_success_coupon_obtain :
                    R.drawable.m4399_ope_ripple_pay_success_coupon_use
            );
            operationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String targetName = "sdk";
                    String action = item.operation.action;
                    // The action must be non-null, since a switch on a null String throws
                    // NullPointerException.
                    switch (action) {
                        // "exit" leaves the page through the activity's back handling; the target
                        // stays "sdk".
                        case "exit":
                            AbsActivity activity = activityRef.get();
                            if (ActivityUtils.isAlive(activity)) {
                                activity.onBackPressed();
                            }
                            break;
                        // "get_at_gamebox" opens the game box at this coupon and reports the
                        // target as "box".
                        case "get_at_gamebox":
                            targetName = "box";
                            activity = activityRef.get();
                            if (ActivityUtils.isAlive(activity)) {
                                new GameBoxLauncher().withId(item.id).launch(activity);
                            }
                            break;
                        // "get_at_sdk" claims the coupon in place. Only a success with code 200
                        // restyles the button as "use" and marks the item obtained, and the result
                        // message is toasted either way.
                        case "get_at_sdk":
                            new CouponObtainTask()
                                    .obtain(item.id, new ResultCallback<FaceDetectResult>() {
                                        @Override
                                        public void onResult(AlResult<FaceDetectResult> result) {
                                            if (result.success() && result.code() == 200) {
                                                operationView.setText(R.string.m4399_ope_coupon_use);
                                                operationView.setTextColor(
                                                        ResUtils.color(R.color.m4399_ope_pay_orange_ffa92d));
                                                operationView.setBackgroundResource(R.drawable.m4399_ope_ripple_pay_success_coupon_use);
                                                item.operation.markObtained();
                                            }
                                            Toaster.show(result.message());
                                        }
                                    });
                            break;
                        // Unknown actions change nothing but are still reported below.
                        default:
                            break;
                    }
                    // The label is read when the switch ends, so a claim result that arrives later
                    // is not reflected in the reported text.
                    reportCouponClick(item.id, String.valueOf(operationView.getText()), targetName);
                }
            });
        }
    }

    /**
     * Base for the non-success pages. All of them share one layout with status, order, tips and
     * contact rows, and subclasses differ only in their title-bar menu and follow-up behavior.
     */
    private static abstract class AbnormalFragment extends StatusFragment {

        public AbnormalFragment() {
            this.layoutRes = R.layout.m4399_ope_pay_status_abnormal_fragment;
        }

        private void bindOrderInfo(View view) {
            PayRecord order = currentOrder();
            // With no order, the order rows keep their layout defaults.
            if (order == null) {
                return;
            }

            String pid = order.getOrderId();
            TextView pidView = view.findViewById(R.id.m4399_ope_pay_status_order_pid);
            // An empty order id hides the whole id row, not just its text.
            if (!TextUtils.isEmpty(pid)) {
                pidView.setText(pid);
            } else {
                view.findViewById(R.id.m4399_ope_pay_pid_container).setVisibility(View.GONE);
            }

            TextView goodsView = view.findViewById(R.id.m4399_ope_pay_order_commodity);
            // When an order exists, getCommodity() is dereferenced without a check, so it must be
            // non-null.
            goodsView.setText(order.getCommodity().getName());
        }

        @Override
        void bindView(final AbsActivity activity, final View view, Callback clickToFinish) {
            // Runs the title bar and confirm button first, then fills the status, order, tips and
            // contacts rows.
            super.bindView(activity, view, clickToFinish);

            bindStatusIcon(view);
            bindOrderInfo(view);
            bindTips(view);
            bindContactButtons(activity, view);
        }

        /**
         * Tips come from the dynamic status info first, then from the status's own tips, and
         * otherwise the container is hidden. FaqEntryFragment calls this again on the same view
         * after a refresh, which shows the container again when tips arrive.
         */
        protected void bindTips(final View view) {
            String statusTips = currentStatus().tips;
            String dynamicTips = session.getStatusInfo().getTips();
            view.findViewById(R.id.m4399_ope_pay_status_tips_container).setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(dynamicTips)) {
                TextView tipsView = view.findViewById(R.id.m4399_ope_pay_status_tips);
                tipsView.setText(StringUtils.format(dynamicTips));
            } else if (!TextUtils.isEmpty(statusTips)) {
                TextView tipsView = view.findViewById(R.id.m4399_ope_pay_status_tips);
                tipsView.setText(statusTips);
            } else {
                view.findViewById(R.id.m4399_ope_pay_status_tips_container).setVisibility(View.GONE);
            }
        }

        private void bindContactButtons(final AbsActivity activity, View view) {
            // The QQ row copies the view's text at click time; the phone row shows the display
            // number and dials through ServicePhone with this activity.
            final TextView qqView = (TextView) view.findViewById(R.id.m4399_ope_pay_status_contact_qq);
            qqView.setText(session.getServiceConfig().qq);
            qqView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringUtils.copyToClipboard(qqView.getText().toString());
                    Toaster.show(R.string.m4399_ope_copy_qq_success);
                }
            });

            TextView telView = (TextView) view.findViewById(R.id.m4399_ope_pay_status_contact_tel);
            telView.setText(ServicePhone.getDisplayNumber());
            telView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ServicePhone.dial(activity);
                }
            });
        }
    }

    /**
     * Waiting page used when clickToSucceed is set. It runs the success action at once, tints the
     * progress circle, and finishes through clickToFinish when PayStatusTask reports.
     */
    private static class SuccessSketchFragment extends StatusFragment {
        public SuccessSketchFragment() {
            this.layoutRes = R.layout.m4399_ope_pay_status_success_fragment_sketch;
        }

        @Override
        void decorateTitleBar(AbsActivity activity, ViewBinder titleBar) {

        }

        @Override
        void bindView(AbsActivity activity, View view, final Callback clickToFinish) {
            // Calls setupTitleBar directly instead of super.bindView, so no confirm button is
            // bound on this page.
            setupTitleBar(activity, view);

            new PaySuccessAction().perform(activity);

            ImageView icon = (ImageView) view.findViewById(R.id.m4399_progress_circle);
            ImageTinter.tint(icon, ResUtils.color(R.color.m4399_color_progress), 0);

            new StatusTasks.PayStatusTask().execute(new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    // Code and message are ignored, so any result finishes the page.
                    clickToFinish.onComplete();
                }
            });
        }
    }

    /**
     * Success page without coupons; it is also the page for code 41.
     */
    private static class BasicSuccessFragment extends StatusFragment {
        public BasicSuccessFragment() {
            this.layoutRes = R.layout.m4399_ope_pay_status_success_fragment_basic;
        }

        @Override
        void decorateTitleBar(AbsActivity activity, ViewBinder titleBar) {

        }

        @Override
        void bindView(AbsActivity activity, View view, Callback clickToFinish) {
            super.bindView(activity, view, clickToFinish);

            // Runs the success action once per bind, before the icon and details are filled.
            new PaySuccessAction().perform(activity);

            bindStatusIcon(view);
        }
    }

    /**
     * Success page with coupon grids and an activity banner. It reuses the basic bind, then fills
     * the extra sections of its own layout.
     */
    private static class ComplexSuccessFragment extends BasicSuccessFragment {

        public ComplexSuccessFragment() {
            this.layoutRes = R.layout.m4399_ope_pay_status_success_fragment_complex;
        }

        private void styleRootView(View rootView) {
            new RootViewStyler().apply((ViewGroup) rootView);
        }

        private void bindCouponSection(AbsActivity activity, View view) {
            // The coupon record is read once here and shared by the coupon sub-bindings; the
            // banner reads it again from the session.
            SuccessCoupons record = session.getCouponState().getCoupons();
            final TextView obtainedTitleView = view.findViewById(R.id.m4399_ope_pay_success_coupon_tv_title_obtained);
            LinearLayout myProgressView = view.findViewById(R.id.m4399_ope_pay_success_coupon_ll_progress);
            LinearLayout obtainedContainer = view.findViewById(R.id.m4399_ope_pay_success_coupon_ll_obtained_title_container);
            LinearLayout continueContainer = view.findViewById(R.id.m4399_ope_pay_success_coupon_ll_continue_title_container);

            activityRef = new WeakReference<AbsActivity>(activity);

            // bindObtainAction must run after bindObtainedCoupons. When both lists are empty, it
            // reuses the obtained title view and container for the obtain entry.
            // bindContinueCoupons reads the progress visibility that adjustProgressMargin sets.
            bindObtainedCoupons(view, record, obtainedContainer, obtainedTitleView);
            adjustProgressMargin(record, myProgressView, continueContainer);
            bindContinueCoupons(view, myProgressView, continueContainer, record);
            bindObtainAction(activity, view, obtainedContainer, record, obtainedTitleView);

            View parent = view.findViewById(R.id.m4399_ope_pay_success_coupon_ll_parent);
            // The whole coupon block is shown or hidden by the record's content only after every
            // sub-binding has run.
            parent.setVisibility(record.hasContent() ? View.VISIBLE : View.GONE);
        }

        @Override
        void bindView(AbsActivity activity, View view, Callback clickToFinish) {
            // The parent bind has already run the success action.
            super.bindView(activity, view, clickToFinish);

            bindCouponSection(activity, view);
            styleRootView(view);
            bindRecommendActivity(activity, view);
        }

        private void bindRecommendActivity(final AbsActivity activity, View view) {
            final SuccessCoupons.Recommendation recommended = session.getCouponState().getCoupons().recommendation;
            // When hidden, the banner container keeps its layout default; this method is the only
            // place here that makes it visible.
            if (recommended.hidden) {
                return;
            }
            final LinearLayout container = (LinearLayout) view.findViewById(R.id.m4399_ope_pay_recommend_activities_ll);
            container.setVisibility(View.VISIBLE);
            ((RadioButton) view.findViewById(R.id.m4399_ope_pay_recommend_activities_title)).setText(Html.fromHtml(recommended.title));
            NetworkImageView bannerView = view.findViewById(R.id.m4399_ope_pay_recommend_activities_iv);
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap parses the link afresh into an action, routes it from this
                    // activity, then sends stats event 111.
                    ActionRouter.Action payload = new ActionRouter.Action();
                    payload.parse(recommended.link);
                    ActionRouter.route(activity, payload);

                    StatsReporter.report(111);
                }
            });
            HttpClient.getInstance()
                    .load(recommended.imageUrl)
                    .transform(new HttpClient.ImageTransform[]{
                            new HttpClient.ImageTransform() {
                                @Override
                                public Drawable apply(BitmapDrawable from) {
                                    // Wraps the loaded bitmap in a rounded drawable with
                                    // anti-aliasing and dithering.
                                    Bitmap bitmap = from.getBitmap();
                                    RoundedBitmapDrawable drawable =
                                            RoundedBitmapDrawableFactory.create(ResUtils.getResources(), bitmap);
                                    // The corner radius is 4dp in portrait and 8dp otherwise,
                                    // converted to pixels when the image loads.
                                    drawable.setCornerRadius(ResUtils.dip2px(OperateCenter.getInstance().getConfig().isPortrait() ? 4.0F : 8.0F));
                                    drawable.setAntiAlias(true);
                                    drawable.setDither(true);
                                    return drawable;
                                }
                            }
                    })
                    .into(bannerView);
        }

        private void adjustProgressMargin(SuccessCoupons record, LinearLayout myProgressView, LinearLayout continueContainer) {
            // The progress bar shows only when both lists have items. Example: 1 obtained and 2
            // continue coupons show it, while 0 and 2 hide it.
            myProgressView.setVisibility(record.obtainedCoupons.size() != 0 && record.continueCoupons.size() != 0
                    ? View.VISIBLE : View.GONE);
            final LinearLayout.LayoutParams progressParams = (LinearLayout.LayoutParams) myProgressView.getLayoutParams();
            // Posted so that the continue container has been measured first. The bottom margin is
            // its measured height minus 14dp; at density 3, a 120px height gives 120 - 42 = 78px.
            continueContainer.post(new Runnable() {
                @Override
                public void run() {
                    progressParams.setMargins(0, ResUtils.dip2px(6.0F), ResUtils.dip2px(12.0F), continueContainer.getMeasuredHeight() - ResUtils.dip2px(14.0F));
                    myProgressView.requestLayout();
                }
            });
        }

        private void bindObtainedCoupons(View rootView, SuccessCoupons record,
                                         LinearLayout obtainedCouponsContainer, TextView obtainedCouponsTitleView) {
            String titleText = record.obtainedTitle;
            // An empty title gives empty text, and the line below then hides its container.
            obtainedCouponsTitleView.setText(Html.fromHtml(titleText));
            obtainedCouponsContainer.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);
            GridView obtainedCoupons = (GridView) rootView.findViewById(R.id.m4399_ope_pay_success_coupon_gv_obtained);
            ClassListAdapter adapter = new ClassListAdapter<SuccessCoupons.Coupon>(obtainedCoupons,
                    record.obtainedCoupons, CouponItemHolder.class, R.layout.m4399_ope_pay_status_success_coupon_item);
            obtainedCoupons.setAdapter(adapter);
            obtainedCoupons.setVisibility(record.obtainedCoupons.size() > 0 ? View.VISIBLE : View.GONE);
            // The top padding is 12dp only under a title, and the bottom padding is 16dp only when
            // the continue grid follows.
            obtainedCoupons.setPadding(0, TextUtils.isEmpty(titleText) ? 0 : ResUtils.dip2px(12.0F), 0,
                    record.continueCoupons.size() > 0 ? ResUtils.dip2px(16.0F) : 0);
        }

        private void bindContinueCoupons(View rootView, LinearLayout myProgressView,
                                         LinearLayout continueCouponsContainer, SuccessCoupons record) {
            final TextView continueCouponsTitleView = (TextView) rootView.findViewById(R.id.m4399_ope_pay_success_coupon_tv_title_continue);
            String titleText = record.continueTitle;
            continueCouponsTitleView.setText(Html.fromHtml(titleText));
            continueCouponsContainer.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);
            GridView continueCoupons = (GridView) rootView.findViewById(R.id.m4399_ope_pay_success_coupon_gv_continue);
            ClassListAdapter adapter = new ClassListAdapter<SuccessCoupons.Coupon>(continueCoupons,
                    record.continueCoupons, CouponItemHolder.class, R.layout.m4399_ope_pay_status_success_coupon_item);
            // The left padding is 20dp only when adjustProgressMargin made the progress bar
            // visible. The top padding is 12dp only while the title view itself, not its
            // container, is visible.
            continueCoupons.setPadding(
                    myProgressView.getVisibility() == View.VISIBLE ? ResUtils.dip2px(20.0F) : 0,
                    continueCouponsTitleView.getVisibility() == View.VISIBLE ? ResUtils.dip2px(12.0F) : 0, 0, 0);
            continueCoupons.setAdapter(adapter);
            continueCoupons.setVisibility(record.continueCoupons.size() > 0 ? View.VISIBLE : View.GONE);
        }

        private void bindObtainAction(final AbsActivity activity, View rootView, LinearLayout obtainedContainer, SuccessCoupons record, TextView obtainedTitleView) {
            RelativeLayout obtainNextView = (RelativeLayout) rootView.findViewById(R.id.m4399_ope_pay_success_coupon_rl_obtain);
            // The obtain entry is set up only when both lists are empty and buttonText is
            // non-empty; in every other case it is hidden.
            if (record.obtainedCoupons.size() > 0 || record.continueCoupons.size() > 0) {
                obtainNextView.setVisibility(View.GONE);
                return;
            }

            SuccessCoupons.ObtainEntry obtainSource = record.obtainEntry;
            if (TextUtils.isEmpty(obtainSource.buttonText)) {
                obtainNextView.setVisibility(View.GONE);
                return;
            }

            String titleText = obtainSource.title;
            // Reuses the obtained title view and container, left empty by the empty list, to show
            // the entry's own title.
            obtainedTitleView.setText(Html.fromHtml(titleText));
            obtainedContainer.setVisibility(TextUtils.isEmpty(titleText) ? View.GONE : View.VISIBLE);
            TextView obtainableCouponTv = (TextView) rootView.findViewById(R.id.m4399_ope_pay_success_coupon_tv_money);
            TextView minRechargeTv = (TextView) rootView.findViewById(R.id.m4399_ope_pay_success_coupon_tv_min_recharge);
            TextView obtainCouponTv = (TextView) rootView.findViewById(R.id.m4399_ope_pay_success_coupon_tv_obtain);
            obtainableCouponTv.setText(obtainSource.money);
            String minRecharge = obtainSource.minRecharge;
            // Same threshold rule as the coupon cells: an empty value leaves the text unchanged,
            // and "0" shows the no-threshold text.
            if (!TextUtils.isEmpty(minRecharge)) {
                minRechargeTv.setText("0".equals(minRecharge) ?
                        ResUtils.getString(R.string.m4399_ope_pay_retain_coupon_no_threshold) :
                        ResUtils.format(R.string.m4399_ope_message_pay_success_condition, minRecharge));
            }
            obtainCouponTv.setText(obtainSource.buttonText);
            obtainNextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the game box with an empty id rather than a specific coupon.
                    new GameBoxLauncher().withId("").launch(activity);
                }
            });
        }
    }

    /**
     * Page for any code other than 0, 41 and 2. It adds an FAQ menu and refreshes the status info
     * once on bind.
     */
    private static class FaqEntryFragment extends AbnormalFragment {

        @Override
        void decorateTitleBar(final AbsActivity activity, ViewBinder titleBar) {
            titleBar.addMenu(R.layout.m4399_ope_pay_faq_entry_long, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FaqFragment.open(activity);
                }
            });
        }

        @Override
        void bindView(AbsActivity activity, final View view, final Callback clickToFinish) {
            super.bindView(activity, view, clickToFinish);

            new StatusTasks.QueryStatusTask().execute(new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    // Only a result of 0 rebinds the tips on the same view; any other result
                    // leaves the first binding as it is.
                    if (code == 0) {
                        bindTips(view);
                    }
                }
            });
        }
    }

    /**
     * Page for code 2, reachable outside this class so that a caller can ask again through
     * queryPayResult.
     */
    static class HistoryEntryFragment extends AbnormalFragment {

        /**
         * Blocks overlapping queries. It is set before the request and cleared in its callback.
         */
        private boolean inquiring;

        void queryPayResult(final Activity activity, final Callback callback) {
            // 上次查询尚未完成或会话已结束时，不再进行查询。
            if (inquiring || session.isFinished()) {
                return;
            }

            inquiring = true;

            // The progress dialog stays up until the order query reports.
            final ProgressDialog dialog =
                    ProgressDialog.show(activity, R.string.m4399_ope_pay_inquiring);

            new StatusTasks.PayOrderTask().execute(new OpeResultListener() {
                @Override
                public void onResult(int code, String message) {
                    inquiring = false;
                    dialog.dismiss();

                    // The callback fires only once the status has left 2; a still-processing
                    // result just closes the dialog.
                    if (session.getStatus().code != 2) {
                        callback.onComplete();
                    }
                }
            });
        }

        @Override
        void decorateTitleBar(final AbsActivity activity, ViewBinder titleBar) {
            titleBar.addMenu(R.layout.m4399_ope_pay_hitory_entry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.addFragment(new HistoryFragment(), true);
                }
            });
        }
    }
}
