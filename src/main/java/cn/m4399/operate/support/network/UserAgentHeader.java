/*
 * Holds one fixed User-Agent part; UserAgentProvider skips it when the text is null or empty.
 */
package cn.m4399.operate.support.network;

/**
 * One part of the User-Agent that the SDK's requests send. Parts are added through
 * Sdk.Options.addNetworkInterceptor and joined by UserAgentProvider.
 */
public class UserAgentHeader {
    private final String userAgent;

    public UserAgentHeader(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
