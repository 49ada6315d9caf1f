/*
 * Shows a single web page as a fragment. Builder packs the page class, title, mode and url either
 * into an intent for a host activity or into an arguments Bundle. initViews prepares the web view
 * and the optional navigation bar. onViewCreated then starts the load and releases the callbacks
 * queued by whenReady. Back presses step through the page history before leaving, and leaving
 * always finishes the host activity rather than popping a back stack.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.m4399.operate.R;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.AlWebViewClient;

import java.util.ArrayList;
import java.util.List;

/**
 * A page that shows one url in the SDK's web view, links staying in the view. Started through
 * {@link #builder()}, it reads its url, title and mode from its arguments. Mode 0 shows the
 * navigation bar with the title and a back button; mode 1 hides it.
 * <p>
 * A subclass with its own layout keeps the web view under id m4399_ope_id_webview and may include
 * m4399_ope_support_nav_bar. Bridges added before super.onViewCreated() are in place when the url
 * loads.
 */
public class HtmlFragment extends AbsFragment {
    static final String KEY_URL = "HtmlFragment.KEY_URL";
    static final String KEY_TITLE = "HtmlFragment.KEY_TITLE";
    static final String KEY_MODE = "HtmlFragment.KEY_MODE";

    protected AlWebView webView;

    /**
     * Becomes true once, in onViewCreated, and is never reset; readyCallbacks holds the callers
     * that asked before then.
     */
    private boolean ready;
    private final List<ResultCallback<Void>> readyCallbacks = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.m4399_ope_support_html_fragment;
    }

    @Override
    protected void initViews() {
        webView = (AlWebView) findView(R.id.m4399_ope_id_webview);
        webView.prepare();
        webView.setWebViewClient(new AlWebViewClient(getContext(), webView));
        webView.setWebChromeClient(new AlWebView.ChromeClient(webView));

        // The bar is optional; layouts without m4399_ope_id_nav_bar skip the title and the back
        // button.
        View bar = findView(R.id.m4399_ope_id_nav_bar);
        if (bar != null) {
            // getInt returns 0 for a missing key, so a page started without a mode gets the titled
            // bar.
            boolean titled = getArguments().getInt(KEY_MODE) == 0;
            bar.setVisibility(titled ? View.VISIBLE : View.GONE);
            if (titled) {
                new ViewBinder(bar)
                        .setTitle(getArguments().getString(KEY_TITLE))
                        .setOnBackClick(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackClicked();
                            }
                        });
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The load starts after initViews, so the web view's clients are in place before the first
        // page arrives.
        webView.loadUrl(getArguments().getString(KEY_URL));

        // ready is set before the queue is drained, so a callback that calls whenReady again runs
        // at once instead of being added to the list being iterated.
        ready = true;
        for (ResultCallback<Void> callback : readyCallbacks) {
            callback.onResult(AlResult.OK);
        }
        // Queued callbacks run in the order they were added, each exactly once.
        readyCallbacks.clear();
    }

    /**
     * Runs the callback once the page is set up and its url is loading: at once if it already is.
     */
    @SuppressWarnings("unchecked")
    public void whenReady(ResultCallback<Void> callback) {
        if (ready) {
            // AlResult.OK is raw, which is why the method suppresses unchecked warnings.
            callback.onResult(AlResult.OK);
        } else {
            readyCallbacks.add(callback);
        }
    }

    /**
     * The back key goes back in the page history first, and leaves the page when there is none.
     */
    @Override
    public boolean onBackPressed() {
        // Returning true tells AbsActivity the press was used; false lets the activity pop its
        // back stack or finish.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * The navigation bar's back button; leaves the page.
     */
    protected void onBackClicked() {
        exit();
    }

    /**
     * Leaves the page by finishing its host activity. Main thread only; see {@link #close()}.
     */
    public void exit() {
        finish();
    }

    /**
     * Leaves the page through {@link #exit()} on the main thread, so a page's script may call it.
     */
    @Override
    public void close() {
        // Unlike AbsFragment.close(), this never pops a back stack; it always goes through exit(),
        // which subclasses may override.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    exit();
                }
            }
        });
    }

    /**
     * What to show and where: the page class, its title, mode and url.
     */
    public static class Builder {
        private Class<? extends HtmlFragment> fragment = HtmlFragment.class;
        private String title;
        private int mode;
        private String url;

        public Builder fragment(Class<? extends HtmlFragment> fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder mode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Opens the page in a new host activity of the given class, themed with themeRes.
         */
        public void start(Activity from, int themeRes, Class<? extends AbsActivity> host) {
            Intent intent = new Intent(from, host);
            intent.putExtra(AbsActivity.KEY_ENTRY_FRAGMENT, fragment.getName());
            intent.putExtra(AbsActivity.KEY_ACTIVITY_THEME, themeRes);
            // The arguments go in as intent extras, next to the entry fragment's class name and
            // the theme.
            intent.putExtras(arguments());
            from.startActivity(intent);
        }

        /**
         * The page's arguments, for a page added to an activity that is already open.
         */
        public Bundle arguments() {
            Bundle args = new Bundle();
            // A null title or url is stored as null; mode defaults to 0, the titled bar.
            args.putString(KEY_TITLE, title);
            args.putInt(KEY_MODE, mode);
            args.putString(KEY_URL, url);
            return args;
        }
    }
}
