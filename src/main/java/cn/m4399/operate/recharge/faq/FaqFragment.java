package cn.m4399.operate.recharge.faq;

import android.net.Uri;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.support.app.ViewBinder;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

/**
 * The recharge FAQ page in the SDK's web view, over the current pay page; back returns to it.
 */
public class FaqFragment extends AbsFragment {
    static final String FAQ_URL = "https://api.example/openapiv2/pay-faq.html";

    public static void open(AbsActivity activity) {
        activity.addFragment(new FaqFragment(), true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_support_html_fragment;
    }

    @Override
    protected void initViews() {
        new ViewBinder(rootView)
                .setTitle(R.string.m4399_ope_pay_faq)
                .setOnBackClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requireActivity().onBackPressed();
                    }
                });
        AlWebView webView = (AlWebView) findView(R.id.m4399_ope_id_webview);
        webView.prepare();
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView));
        webView.loadUrl(Uri.parse(FAQ_URL).buildUpon()
                .appendQueryParameter("game_key", SdkProvider.getInstance().getConfig().gameKey)
                .build().toString());
    }
}
