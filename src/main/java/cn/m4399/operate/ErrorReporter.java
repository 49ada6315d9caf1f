/*
 * Both report methods build on request, which adds the report type, device id, game key and SDK
 * version. They then call execute with no callback. getBoxVersion asks PackageManager about the
 * box package. quit and killProcess end the process at once, so nothing after them runs.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

/**
 * Sends error reports to the server (the answer is not read), reads the game box app's version and
 * ends the game when it cannot go on.
 */
public class ErrorReporter {
    private static final String REPORT_URL = "https://api.example/openapiv2/error-report.html";

    /**
     * Reports a failed result, such as the config load's error. Null reports nothing.
     */
    public static void report(AlResult<?> error) {
        if (error == null) {
            return;
        }
        request("result")
                .param("code", String.valueOf(error.code()))
                .param("message", error.message())
                .execute();
    }

    /**
     * Reports the session's user.
     */
    public static void report(SdkProvider.Session session) {
        // session and its user must not be null. Only uid and state are sent.
        request("session")
                .param("uid", session.user.uid)
                .param("state", session.user.state)
                .execute();
    }

    /**
     * The installed game box app's version name, "" when it is not installed.
     */
    public static String getBoxVersion() {
        try {
            String name = Sdk.getContext().getPackageManager().getPackageInfo(GameBoxLauncher.GAME_BOX_PACKAGE, 0).versionName;
            // A package without a versionName also gives "", so "" alone does not prove the box is
            // missing.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Ends the game where it cannot go on: every activity of its task closes, then the process.
     */
    public static void quit(Activity activity) {
        if (activity != null) {
            // finishAffinity closes this activity and the ones of the same affinity below it in
            // the task. A null activity goes straight to the kill.
            activity.finishAffinity();
        }
        // The kill follows at once and does not wait for the activities to close.
        Process.killProcess(Process.myPid());
    }

    /**
     * Closes the activity and ends the game's process.
     */
    public static void killProcess(Activity activity) {
        // Unlike quit, only this one activity is finished, and activity must not be null.
        activity.finish();
        Process.killProcess(Process.myPid());
    }

    private static HttpClient2.Request request(String type) {
        SdkProvider provider = SdkProvider.getInstance();
        return HttpClient2.getInstance().url(REPORT_URL)
                .param("type", type)
                .param("device", provider.getDeviceId())
                .param("game_key", provider.getConfig().gameKey)
                .param("sdk_version", SdkProvider.getVersion());
    }
}
