/*
 * Opens every SDK HTTP connection. It rewrites the url's origin when the operate.server property
 * is set and applies the timeout and User-Agent before returning.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.Sdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The "operate.server" setting: when the Java system property is set (for example
 * "http://127.0.0.1:8123"), it replaces the scheme, host and port of every request url, keeping
 * path and query. When unset, urls are used as the code names them.
 */
final class ServerUrl {
    static final String PROPERTY = "operate.server";
    private static final int DEFAULT_TIMEOUT = 15000;

    private ServerUrl() {
    }

    /**
     * A connection to the url (through the setting), with the SDK's timeout (15 s when unset) and
     * user agent.
     */
    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(apply(url)).openConnection();
        // Used for both connect and read; zero or negative means 15000 ms.
        int timeout = Sdk.getTimeout() > 0 ? Sdk.getTimeout() : DEFAULT_TIMEOUT;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("User-Agent", Sdk.getOptions().getUserAgent());
        return connection;
    }

    static String apply(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        // Dropped so the kept path's leading '/' is not doubled.
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }

        int hostStart = url.indexOf("://");
        // Without "://" the whole url is treated as host followed by path.
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        // A url with no '/', '?' or '#' after the host is replaced by the server alone.
        int pathStart = url.length();
        for (int i = hostStart; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                pathStart = i;
                break;
            }
        }
        return server + url.substring(pathStart);
    }
}
