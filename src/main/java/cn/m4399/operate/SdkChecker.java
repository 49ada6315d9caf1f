/*
 * check reads the game's own PackageInfo with its activities and permissions, collects every
 * missing name in one list, then logs each entry and, only in debug, toasts them together. It
 * never throws on a missing declaration or stops the game. A package that can't be read only logs
 * a warning and returns, with no toast.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.m4399.operate.component.OperateActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks what a game must declare in its manifest for the SDK: the permissions its requests need
 * and, except for a cloud game (whose pages open on the cloud device), the SDK's activity.
 */
public class SdkChecker {
    private static final String[] PERMISSIONS = {
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE"
    };

    /**
     * Each missing declaration is logged; in debug mode they are also shown in a toast.
     */
    public void check(Activity activity, boolean debug, boolean forCloud) {
        PackageInfo info;
        try {
            // Both GET_ flags are needed: without them activities and requestedPermissions come
            // back null, and every entry would be reported missing.
            info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("SdkChecker: cannot read the manifest, " + e);
            return;
        }

        List<String> missing = new ArrayList<>();
        // requestedPermissions is null when the manifest asks for none; it is read as an empty
        // list, so every required permission is reported.
        List<String> permissions = info.requestedPermissions == null
                ? new ArrayList<String>() : Arrays.asList(info.requestedPermissions);
        for (String permission : PERMISSIONS) {
            if (!permissions.contains(permission)) {
                missing.add(permission);
            }
        }
        // Names are compared as fully qualified class names, the form ActivityInfo.name holds.
        if (!forCloud && !declares(info.activities, OperateActivity.class.getName())) {
            missing.add(OperateActivity.class.getName());
        }

        for (String name : missing) {
            Logger.warn("Example OPERATE WARNING: missing in AndroidManifest.xml: " + name);
        }
        if (debug && !missing.isEmpty()) {
            // The list prints in brackets, e.g. [android.permission.INTERNET].
            Toaster.show("AndroidManifest.xml misses: " + missing);
        }
    }

    private static boolean declares(ActivityInfo[] activities, String name) {
        // A null activities array counts as not declared.
        if (activities != null) {
            for (ActivityInfo activity : activities) {
                if (name.equals(activity.name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
