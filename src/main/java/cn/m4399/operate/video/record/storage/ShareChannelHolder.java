/*
 * Binds one share channel to a list row: findViews looks up the icon, title and label views once,
 * and bind fills them from a ShareChannelItem for each position. The extra label is shown only for
 * the game store channel.
 */
package cn.m4399.operate.video.record.storage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ViewHolder;

/**
 * A view holder for one share channel.
 */
class ShareChannelHolder extends ViewHolder<ShareChannelHolder.ShareChannelItem> {
    /**
     * Set by findViews; bind reads them, so findViews must have run on this holder before bind, or
     * bind throws on null views.
     */
    private ImageView icon;
    private TextView title;
    private TextView label;

    @Override
    protected void findViews(View convertView) {
        icon = convertView.findViewById(R.id.m4399_ope_share_item_iv);
        title = convertView.findViewById(R.id.m4399_ope_share_item_tv);
        label = convertView.findViewById(R.id.m4399_ope_share_item_tv_label);
    }

    @Override
    protected void bind(int position, ShareChannelItem data) {
        icon.setImageResource(data.iconRes);
        title.setText(data.label);
        // The extra label is shown only on the game store channel. This relies on the item label
        // equalling the same string resource used in PublishDialog.
        label.setVisibility(data.label.equals(
                ResUtils.getString(R.string.m4399_ope_share_game_store))
                ? View.VISIBLE : View.GONE);
    }

    /**
     * The data for one row. The label doubles as the key that picks out the game store channel in
     * bind.
     */
    static class ShareChannelItem {
        String label;
        int iconRes;

        ShareChannelItem(String label, int iconRes) {
            this.label = label;
            this.iconRes = iconRes;
        }
    }
}
