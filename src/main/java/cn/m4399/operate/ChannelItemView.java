/*
 * Fills one ClassListAdapter row. findViews runs once per inflated row and caches the three views,
 * and bind runs each time the row is shown.
 */
package cn.m4399.operate;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

/**
 * One row of the pay page's channel list: the name, the mark when the row is marked, and a check
 * on the order's selected channel.
 */
public class ChannelItemView extends ViewHolder<ChannelItem> {
    private TextView name;
    private TextView mark;
    private RadioButton check;

    @Override
    protected void findViews(View root) {
        name = (TextView) root.findViewById(R.id.m4399_ope_pay_channel_name);
        mark = (TextView) root.findViewById(R.id.m4399_ope_pay_channel_mark);
        check = (RadioButton) root.findViewById(R.id.m4399_ope_pay_channel_check);
    }

    @Override
    protected void bind(int position, ChannelItem item) {
        name.setText(item.name);
        // This only greys the name. Whether the row can be clicked is decided by the adapter's
        // enabled predicate.
        name.setEnabled(item.enabled);
        mark.setText(item.mark);
        // isMarked comes from the adapter's marked predicate, not from item.mark.
        mark.setVisibility(isMarked() ? View.VISIBLE : View.GONE);
        // The live order is read on every bind, so the list must be redrawn after the channel
        // changes for the check to move.
        check.setChecked(item.isSelected(PayController.getInstance().getOrder().channelId()));
    }
}
