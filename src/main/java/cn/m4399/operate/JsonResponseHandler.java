package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Checks whether a response counts as success from its status code and JSON, and parses the
 * returned data.
 */
public interface JsonResponseHandler {
    boolean isSuccess(int stateCode, JSONObject json);

    /**
     * Parse the json result.
     *
     * @param data The json need parse.
     */
    void parse(JSONObject data);
}
