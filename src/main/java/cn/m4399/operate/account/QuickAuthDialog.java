/*
 * Shows a dialog that lists saved accounts for quick sign-in. The title shows the given hint, the
 * content line shows the account count, and each list row gets a login button; tapping it calls
 * login on that entry and then dismisses the dialog. The close icon cancels instead, so only that
 * path (or a back press) fires an OnCancelListener, which QuickLogin uses to finish the session as
 * cancelled. Rows are bound by AccountItemViewHolder, which loads a rounded avatar and marks only
 * the first row as the latest account.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.R;
import cn.m4399.operate.AccountEntry;
import cn.m4399.operate.ClassListAdapter;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ViewHolder;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

class QuickAuthDialog extends AlertDialog {
    private final String hint;
    private final List<AccountEntry> accountEntries;

    /**
     * The entry list is held as given; its size feeds the count text and positions from the
     * adapter index directly into it.
     */
    public QuickAuthDialog(Context context, String hint, List<AccountEntry> accountEntries) {
        super(context, R.style.m4399_Theme_Dialog_Base);
        this.hint = hint;
        this.accountEntries = accountEntries;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m4399_ope_quick_auth);

        ((TextView) findViewById(R.id.m4399_ope_id_tv_title)).setText(hint);
        ((TextView) findViewById(R.id.m4399_ope_id_tv_content)).setText(
                ResUtils.format(R.string.m4399_ope_account_quick_auth_choice_tip,
                        accountEntries.size()));
        ListView listView = ((ListView) findViewById(R.id.m4399_ope_id_lv));

        // An empty footer whose only content is bottom padding, giving blank space below the last
        // row.
        LinearLayout footView = new LinearLayout(getContext());
        // Converts 20dp to pixels for this screen, e.g. 40 px at a density of 2.0.
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getContext().getResources().getDisplayMetrics());
        footView.setPadding(0, 0, 0, height);
        listView.addFooterView(footView);
        listView.setAdapter(
                new ClassListAdapter<AccountEntry>(listView, accountEntries,
                        AccountItemViewHolder.class,
                        R.layout.m4399_ope_quick_auth_item) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // The superclass creates or reuses the row through the view holder; the
                        // click listener is set again on every call so a recycled row always logs
                        // in the entry at its current position.
                        View view = super.getView(position, convertView, parent);
                        view.findViewById(R.id.m4399_ope_id_tv_login)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Login is started before dismiss; dismiss does not fire
                                        // the cancel listener, so picking an account never
                                        // finishes the session as cancelled.
                                        accountEntries.get(position).login();
                                        QuickAuthDialog.this.dismiss();
                                    }
                                });
                        return view;
                    }
                });
        findViewById(R.id.m4399_ope_id_iv_close)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // cancel, unlike dismiss, fires the OnCancelListener set by the caller.
                        QuickAuthDialog.this.cancel();
                    }
                });
    }

    /**
     * Binds one account row: avatar, name and the latest label.
     */
    private static class AccountItemViewHolder extends ViewHolder<AccountEntry> {

        private NetworkImageView avatar;
        private TextView title;
        private TextView latestLabel;

        @Override
        protected void findViews(View view) {
            avatar = (NetworkImageView) view.findViewById(R.id.m4399_ope_id_img_avatar);
            title = (TextView) view.findViewById(R.id.m4399_ope_id_tv_title);
            latestLabel = (TextView) view.findViewById(R.id.m4399_ope_id_tv_latest_label);
        }

        @Override
        protected void bind(int position, AccountEntry data) {
            // Uses the default avatar both while loading and when the load fails, so the image
            // view is never left empty.
            HttpClient.create(3)
                    .load(data.getAvatarUrl())
                    .header("referer", "examplevendor")
                    .placeholder(R.drawable.m4399_ope_avatar_default)
                    .error(R.drawable.m4399_ope_avatar_default)
                    .transform(new HttpClient.ImageTransform[]{new HttpClient.ImageTransform() {
                        @Override
                        public Drawable apply(BitmapDrawable image) {
                            // round avatar
                            Bitmap bitmap = image.getBitmap();
                            final RoundedBitmapDrawable drawable =
                                    RoundedBitmapDrawableFactory
                                            .create(ResUtils.getResources(), bitmap);
                            // For a square 100-pixel avatar the radius of 100 is at least half of
                            // each side, so the corners meet and the image shows as a circle.
                            drawable.setCornerRadius(bitmap.getWidth());
                            drawable.setAntiAlias(true);
                            drawable.setDither(true);
                            return drawable;
                        }
                    }}).into(avatar);
            title.setText(data.getName());
            // Only position 0 shows the latest label; INVISIBLE keeps its space so the row layout
            // does not shift on other rows.
            latestLabel.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
