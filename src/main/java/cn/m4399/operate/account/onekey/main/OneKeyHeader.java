/*
 * Wraps a fixed agent token in a fresh UserAgentHeader on each call, so callers never share one
 * header object.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.support.network.UserAgentHeader;

/**
 * The User-Agent part that tells the server this SDK can sign in with one key.
 */
public class OneKeyHeader {
    private static final String ONE_KEY_AGENT = "OneKeyLogin/1";

    public static UserAgentHeader create() {
        return new UserAgentHeader(ONE_KEY_AGENT);
    }
}
