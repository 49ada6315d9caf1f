/*
 * Builds the web page's arguments when constructed, adding the user's state and the game key as
 * query values. Both are read at that moment, so a later sign-in or config load does not change an
 * existing page's URL.
 */
package cn.m4399.operate.recharge.order.history;

import android.net.Uri;

import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The signed-in user's recharge history page in the SDK's web view; back returns to the page
 * under it.
 */
public class HistoryFragment extends HtmlFragment {
    static final String HISTORY_URL = "https://api.example/openapiv2/pay-history.html";

    public HistoryFragment() {
        SdkProvider provider = SdkProvider.getInstance();
        setArguments(HtmlFragment.builder()
                .title(ResUtils.getString(R.string.m4399_ope_pay_history))
                .url(Uri.parse(HISTORY_URL).buildUpon()
                        .appendQueryParameter("state", provider.user().state)
                        .appendQueryParameter("game_key", provider.getConfig().gameKey)
                        .build().toString())
                .arguments());
    }

    @Override
    protected void onBackClicked() {
        // Back goes to the activity's own back handling instead of the web view's history.
        requireActivity().onBackPressed();
    }
}
