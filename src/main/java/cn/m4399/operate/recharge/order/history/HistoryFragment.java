package cn.m4399.operate.recharge.order.history;

import android.net.Uri;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ViewBinder;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

/**
 * The signed-in user's recharge history page in the SDK's web view.
 */
public class HistoryFragment extends AbsFragment {
    static final String HISTORY_URL = "https://api.example/openapiv2/pay-history.html";

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_support_html_fragment;
    }

    @Override
    protected void initViews() {
        new ViewBinder(rootView)
                .setTitle(R.string.m4399_ope_pay_history)
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requireActivity().onBackPressed();
                    }
                });
        AlWebView webView = (AlWebView) findView(R.id.m4399_ope_id_webview);
        webView.prepare();
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView));
        SdkProvider provider = SdkProvider.getInstance();
        webView.loadUrl(Uri.parse(HISTORY_URL).buildUpon()
                .appendQueryParameter("state", provider.user().state)
                .appendQueryParameter("game_key", provider.getConfig().gameKey)
                .build().toString());
    }
}
