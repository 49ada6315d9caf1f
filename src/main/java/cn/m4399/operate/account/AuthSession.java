/*
 * Tracks the one login in progress through a static current session. start retires the old session
 * by closing its UI and marking it finished, show attaches a dialog unless the session is over,
 * and finish acts at most once, either signing the user in or reporting the failure.
 */
package cn.m4399.operate.account;

import android.app.Dialog;

import cn.m4399.operate.LoginErrorReport;
import cn.m4399.operate.OperateInitializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

/**
 * The running login, from AccountManager.login until its first finish. Later finishes of the
 * same session are ignored.
 */
public class AuthSession {
    /**
     * Starts as an idle session, so getInstance never returns null, even before the first login.
     */
    private static AuthSession current = new AuthSession();

    private Dialog ui;
    boolean finished;

    public static AuthSession getInstance() {
        return current;
    }

    /**
     * Starts a new login; the one before it closes its UI and can no longer finish.
     */
    static AuthSession start() {
        current.dismiss();
        // Marking the old session finished makes any of its pending callbacks fall through the
        // checks in show and finish.
        current.finished = true;
        current = new AuthSession();
        return current;
    }

    /**
     * Shows the login's UI, unless the login has ended; dismiss() closes it.
     */
    void show(Dialog dialog) {
        if (finished) {
            return;
        }
        ui = dialog;
        dialog.show();
    }

    public void dismiss() {
        if (ui != null) {
            ui.dismiss();
            ui = null;
        }
    }

    /**
     * Success signs the user in: the provider keeps the user and its state and notifies its
     * observers, the name joins the device's account names, and the game's init listener hears of
     * the user, whether init or a later account error opened the login. Failure closes the
     * login UI and is reported.
     */
    public void finish(AlResult<OauthModel> result) {
        if (finished) {
            return;
        }
        // Set before anything else, so any later finish on this session returns at once.
        finished = true;

        // The UI is closed on both outcomes.
        dismiss();
        if (result.success()) {
            OauthModel model = result.data();
            UserModel user = model.toUserModel();
            AccountNames.add(model.name);
            SdkProvider.getInstance().setUser(user);
            OperateInitializer.notifyInitListener(true, user.toUser());
        } else {
            new LoginErrorReport()
                    .event("login.finish")
                    .code(result.code())
                    .message(result.message())
                    .report();
        }
    }
}
