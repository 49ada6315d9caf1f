/*
 * Collects keys through requireKey and expect. check then tests the required keys first and the
 * expected values in insertion order, stopping at the first failure. check changes no state, so
 * one checker can be reused.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chained checks on a JSON answer, for example
 * new JsonChecker().expect(200, "code").requireKey("result").check(json):
 * check is true only when every required key is present and not null and every expected key holds
 * its int value. A null JSON fails.
 */
public class JsonChecker {
    private final List<String> requiredKeys = new ArrayList<>();
    private final Map<String, Integer> expectedValues = new LinkedHashMap<>();

    public JsonChecker requireKey(String key) {
        requiredKeys.add(key);
        return this;
    }

    public JsonChecker expect(int value, String key) {
        // A repeated key keeps only its last value.
        expectedValues.put(key, value);
        return this;
    }

    public boolean check(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (String key : requiredKeys) {
            // isNull is true both for a missing key and for JSON null, so either one fails.
            if (json.isNull(key)) {
                return false;
            }
        }
        for (Map.Entry<String, Integer> entry : expectedValues.entrySet()) {
            // has is checked because optInt gives 0 for a missing key, which would otherwise pass
            // an expected 0.
            if (!json.has(entry.getKey()) || json.optInt(entry.getKey()) != entry.getValue()) {
                return false;
            }
        }
        return true;
    }
}
