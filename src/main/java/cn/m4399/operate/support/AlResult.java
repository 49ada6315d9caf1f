/*
 * Carries one call's outcome as an immutable value. Every constructor funnels into the
 * four-argument one, which turns a null message into an empty string, so message() never returns
 * null. A result can also be derived from another one: it keeps that result's code, success flag
 * and message and swaps in new data.
 */
package cn.m4399.operate.support;

import cn.m4399.operate.Sdk;

/**
 * The outcome of an SDK call: a code, whether it succeeded, a message and the data it carries.
 */
public class AlResult<T> {
    public static final int CODE_OK = 0;
    public static final int CODE_BAD = 1;
    public static final int CODE_NETWORK_ERROR = 2;

    /**
     * Shared instances with raw types whose data is always null, so they can stand in for any
     * AlResult<T> through an unchecked use.
     */
    public static final AlResult OK = new AlResult<>(CODE_OK, true, "");
    public static final AlResult BAD = new AlResult<>(CODE_BAD, false, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message == null ? "" : message;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public AlResult(int code, boolean success, int messageRes) {
        // The message is read from a string resource only when the SDK context is set; before
        // that, the result carries an empty message.
        this(code, success, Sdk.getContext() == null ? "" : Sdk.getContext().getString(messageRes));
    }

    /**
     * Takes the code, success and message of another result, with this data.
     */
    public AlResult(AlResult<?> base, T data) {
        this(base.code, base.success, base.message, data);
    }

    public AlResult(AlResult<?> base) {
        this(base, null);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    public boolean isNetworkError() {
        return code == CODE_NETWORK_ERROR;
    }

    @Override
    public String toString() {
        return "AlResult{code=" + code + ", success=" + success + ", message='" + message + "', data=" + data + '}';
    }
}
