/*
 * Returns the Sdk's context reduced to its application context. Sdk.getContext() must give a
 * non-null context before this is called.
 */
package cn.m4399.operate;

import android.content.Context;

public class AppContext {

    /**
     * The application context of the context that Sdk.Options were built with.
     */
    public static Context get() {
        return Sdk.getContext().getApplicationContext();
    }
}
