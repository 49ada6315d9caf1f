/*
 * Puts its title and URL into HtmlFragment arguments when constructed. The game_key query value is
 * read at that moment, so a page made before a config load carries an empty key.
 */
package cn.m4399.operate.recharge.faq;

import android.net.Uri;

import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The recharge FAQ page in the SDK's web view, over the current pay page; back returns to it.
 */
public class FaqFragment extends HtmlFragment {
    static final String FAQ_URL = "https://api.example/openapiv2/pay-faq.html";

    public FaqFragment() {
        setArguments(HtmlFragment.builder()
                .title(ResUtils.getString(R.string.m4399_ope_pay_faq))
                .url(Uri.parse(FAQ_URL).buildUpon()
                        .appendQueryParameter("game_key", SdkProvider.getInstance().getConfig().gameKey)
                        .build().toString())
                .arguments());
    }

    public static void open(AbsActivity activity) {
        // The page is always opened through the given activity's addFragment.
        activity.addFragment(new FaqFragment(), true);
    }

    @Override
    protected void onBackClicked() {
        // Back goes to the activity's own back handling instead of the web view's history.
        requireActivity().onBackPressed();
    }
}
