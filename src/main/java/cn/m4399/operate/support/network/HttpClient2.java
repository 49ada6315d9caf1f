/*
 * Builds and sends JSON requests. A Request gathers method, url and query params. execute hands
 * perform to the SDK executor, which calls send for the status, status message and body parsed as
 * JSON. It then creates the handler type by reflection, asks it to accept the answer and then to
 * parse it, and posts the AlResult to the callback on the main thread. The no-argument execute
 * runs send alone and drops the answer.
 */
package cn.m4399.operate.support.network;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.JsonResponseHandler;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.Sdk;
import cn.m4399.operate.support.AlResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON request client. A request runs on Sdk.getExecutor() and its result is delivered on the
 * main thread:
 * - the connection fails: code AlResult.CODE_NETWORK_ERROR (isNetworkError() is true);
 * - the handler's isSuccess refuses the answer: a failure with the JSON's "code" and "message"
 * (the HTTP status and its message where the JSON has none), no data;
 * - otherwise: success with the same code and message and the parsed handler as data.
 * The handler parses the JSON's "result" object when there is one, else the whole JSON.
 */
public class HttpClient2 {
    private static final HttpClient2 INSTANCE = new HttpClient2();

    public static HttpClient2 getInstance() {
        return INSTANCE;
    }

    /**
     * Static, unlike url(): the method is fixed to HEAD and the url must still be set.
     */
    public static Request head() {
        return new Request("HEAD");
    }

    public Request url(String url) {
        return new Request("GET").url(url);
    }

    public static class Request {
        private final String method;
        /**
         * Query order follows insertion; putting a key again changes its value but not its place.
         */
        private final Map<String, String> params = new LinkedHashMap<>();
        private String url;

        Request(String method) {
            this.method = method;
        }

        public Request url(String url) {
            this.url = url;
            return this;
        }

        public Request param(String key, String value) {
            params.put(key, value);
            return this;
        }

        public Request params(Map<String, String> params) {
            this.params.putAll(params);
            return this;
        }

        /**
         * perform runs on the executor thread; only callback.onResult runs on the main thread.
         */
        public <T extends JsonResponseHandler> void execute(final Class<T> type, final ResultCallback<T> callback) {
            Sdk.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    final AlResult<T> result = perform(type);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                }
            });
        }

        /**
         * Sends the request and ignores the answer.
         */
        public void execute() {
            Sdk.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Any status, even 500, counts as sent; only IOException is logged.
                    try {
                        send();
                    } catch (IOException e) {
                        Logger.warn("Request failed: " + url + ", " + e);
                    }
                }
            });
        }

        private <T extends JsonResponseHandler> AlResult<T> perform(Class<T> type) {
            Answer answer;
            try {
                answer = send();
            } catch (IOException e) {
                Logger.warn("Request failed: " + url + ", " + e);
                return new AlResult<>(AlResult.CODE_NETWORK_ERROR, false, e.getMessage());
            }

            T handler = newHandler(type);
            JSONObject json = answer.json;
            // Example: status 200 with {"code":0,"message":"ok"} gives code 0 and "ok"; status 200
            // with an empty or non-JSON body gives 200 and the HTTP status message.
            int code = json.has("code") ? json.optInt("code") : answer.status;
            String message = json.has("message") ? json.optString("message") : answer.statusMessage;
            // isSuccess sees the raw HTTP status and the whole JSON, so the handler alone decides
            // what counts as success.
            if (!handler.isSuccess(answer.status, json)) {
                return new AlResult<>(code, false, message);
            }
            // Example: {"code":0,"result":{"id":1}} is parsed as {"id":1}; a "result" that is not
            // an object falls back to the whole JSON.
            JSONObject data = json.optJSONObject("result");
            handler.parse(data != null ? data : json);
            return new AlResult<>(code, true, message, handler);
        }

        private Answer send() throws IOException {
            HttpURLConnection connection = ServerUrl.open(fullUrl());
            try {
                // Must precede getResponseCode, which opens the connection and sends the request.
                connection.setRequestMethod(method);

                Answer answer = new Answer();
                answer.status = connection.getResponseCode();
                answer.statusMessage = connection.getResponseMessage();
                // HttpURLConnection.getInputStream throws for statuses of 400 and up, so their
                // body comes from the error stream, which is null when there is none.
                InputStream in = answer.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String body = in == null ? "" : read(in);
                try {
                    // An empty or non-JSON body becomes an empty object, so perform falls back to
                    // the HTTP status and message instead of failing.
                    answer.json = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
                } catch (JSONException e) {
                    Logger.warn("Not a JSON answer from " + url + ": " + body);
                    answer.json = new JSONObject();
                }
                return answer;
            } finally {
                connection.disconnect();
            }
        }

        private String fullUrl() throws UnsupportedEncodingException {
            if (params.isEmpty()) {
                return url;
            }
            StringBuilder builder = new StringBuilder(url);
            // Example: "a" with k=v gives "a?k=v", and "a?x=1" gives "a?x=1&k=v"; a url that
            // already ends in '?' gets '&' next.
            char separator = url.indexOf('?') < 0 ? '?' : '&';
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty one, e.g. "k=".
                String value = entry.getValue() == null ? "" : entry.getValue();
                builder.append(separator)
                        .append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(value, "UTF-8"));
                separator = '&';
            }
            return builder.toString();
        }

        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server names.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static <T> T newHandler(Class<T> type) {
            try {
                Constructor<T> constructor = type.getDeclaredConstructor();
                // Lets handlers with a non-public no-argument constructor be made; a type without
                // one throws IllegalStateException on the executor thread.
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
        }
    }

    /**
     * Carries send's result to perform; json is never null once send returns.
     */
    private static class Answer {
        int status;
        String statusMessage;
        JSONObject json;
    }
}
