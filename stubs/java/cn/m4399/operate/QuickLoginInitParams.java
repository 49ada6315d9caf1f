// A plain stand-in for the carrier one-key sign-in service (a sign-in service, not rebuilt): its init parameters.
package cn.m4399.operate;

import android.content.Context;

public class QuickLoginInitParams {
    Context context;
    boolean debug;

    public QuickLoginInitParams setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public QuickLoginInitParams setContext(Context context) {
        this.context = context;
        return this;
    }
}
