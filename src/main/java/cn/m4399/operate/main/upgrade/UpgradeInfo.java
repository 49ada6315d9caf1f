/*
 * Handles the upgrade check's JSON answer. isSuccess() accepts only code 200 with a result object.
 * parse() fills the version fields from that object. needsUpgrade() compares the parsed version
 * code with the installed one.
 */
package cn.m4399.operate.main.upgrade;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.m4399.operate.JsonResponseHandler;
import cn.m4399.operate.Sdk;

import org.json.JSONObject;

/**
 * The game's latest published version, as the upgrade check answers it. The answer's "code" is
 * the check's outcome: 200 carries the version; 10501 and 610 carry none (no upgrade to offer).
 */
public class UpgradeInfo implements JsonResponseHandler {
    int versionCode;
    String versionName;
    String url;
    String description;

    @Override
    public boolean isSuccess(int stateCode, JSONObject json) {
        // Codes 10501 and 610, or a missing result, fail this test, so no version is parsed.
        return json.optInt("code") == 200 && json.optJSONObject("result") != null;
    }

    @Override
    public void parse(JSONObject data) {
        // A missing version_code gives 0, so needsUpgrade() stays false; missing strings become
        // "".
        versionCode = data.optInt("version_code");
        versionName = data.optString("version_name");
        url = data.optString("url");
        description = data.optString("description");
    }

    /**
     * Whether the published version is newer than the installed game.
     */
    public boolean needsUpgrade() {
        // Example: published 12 and installed 11 gives true, and equal codes give false. When the
        // installed code cannot be read it is 0, so any positive published code counts as newer.
        return versionCode > installedVersionCode();
    }

    /**
     * The version code of the installed game, 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    static int installedVersionCode() {
        Context context = Sdk.getContext();
        try {
            // The int versionCode is read, hence the deprecation warning being suppressed.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
