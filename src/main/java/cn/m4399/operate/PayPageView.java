/*
 * Builds and refreshes the pay dialog: the channel list, the price and discount lines, the coupon
 * entry and the coupon tip row. show stores its flags and callback, binds the title bar and
 * channels, then calls refreshPayViews and sets the tip. Channel clicks run onChannelChanged and
 * coupon clicks go through CouponSelectClickListener. fetchCoupons reloads coupons through
 * RechargeCallback, which refreshes the same views. All of these read the current PayRecord from
 * record() and share couponChanged, couponShown and couponDialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.support.app.AbsActivity;

public class PayPageView extends PayPageBase {
    /**
     * Whether the channel list is expanded.
     */
    private boolean channelExpanded;
    /**
     * The latest coupon selector, stored by CouponSelectClickListener; a channel switch dismisses
     * it if it is still showing.
     */
    CouponSelectorDialog couponDialog;

    /**
     * Whether user has changed the selected coupon.
     */
    boolean couponChanged;

    /** Whether the new coupon tip is shown. */
    boolean couponShown;

    /** Notified when the selected coupon changes. */
    PayCallback callback;

    /**
     * Rebinds every data-driven part of the dialog from the current PayRecord and coupon receiver.
     * It runs after a coupon load, a coupon choice and a channel switch, and expects record() to
     * be non-null with a channel.
     */
    final void refreshPayViews(final Activity activity, final View dialog) {
        // Refresh order infos.
        bindOrderInfo(dialog);

        bindCommonViews(dialog);

        bindPriceInfo(dialog);

        bindCouponEntry(activity, dialog);
    }

    /**
     * Get available coupons.
     */
    final void fetchCoupons(final Activity activity, final View dialog) {
        final PayController controller = PayController.getInstance();
        // With no record or order there is nothing to price, so no load starts and no callback
        // runs.
        if (record() == null || record().order == null) {
            return;
        }

        // The same amount goes to the loader and to RechargeCallback, which later checks the
        // coupon receiver against it.
        final int money = record().order.money();
        controller.couponLoader().load(money, new RechargeCallback(this, activity, dialog, controller, money));
    }

    private void bindOrderInfo(View dialog) {
        // Order details come from the coupon receiver's view state rather than the PayRecord, and
        // ViewBinder binds them into the dialog.
        ViewStates.ViewState state = PayController.getInstance().couponReceiver().viewState();
        new ViewBinder().bind((ViewGroup) dialog, state);
    }

    private void bindPriceInfo(View dialog) {
        PayRecord pr = record();

        // payable here is the order's original money; the discount is that minus the record's
        // payable. Example: order 100 and record payable 90 give a discount of 10, so 100 is
        // struck through and 10 shown, and the confirm line reads 90 at size 18 with the discount.
        // With record payable 100 the discount is 0: the container and confirm discount hide and
        // 100 shows at size 24.
        final int payable = pr.order.money();
        final int discount = payable - pr.payable();

        if (discount > 0) {
            // 显示实收和折扣
            TextView orderOrigin = (TextView) dialog.findViewById(R.id.m4399_ope_pay_order_origin);
            orderOrigin.setText(
                ResUtils.format(
                    R.string.m4399_ope_pay_order_payable_short,
                    payable));
            Paint paint = orderOrigin.getPaint();
            // setFlags replaces all the paint's flags, so anti-alias is set again together with
            // strike-through.
            paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            ((TextView) dialog.findViewById(R.id.m4399_ope_pay_order_discount)).setText(
                ResUtils.format(
                    R.string.m4399_ope_pay_order_discount_short,
                    discount));
        }
        dialog.findViewById(R.id.m4399_ope_pay_order_money_container).setVisibility(
            discount > 0 ? View.VISIBLE : View.GONE);

        // 确认支付时的实付和优惠提示
        TextView confirmPayable = (TextView) dialog.findViewById(R.id.m4399_ope_pay_order_payable_confirm);
        confirmPayable.setText(String.valueOf(pr.payable()));
        TextView confirmDiscount = (TextView) dialog.findViewById(R.id.m4399_ope_pay_order_discount_confirm);
        if (discount > 0) {
            // The layout's size, in case an earlier channel without a discount enlarged it.
            confirmPayable.setTextSize(18);
            confirmDiscount.setVisibility(View.VISIBLE);
            confirmDiscount.setText(
                ResUtils.format(
                    R.string.m4399_ope_pay_order_discount_short,
                    discount));
        } else {
            confirmDiscount.setVisibility(View.GONE);
            // The larger size applies only when no discount text shares the confirm area; the
            // discount branch sets 18 again.
            confirmPayable.setTextSize(24);
        }
    }

    private View.OnClickListener newCouponClickListener(final Activity activity, final View dialog) {
        return new CouponSelectClickListener(this, activity, dialog);
    }

    /**
     * Returns the tip container so callers can keep styling it after setting its visibility.
     */
    LinearLayout setCouponTipVisibility(View dialog, int visibility) {
        LinearLayout llContainer = dialog.findViewById(R.id.m4399_ope_pay_success_coupon_ll_tip);
        llContainer.setVisibility(visibility);

        return llContainer;
    }

    /**
     * Shows the auto-selected coupon tip only when the record has a coupon; otherwise the row is
     * left as it was. The row is disabled, its arrow hidden and couponShown cleared, so it serves
     * as a notice, not an entry to the coupon list.
     */
    final void showAutoSelectedCoupon(View dialog) {
        if (!record().hasCoupon()) {
            return;
        }

        LinearLayout llContainer = setCouponTipVisibility(dialog, View.VISIBLE);
        TextView tvTip = (TextView) dialog.findViewById(R.id.m4399_ope_pay_success_coupon_tv_tip);
        ImageView ivTip = (ImageView) dialog.findViewById(R.id.m4399_ope_pay_success_coupon_iv_tip);

        tvTip.setText(ResUtils.getString(R.string.m4399_ope_coupon_auto_selected));
        tvTip.setTextColor(ResUtils.color(R.color.m4399_ope_pay_orange_ffa92d));
        Drawable drawableLeft = ResUtils.getDrawable(R.drawable.m4399_ope_pay_finger_2);
        // setCompoundDrawables draws with the drawable's existing bounds, so they are set to its
        // minimum size first.
        drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
        tvTip.setCompoundDrawables(drawableLeft, null, null, null);

        ivTip.setVisibility(View.GONE);

        llContainer.setEnabled(false);
        couponShown = false;
    }

    @Override
    public void show(final AbsActivity activity,
                     final View dialog,
                     boolean expanded,
                     boolean couponHasChanged,
                     final ChannelActionHandler h,
                     PayCallback callback) {
        // These values are read later by channel clicks, coupon callbacks and RechargeCallback, so
        // they are stored before any binding.
        channelExpanded = expanded;
        this.couponChanged = couponHasChanged;
        this.callback = callback;

        titleBar(activity, dialog)
            .setTitle(R.string.m4399_ope_pay_action_4399)
            .addMenu(R.layout.m4399_ope_pay_faq_entry_short, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FaqFragment.open(activity);
                }
            });

        // 生成可用的支付渠道列表
        bindChannelList(activity, dialog, h);

        // 计算优惠和应付
        refreshPayViews(activity, dialog);

        // 如果可以使用优惠券
        if (!record().channel().excludesCoupon()) {
            // 显示自动选择的优惠券
            showAutoSelectedCoupon(dialog);
            // 检查有没有新的优惠券
            if (PayController.getInstance().couponReceiver().hasNew()) {
                // 有则显示新的优惠券提示
                showMoreCoupon(activity, dialog);
            }
        }
    }

    /**
     * Starts with the list for the current expansion state, with the current channel selected. The
     * remaining channels are appended only when the expander is clicked.
     */
    private void bindChannelList(final Activity activity, final View d, final ChannelActionHandler h) {
        final ChannelList channelList = new ChannelList(record().channelId());
        final ListView channels = (ListView) d.findViewById(R.id.m4399_ope_pay_channel_list);
        final ClassListAdapter<ChannelItem> adapter =
            new ClassListAdapter<>(channels,
                channelList.channels(channelExpanded),
                ChannelItemView.class,
                R.layout.m4399_ope_pay_channel_item);
        channels.setAdapter(adapter);
        channels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChannelItem item = adapter.getItem(position);
                // Clicking the channel that is already selected causes no handler call, refresh or
                // dialog dismissal.
                if (item.isSelected(record().channelId())) {
                    return; // Ignore selected.
                }

                adapter.select(position); // Update selected.

                // Business operations.
                onChannelChanged(activity, d, item.channelId(), h);

                // A coupon selector still showing is closed after the switch, since it was opened
                // with the previous channel's coupon selection.
                if (couponDialog != null && couponDialog.isShowing()) {
                    couponDialog.dismiss();
                }
            }
        });
        adapter.setEnabledPredicate(new Predicate<ChannelItem>() {
            @Override
            public boolean test(ChannelItem w) {
                return w.enabled;
            }
        });
        adapter.setMarkedPredicate(new Predicate<ChannelItem>() {
            @Override
            public boolean test(ChannelItem w) {
                return w.marked();
            }
        });

        final TextView more = (TextView) d.findViewById(R.id.m4399_ope_pay_channel_expander);
        // The expander hides when the list is already expanded or has nothing more to add. This
        // branch and the expand click both give the list the same 6dp bottom padding.
        if (channelExpanded || channelList.moreChannels.isEmpty()) {
            more.setVisibility(View.GONE);
            channels.setPadding(0, 0, 0, ResUtils.dip2px(6.0F));
        } else {
            // Expand supported channel list.
            setOnClick(d, R.id.m4399_ope_pay_channel_expander, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Expand the ListView.
                    v.setVisibility(View.GONE);
                    channels.setPadding(0, 0, 0, ResUtils.dip2px(6.0F));
                    // channelExpanded stays true from here on for this view, and onChannelChanged
                    // passes it to the channel handler.
                    adapter.append(channelList.moreChannels);

                    channelExpanded = true;
                }
            });
        }
    }

    /**
     * In bz mode the tip hides and couponShown is left unchanged. Otherwise the row becomes a
     * clickable entry to the coupon list that names the latest received coupon and shows the
     * arrow. couponShown is set, and CouponSelectedCallback checks it to keep the tip after a
     * manual choice.
     */
    final void showMoreCoupon(Activity activity, View dialog) {
        if (PayController.getInstance().isBzMode()) {
            // Hide when bz enabled.
            setCouponTipVisibility(dialog, View.GONE);
            return;
        }

        // 显示
        LinearLayout llContainer = setCouponTipVisibility(dialog, View.VISIBLE);
        couponShown = true;

        llContainer.setOnClickListener(new CouponListClickListener(this, activity, dialog));
        llContainer.setEnabled(true);
        TextView tvTip = (TextView) dialog.findViewById(R.id.m4399_ope_pay_success_coupon_tv_tip);
        ImageView ivTip = (ImageView) dialog.findViewById(R.id.m4399_ope_pay_success_coupon_iv_tip);

        tvTip.setText(ResUtils.format(R.string.m4399_ope_coupon_more_receiver,
            PayController.getInstance().couponReceiver().latest().coupon.name));
        tvTip.setTextColor(ResUtils.color(R.color.m4399_ope_color_ff5b45));
        Drawable pressedIcon = ResUtils.getDrawable(R.drawable.m4399_ope_pay_finger_1);
        pressedIcon.setBounds(0, 0, pressedIcon.getMinimumWidth(), pressedIcon.getMinimumHeight());
        tvTip.setCompoundDrawables(pressedIcon, null, null, null);

        ivTip.setVisibility(View.VISIBLE);
    }

    /**
     * 计算当前订单的优惠并显示出来
     */
    private void bindCouponEntry(final Activity activity, View dialog) {
        // Picks one of five entry styles. bz mode gives style 5 and returns before the click
        // listener is set; a channel that excludes coupons also gets style 5 but keeps the
        // listener. With coupons enabled, a selected coupon gives style 1 when it has a label and
        // 2 otherwise. With no coupon selected, style 3 shows the usable count and style 4 says
        // none; for example, 3 usable coupons give style 3 with the count 3. A disabled coupon
        // config gives style 4.
        PayRecord pr = record();
        final PayController payController = PayController.getInstance();

        if (payController.isBzMode()) {
            styleCouponEntry(5, null, dialog, ResUtils.getString(R.string.m4399_ope_pay_coupon_disabled_bz_mode));
            return;
        } else if (pr.channel().excludesCoupon()) {
            styleCouponEntry(5, null, dialog, ResUtils.getString(R.string.m4399_ope_pay_coupon_money_unavailable));
        } else if (couponConfig().enabled()) {
            if (pr.hasCoupon()) {
                final CouponInfo ci = pr.coupon();
                styleCouponEntry(
                    TextUtils.isEmpty(ci.label) ? 2 : 1,
                    ci,
                    dialog,
                    ResUtils.format(R.string.m4399_ope_pay_coupon_selected, ci.amount));
            } else {
                // 可用优惠券数目 / 没有可用优惠券
                int availableCount = usableCoupons().size();
                boolean isCouponAvailable = availableCount > 0;

                styleCouponEntry(
                    isCouponAvailable ? 3 : 4,
                    null,
                    dialog,
                    isCouponAvailable
                        ? ResUtils.format(R.string.m4399_ope_pay_coupon_available_fmt, availableCount)
                        : ResUtils.getString(R.string.m4399_ope_pay_coupon_none_available)
                );
            }
        } else {
            styleCouponEntry(4, null, dialog, ResUtils.getString(R.string.m4399_ope_pay_coupon_none_available));
        }

        // 整块优惠券区域的响应，包括“没有可用”时
        View entry = dialog.findViewById(R.id.m4399_ope_pay_success_coupon_ll_container);
        entry.setOnClickListener(newCouponClickListener(activity, dialog));
    }

    /**
     * Styles 1 to 4 enable the entry and show its arrow. Style 1 also shows the coupon label on a
     * background chosen by coupon type 1 versus any other. Styles 2 and 4 differ only in text
     * colour, and style 3 puts white text on a tip background. Style 5 disables the entry, greys
     * the text and hides the arrow; any other value only sets the text.
     */
    private void styleCouponEntry(int type, CouponInfo ci, final View view, String text) {
        // coupon tip 多种状态

        final View entry = view.findViewById(R.id.m4399_ope_pay_success_coupon_ll_container);
        final TextView tvTitle = (TextView) view.findViewById(R.id.m4399_ope_pay_success_coupon_tv_icon);
        final TextView tvDesc = (TextView) view.findViewById(R.id.m4399_ope_pay_success_coupon_tv_desc);
        final View more = view.findViewById(R.id.m4399_ope_pay_success_coupon_tv_arrow);
        tvDesc.setText(text);

        // 优惠说明
        switch (type) {
            case 1:
                entry.setEnabled(true);
                tvDesc.setTextColor(ResUtils.color(R.color.m4399_ope_color_ffa92d));
                tvDesc.setBackground(null);
                more.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.VISIBLE);
                tvTitle.setText(ci.label);
                tvTitle.setBackgroundResource(ci.type == 1
                    ? R.drawable.m4399_ope_pay_coupon_shape_icon
                    : R.drawable.m4399_ope_pay_coupon_shape_icon_vip);
                break;
            case 2:
                entry.setEnabled(true);
                tvDesc.setTextColor(ResUtils.color(R.color.m4399_ope_color_ffa92d));
                tvDesc.setBackground(null);
                more.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.GONE);
                break;
            case 3:
                entry.setEnabled(true);
                tvDesc.setTextColor(ResUtils.color(R.color.m4399_ope_color_ffffff));
                tvDesc.setBackgroundResource(R.drawable.m4399_ope_pay_coupon_tip_shape_icon);
                more.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.GONE);
                break;
            case 4:
                entry.setEnabled(true);
                tvDesc.setTextColor(ResUtils.color(R.color.m4399_rec_color_disabled));
                tvDesc.setBackground(null);
                more.setVisibility(View.VISIBLE);
                tvTitle.setVisibility(View.GONE);
                break;
            case 5:
                entry.setEnabled(false);
                tvDesc.setTextColor(ResUtils.color(R.color.m4399_rec_color_disabled));
                tvDesc.setBackground(null);
                more.setVisibility(View.GONE);
                tvTitle.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The channel handler runs first, so the refresh and the excludesCoupon check read the record
     * as the handler left it. A newly received coupon gets the new-coupon tip. Otherwise the
     * auto-selected tip shows only if the user has not changed the coupon; after a manual change
     * the tip is left as it was.
     */
    private void onChannelChanged(final Activity activity, final View view,
                                 String selectedChannel, ChannelActionHandler callback) {
        // Trigger channel actions.
        callback.onChannelSelected(selectedChannel, channelExpanded);

        // 重新显示优惠信息和优惠明细
        refreshPayViews(activity, view);

        // 如果不能使用优惠券
        if (record().channel().excludesCoupon()) {
            // 隐藏掉优惠券
            setCouponTipVisibility(view, View.GONE);
            return;
        }

        // 显示
        PayController payController = PayController.getInstance();
        if (payController.couponReceiver().hasNew()) {
            showMoreCoupon(activity, view);
        } else if (!couponChanged) {
            showAutoSelectedCoupon(view);
        }
    }

}
