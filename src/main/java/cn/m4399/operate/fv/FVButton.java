/*
 * A dialog button's label and action, filled from a JSON object by parse().
 */
package cn.m4399.operate.fv;

import org.json.JSONObject;

/**
 * A button of the face-verification dialogs: its label and the action it stands for (for example
 * "exit_game" or "fv_exit_popup").
 */
public class FVButton {
    public String name, action;

    /**
     * A null object leaves both fields untouched; absent fields become "".
     */
    void parse(JSONObject data) {
        // Without an object the fields keep their earlier values, or null if parse() never filled
        // them.
        if (null == data) return;

        name = data.optString("name");
        action = data.optString("action");
    }
}
