/*
 * Immutable holder for an HTTP status code, headers and body. Its getters substitute an empty map
 * or empty string for null, so callers never receive null.
 */
package cn.m4399.operate;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A network response: status code, headers and body.
 */
public class HttpResponse {
    private int code;
    private Map<String, List<String>> headers;
    private String body;

    public HttpResponse(int code, Map<String, List<String>> headers, String body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public Map<String, List<String>> getHeaders() {
        // A null header map becomes a new empty HashMap on each call, so changes to it are not
        // kept.
        return headers == null ? new HashMap<String, List<String>>() : headers;
    }

    public String getBody() {
        return body == null ? "" : body;
    }

    public boolean isRedirect() {
        // Only 302 and 301 count as redirects. Codes such as 303 or 307 return false.
        return code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM;
    }
}
