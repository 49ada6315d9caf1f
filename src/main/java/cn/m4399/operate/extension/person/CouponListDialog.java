/*
 * Shows a coupon list page in a ViceDialog and tells the page the coupon render status whenever
 * window focus changes. It adds a UserCenterJsInterface that carries the caller's source.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.ResultCallback;

public class CouponListDialog extends ViceDialog {
    /**
     * Handed to the opeNativeApi bridge in initContent.
     */
    private final String source;

    public CouponListDialog(
            Activity activity,
            String url,
            boolean cornered,
            String source,
            boolean transparent) {
        // Mode 2 and the transparent flag go to the ViceDialog constructor that makes a movable
        // window, which closes on taps outside it.
        super(activity, url, cornered, 2, transparent);
        this.source = source;
    }

    @Override
    protected void initContent() {
        super.initContent();
        // Registered under the same name, opeNativeApi, as in ViceDialog.initContent. This bridge
        // carries source instead of an empty string.
        webView.addBridge(
                new UserCenterJsInterface(
                        getOwnerActivity(),
                        webView,
                        this,
                        source,
                        new ResultCallback<Void>() {
                            @Override
                            public void onResult(AlResult<Void> result) {}
                        }),
                "opeNativeApi");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Every occurrence of the current uid followed by a hyphen is removed from the status
        // text. For example, with uid 42 the text 42-a becomes a.
        String couponRenderStatusJson =
                SdkProvider.getInstance()
                        .getCoupon()
                        .status()
                        .toString()
                        .replaceAll(SdkProvider.getInstance().user().uid + "-", "");
        // Runs on every focus change, gaining or losing, as long as the web view exists.
        if (webView != null) webView.callJs("opeApi.couponRenderStatus", new Object[] {couponRenderStatusJson});
        super.onWindowFocusChanged(hasFocus);
    }
}
