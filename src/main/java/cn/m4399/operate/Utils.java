/*
 * Checks whether given apps are installed by asking the package manager for their package info;
 * each public check names one package and shares the same lookup.
 */
package cn.m4399.operate;

import android.content.pm.PackageManager;

public class Utils {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static boolean isGameCenterInstalled() {
        return isInstalled(GameBoxLauncher.GAME_BOX_PACKAGE);
    }

    public static boolean isQqInstalled() {
        return isInstalled(QQ_PACKAGE);
    }

    public static boolean isWechatInstalled() {
        return isInstalled(WECHAT_PACKAGE);
    }

    private static boolean isInstalled(String packageName) {
        try {
            // Flags 0 asks only for the basic info; the NameNotFoundException thrown for an
            // unknown package is what marks it as absent.
            Sdk.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
