/*
 * Builds a dialog through AbsDialog's builder; initView fills its list with the coupons
 * PayController's loader finds usable for the current order's money. The list row matching
 * selected is checked. That row is also tagged as the automatic pick only while changed is false.
 * Every choice, a row or the none button, goes through pick, which dismisses and then reports. The
 * cancel button instead cancels the dialog, and the cancel listener reports through onCancel.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.ClassListAdapter;
import cn.m4399.operate.CouponInfo;
import cn.m4399.operate.PayController;
import cn.m4399.operate.Predicate;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.ViewHolder;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

/**
 * Lets the user pick one of the coupons the current order can use, or none. The selected coupon's
 * row is checked and, while the page chose it (the user has not changed it), tagged as the
 * automatic pick. A pick dismisses the dialog and reports the coupon id (null for none); cancelling
 * reports through the cancel callback.
 */
public class CouponSelectorDialog extends AbsDialog {
    /**
     * The id of the coupon chosen so far; null means none is chosen.
     */
    private final String selected;
    /**
     * True once the user has changed the automatic pick; from then on no row carries the tag.
     */
    private final boolean changed;
    private final ResultCallback<String> onSelected;

    public CouponSelectorDialog(Activity activity, String selected, boolean changed,
                                ResultCallback<String> onSelected, final ResultCallback<Void> onCancel) {
        super(activity, new Builder()
                .layout(R.layout.m4399_ope_pay_coupon_selector)
                .title(R.string.m4399_ope_pay_coupon_select)
                .negative(R.string.m4399_ope_pay_coupon_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button cancels rather than dismisses, so it takes the same onCancel
                        // path as any other cancel of the dialog.
                        dialog.cancel();
                    }
                }));
        this.selected = selected;
        this.changed = changed;
        this.onSelected = onSelected;
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The OK code only confirms that the callback ran; being called on onCancel is
                // what marks the dialog as cancelled.
                onCancel.onResult(new AlResult<Void>(AlResult.OK));
            }
        });
    }

    @Override
    protected void initView() {
        PayController controller = PayController.getInstance();
        // Only coupons usable for this order's money are listed, so a coupon chosen earlier may be
        // absent and no row is checked then.
        final List<CouponInfo> coupons = controller.couponLoader().usable(controller.getOrder().order.money());
        ListView list = (ListView) findViewById(R.id.m4399_ope_pay_coupon_list);
        final ClassListAdapter<CouponInfo> adapter =
                new ClassListAdapter<>(list, coupons, CouponRow.class, R.layout.m4399_ope_pay_coupon_item);
        adapter.setMarkedPredicate(new Predicate<CouponInfo>() {
            @Override
            public boolean test(CouponInfo item) {
                // Marked rows show the tag in CouponRow.bind. With changed true, no row is marked
                // even though one is still checked.
                return !changed && item.id.equals(selected);
            }
        });
        adapter.selectWhere(new Predicate<CouponInfo>() {
            @Override
            public boolean test(CouponInfo item) {
                // With selected null, equals is false for every row, so nothing is checked.
                return item.id.equals(selected);
            }
        });
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's coupon id becomes the result.
                pick(adapter.getItem(position).id);
            }
        });
        bindClick(R.id.m4399_ope_pay_coupon_none, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null reports that the user wants no coupon.
                pick(null);
            }
        });
    }

    private void pick(String couponId) {
        // dismiss does not fire the OnCancelListener, so a pick never also reports a cancel.
        dismiss();
        // A success with an empty message whose data is the coupon id, or null for none.
        onSelected.onResult(new AlResult<>(AlResult.CODE_OK, true, "", couponId));
    }

    /**
     * One coupon: its name, its amount and the automatic-pick tag when marked.
     */
    private static class CouponRow extends ViewHolder<CouponInfo> {
        private TextView name;
        private TextView amount;
        private TextView tag;

        @Override
        protected void findViews(View root) {
            name = (TextView) root.findViewById(R.id.m4399_ope_pay_coupon_item_name);
            amount = (TextView) root.findViewById(R.id.m4399_ope_pay_coupon_item_amount);
            tag = (TextView) root.findViewById(R.id.m4399_ope_pay_coupon_item_tag);
        }

        @Override
        protected void bind(int position, CouponInfo item) {
            name.setText(item.name);
            // The amount is shown through the coupon_selected format string, not as raw text.
            amount.setText(ResUtils.format(R.string.m4399_ope_pay_coupon_selected, item.amount));
            // Both visibilities are set, so a row that is bound again never keeps a tag from an
            // earlier coupon.
            tag.setVisibility(isMarked() ? View.VISIBLE : View.GONE);
        }
    }
}
