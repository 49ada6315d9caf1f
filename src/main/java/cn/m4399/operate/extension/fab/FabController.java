/*
 * Drives a floating ball for the logged-in user: as an Observer of the account model it builds the
 * ball on the first non-empty uid, tears it down on an empty uid, and only refreshes the user
 * center on an account switch. Once the ball is built, the window calls back onFabClicked, which
 * opens a UserCenterDialog and hides the ball until the dialog is cancelled and onShowEnd restores
 * it. Showing the ball starts a chain of requests: status and countdown are sent together, the
 * countdown answer triggers the server prompt request, and that answer triggers the coupon check.
 * The fvShowing, userCenterShowing and assistHidden flags are shared by onShowStart and onShowEnd,
 * so the ball comes back only when no covering source is left.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.AndroidBuild;
import cn.m4399.operate.FabRequest;
import cn.m4399.operate.LoginErrorReport;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.R;
import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.Toaster;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.extension.index.WindowHelper;
import cn.m4399.operate.FaceDetectResult;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Controller of the floating ball window. Shows the ball view and launches
 * the user center dialog when the ball is clicked.
 */
public class FabController implements PopWindow.Listener, Observer {
    /**
     * Null before the first binding and after logout, and left null when createFab finds fab
     * disabled in the session; each request callback checks it because logout may clear it while a
     * request is in flight.
     */
    private FabWindow fabWindow;
    /**
     * Kept across clicks while busy and replaced by a new dialog otherwise; showFabPopup also
     * stores its hidden warm-up dialog here.
     */
    private UserCenterDialog userCenter;

    /**
     * Wall-clock time of the last user-center cancel; 0 until the first one.
     */
    private long lastCancelTime;
    /**
     * Uid the ball is bound to; null means not bound, so the next non-empty uid in update creates
     * the ball. destroyFab resets it to null.
     */
    private String uid;
    /**
     * Each of these three is set by onShowStart and cleared by onShowEnd for its own source; while
     * any is true, ending another source does not restore the ball.
     */
    private boolean fvShowing;
    private boolean userCenterShowing;
    private boolean assistHidden;

    /**
     * Limit the countdown prompt and the coupon prompt to once per binding; both are reset on a
     * first binding.
     */
    private boolean couponShown = false;
    private boolean promptShown = false;

    // 通过 openUserCenter 打开用户中心后不再更新提示
    private boolean paused = false;

    /**
     * Both are created by registerReceivers; a non-null activityCallbacks marks the registrations
     * as live.
     */
    private NetworkReceiver networkReceiver;
    private ActivityLifecycleAdapter activityCallbacks;

    /**
     * Only registers; the ball appears once the observable later delivers a UserModel with a
     * non-empty uid.
     */
    public FabController(Observable observable) {
        observable.addObserver(this);
    }

    /**
     * Last step of the prompt chain. For an id CouponRecord has not marked prompted it shows an
     * actionable, closable prompt once per binding and lights the notice; otherwise it only lights
     * the notice when a coupon prompt is due. A failed request changes nothing.
     */
    private void checkCouponPrompt() {
        new FabRequest().request(new ResultCallback<FaceDetectResult>() {
            @Override
            public void onResult(AlResult<FaceDetectResult> result) {
                // 此时 fabWindow 可能为 null
                if (fabWindow == null) return;

                if (result.success()) {
                    final String id = result.data().json().optString("id");
                    if (!promptShown && !new CouponRecord().isPrompted(id)) {
                        fabWindow.showPrompt(new PopWindow.PromptBuilder().
                                        content(ResUtils.getString(R.string.m4399_ope_fab_msg_prompt)).
                                        withAction(true).withClose(true).build(),
                                new PopWindow.Callback() {
                                    @Override public void onClick() {
                                        StatsReporter.report(3);
                                        showComplaintList(id);
                                    }
                                });
                        fabWindow.setBallEnabled(true);
                        // Set after showing, so later runs of the chain in the same binding go to
                        // the else branch.
                        promptShown = true;
                    } else if (new CouponRecord().shouldPromptCoupon()) {
                        fabWindow.setBallEnabled(true);
                    }
                }
            }
        });
    }

    private SdkProvider getProvider() {
        return SdkProvider.getInstance();
    }

    /**
     * Does nothing while the ball is visible or fab is disabled in the session.
     * updateTiming(false, false) closes any timing armed by markTiming and reports its duration.
     */
    private void restoreFab() {
        if (isFabShowing() || !getProvider().getSession().fab.enabled)
            return;

        if (fabWindow != null) {
            fabWindow.show();
            fabWindow.showViews();
            fabWindow.updateTiming(false, false);
        }
    }

    public boolean isFabShowing() {
        return fabWindow != null && fabWindow.isBallShowing();
    }

    /**
     * Works only while the ball is visible. Setting paused makes updateFab ignore prompt changes
     * until the ball itself is clicked.
     */
    public void openUserCenter() {
        if (!isFabShowing()) {
            return;
        }
        paused = true;
        StatsReporter.report(5);
        showUserCenter(getProvider().getSession().fab.uid);
    }

    /**
     * Sets the window's paused flag, which updateTiming reads when the span is resumed or
     * reported.
     */
    public void pauseFab() {
        if (fabWindow != null) {
            fabWindow.markPaused();
        }
    }

    /**
     * The ball ignores touches until the next touch anywhere on the game window, which
     * FabWindow.onTouch turns back into touchable.
     */
    public void refreshFab() {
        if (fabWindow != null) {
            fabWindow.setBallTouchable(false);
        }
    }

    /**
     * The first matching broadcast is skipped; each later one rebuilds the ball through
     * showFabPopup(true), unless the user center is showing or busy.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        private boolean firstEvent;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                    && AndroidBuild.isSupported()) {
                // 如果当前显示中
                if (userCenter != null && (userCenter.isShowing() || userCenter.isBusy())) {
                    return;
                }

                if (!firstEvent) {
                    firstEvent = true;
                } else {
                    showFabPopup(true);
                }
            }
        }
    }

    /**
     * Only UserModel arguments matter. Example: uid null then "a" creates the ball; "a" then "b"
     * only refreshes the dialog; "b" then "" releases the dialog, destroys the ball and clears
     * uid, so a later login binds afresh.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof UserModel) {
            UserModel user = (UserModel) arg;
            if (TextUtils.isEmpty(user.uid)) {
                // 登出
                if (userCenter != null) {
                    userCenter.release();
                    userCenter = null;
                }
                destroyFab();
                fvShowing = false;
                userCenterShowing = false;
                assistHidden = false;
            } else if (uid == null) {
                // 悬浮球未绑定(第一次展示拉起)
                uid = user.uid;
                createFab();
                showFabPopup(false);
                couponShown = false;
                promptShown = false;
                registerReceivers();
            } else if (!TextUtils.equals(user.uid, uid)) {
                // 切换账号
                uid = user.uid;
                if (userCenter != null) {
                    userCenter.refresh(false);
                }
            }

            // Every UserModel update leaves the ball untouchable until the next touch on the game
            // window.
            if (fabWindow != null) {
                fabWindow.setBallTouchable(false);
            }
        }
    }

    private void initFab() {
        createFab();
        showFab();
    }

    /**
     * Any old window is destroyed first so two balls never stay attached; the position is passed
     * as the enum's ordinal.
     */
    private void createFab() {
        if (!getProvider().getSession().fab.enabled) return;
        if (fabWindow != null) fabWindow.destroy();
        PopWindow.Config config =
                PopWindow.of(getProvider().getActivity()).
                        position(OperateCenter.getInstance()
                                .getConfig().getPopWinPosition().ordinal()).
                        logoStyle(OperateCenter.getInstance()
                                .getConfig().getPopLogoStyle());
        fabWindow = new FabWindow(config);
    }

    /**
     * While fvShowing is set the window is not shown here, and onShowEnd(FV) restores it later.
     * Any exception is reported under the popwindow creation event and swallowed.
     */
    private void showFab() {
        try {
            if (!fvShowing) {
                fabWindow.show();
            }
            fabWindow.setListener(this);

            // 展示一次球的提示
            showCloseHint();

            requestFabStatus();
        } catch (Exception e) {
            new LoginErrorReport().event("operate.popwindow.create").cause(e).report();
            e.printStackTrace();
        }
    }

    /**
     * Clearing uid makes the next non-empty user in update count as a first binding.
     */
    private void destroyFab() {
        if (fabWindow == null) return;

        fabWindow.destroy();
        fabWindow.setListener(null);
        fabWindow = null;
        uid = null;
    }

    // fetch countdown
    private void requestCountdown() {
        // Shows the countdown prompt once per binding when the answer carries code 200. Example:
        // 150 seconds gives 2 minutes, 30 seconds is raised to 1 minute, and exactly 0 shows the
        // receive-now text instead. Whatever the answer, the server prompt request follows.
        getProvider().getCoupon().fetchCountdown(new ResultCallback<FaceDetectResult>() {
            @Override public void onResult(AlResult<FaceDetectResult> result) {
                if (result.data() != null && result.data().json() != null
                        && result.data().json().optInt("code", 0) == 200
                        && !couponShown) {
                    couponShown = true;
                    int seconds = getProvider().getCoupon().countdownSeconds();
                    if (fabWindow == null) {
                        return;
                    }
                    int minutes = seconds / 60;
                    if (minutes == 0) {
                        minutes = 1;
                    }
                    String text = seconds == 0 ?
                            ResUtils.getString(R.string.m4399_ope_fab_delay_coupon_receive) :
                            ResUtils.format(R.string.m4399_ope_fab_delay_prompt, new Object[]{minutes});
                    fabWindow.showPrompt(new PopWindow.PromptBuilder().
                                    content(text).withAction(true).build(),
                            new PopWindow.Callback() {
                                @Override public void onClick() {
                                    // Opens a new dialog for the session user rather than the
                                    // userCenter field, so onShowStart and the cancel listener are
                                    // not involved.
                                    new UserCenterDialog(getProvider().getActivity(),
                                            getProvider().getSession().user.uid,
                                            "", false, WindowHelper.isFullScreen()).
                                            show();
                                }
                            });
                }
                showServerPrompt();
            }
        });
    }

    private void requestFabStatus() {
        // A successful status answer lights the notice dot; the countdown request is sent without
        // waiting for it.
        new FabStatusRequest().request(new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // 此时 fabWindow 可能为 null
                if (fabWindow == null) return;
                if (result.success()) {
                    fabWindow.setBallEnabled(true);
                }
            }
        });
        requestCountdown();

    }

    private void showServerPrompt() {
        // PoP Window
        new FabServerPromptRequest().request(new ResultCallback<FaceDetectResult>() {
            @Override
            public void onResult(AlResult<FaceDetectResult> result) {
                checkCouponPrompt();
                if (!result.success()) {
                    return;
                }
                final FaceDetectResult data = result.data();
                // 此时 fabWindow 可能为 null
                final String time = data.json().optString("time");
                boolean expired = new CouponRecord().isExpired(time);
                if (fabWindow == null || expired) return;
                final String url = data.json().optString("url");
                if (!TextUtils.isEmpty(url) && url.contains("#/gift")) {
                    StatsReporter.report(153);
                }
                fabWindow.showPrompt(new PopWindow.PromptBuilder().
                        title(data.json().optString("title")).
                        content(data.json().optString("content")).
                        withAction(!TextUtils.isEmpty(url)).
                        withClose(true).build(), new PopWindow.Callback() {
                    @Override public void onClick() {
                        StatsReporter.report(4);
                        // With enterUc the url is handed to showUserCenter; otherwise it goes to
                        // an ACTION_VIEW intent started from the current activity, if there is
                        // one.
                        if (data.json().optBoolean("enterUc")) {
                            showUserCenter(url);
                            if (url.contains("#/gift")) {
                                StatsReporter.report(152);
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(data.json().optString("url")));
                            Activity activity = getProvider().getActivity();
                            if (activity != null) {
                                activity.startActivity(intent);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * In full screen a new dialog is always built; otherwise a busy dialog is kept and an idle one
     * replaced. The ball is hidden through onShowStart(USER_CENTER) and timing is armed, so a
     * later cancel leads through onShowEnd and restoreFab to a duration report.
     */
    private synchronized void showUserCenter(String uid) {
        final boolean isLandscape = WindowHelper.isFullScreen();
        if (isLandscape) {
            userCenter = null;
        }
        if (userCenter == null || !userCenter.isBusy()) {
            userCenter = new UserCenterDialog(getProvider().getActivity(),
                    uid, "", false, isLandscape);
        }

        if (userCenter.isShowing()) {
            userCenter.dismiss();
        }

        userCenter.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                lastCancelTime = System.currentTimeMillis();
                onShowEnd(ShowSource.USER_CENTER);
            }
        });
        userCenter.setPreloaded(false);
        userCenter.show();
        if (fabWindow != null) {
            fabWindow.setBallEnabled(false);
            onShowStart(ShowSource.USER_CENTER);
            fabWindow.markTiming();
        }

        // Example: after a cancel at T, an opening at T+5000 reports duration "5000". Before any
        // cancel, lastCancelTime is 0 and nothing is reported.
        boolean needRecord = this.lastCancelTime > 800;
        if (needRecord) {
            JSONObject extra = new JSONObject();
            try {
                extra.put("duration", String.valueOf(
                        System.currentTimeMillis() - this.lastCancelTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            StatsReporter.report(97, extra.toString());
        }
    }

    private OperateConfig getConfig() {
        return OperateCenter.getInstance().getConfig();
    }

    @Override
    public void onFabClicked() {
        paused = false;
        new CouponRecord().clearPrompt();
        StatsReporter.report(5);
        String uid = getProvider().getSession().fab.uid;
        showUserCenter(uid);
    }

    /**
     * On unsupported builds only a first binding builds the ball directly and receiver events are
     * ignored. On supported builds it waits 100 ms, shows an invisible preloaded user center, then
     * 100 ms later dismisses it, makes its decor visible again and shows the ball, if the activity
     * is still alive.
     */
    private synchronized void showFabPopup(boolean byReceiver) {
        if (!AndroidBuild.isSupported()) {
            if (!byReceiver) {
                initFab();
            }

            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                userCenter = new UserCenterDialog(getProvider().getActivity(),
                                getProvider().getSession().fab.uid,
                                "", true, WindowHelper.isFullScreen());

                // 隐藏用户中心，弹出悬浮球
                try {
                    // Exceptions here are swallowed so the second delayed step still runs.
                    userCenter.getWindow().getDecorView().setVisibility(View.INVISIBLE);
                    userCenter.show();
                } catch (Throwable ignored) {

                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ActivityUtils.isAlive(getProvider().getActivity()) &&
                                userCenter != null) {
                            try {
                                userCenter.dismiss();
                                userCenter.getWindow().
                                        getDecorView().setVisibility(View.VISIBLE);
                                showFab();
                            } catch (Throwable ignored) {

                            }
                        }
                    }
                }, 100);
            }
        }, 100);
    }

    /**
     * Moves the ball to another activity by replacing the window; skipped while isDragging is
     * true, keeping the current window. Unlike createFab it does not check the session's fab flag
     * or request any prompts.
     */
    public void attachActivity(Activity activity) {
        if (fabWindow != null) {
            if (fabWindow.isDragging()) {
                Log.w(SdkProvider.SDK_NAME, "user drag close ball, this time can't show");
                return;
            }

            fabWindow.destroy();
        }

        fabWindow = new FabWindow(PopWindow.
                of(activity).
                position(getConfig().getPopWinPosition().ordinal()).
                logoStyle(getConfig().getPopLogoStyle()));
        fabWindow.show();
        fabWindow.setListener(this);
    }

    /**
     * Each source hides the ball; only ASSIST_HIDE_DIALOG hides it with delayed restore and
     * reports event 2. RECORD sets no flag, so it never holds back restoring for other sources.
     */
    public void onShowStart(ShowSource source) {
        switch (source) {
            case FV:
                fvShowing = true;
                if (fabWindow != null) {
                    fabWindow.hideBall(false);
                }
                break;
            case USER_CENTER:
                userCenterShowing = true;
                if (fabWindow != null) {
                    fabWindow.hideBall(false);
                }
                break;
            case ASSIST_HIDE_DIALOG:
                assistHidden = true;
                if (fabWindow != null) {
                    fabWindow.hideBall(true);
                }
                StatsReporter.report(2);
                break;
            case RECORD:
                if (fabWindow != null) {
                    fabWindow.hideBall(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Example: user center and FV both open; ending USER_CENTER returns early because fvShowing is
     * set, then ending FV calls restoreFab since no flag is left. ASSIST_HIDE_DIALOG uses
     * restoreBall instead of restoreFab.
     */
    public void onShowEnd(ShowSource source) {
        switch (source) {
            case FV:
                fvShowing = false;
                if (!userCenterShowing && !assistHidden) {
                    restoreFab();
                }
                break;
            case USER_CENTER:
                userCenterShowing = false;
                if (!fvShowing && !assistHidden) {
                    restoreFab();
                    break;
                }
                return;
            case ASSIST_HIDE_DIALOG:
                assistHidden = false;
                if (!fvShowing && !userCenterShowing && fabWindow != null) {
                    fabWindow.restoreBall();
                }
                break;
            case RECORD:
                if (fvShowing
                        || userCenterShowing
                        || assistHidden) {
                    return;
                }
                restoreFab();
                break;
            case ANTI:
                // 仅当最上层的 Activity 是当前游戏 Activity 时才恢复悬浮球
                ActivityManager manager =
                        (ActivityManager) getProvider().getActivity().getSystemService(Activity.ACTIVITY_SERVICE);
                ActivityManager.RunningTaskInfo runningTaskInfo = manager.getRunningTasks(1).get(0);
                String topActivityClass = runningTaskInfo.topActivity.getClassName();
                String aliveActivityClass = getProvider().getActivity().getClass().getName();
                if (!topActivityClass.equals(aliveActivityClass)) {
                    return;
                }
                if (fabWindow != null) {
                    fabWindow.setBallTouchable(true);
                }
                restoreFab();
                break;
            default:
                break;
        }
    }

    /**
     * Fed by the touch proxy that FabWindow installs on the game window.
     */
    public void onTouch(MotionEvent event) {
        if (fabWindow != null) {
            fabWindow.onTouch(event);
        }
    }

    /**
     * On success the prompt record is cleared, the id is marked as prompted and the notice is
     * turned off. On failure a toast is shown and the notice stays as it was. Once the user has
     * logged out meanwhile (the window is gone), the answer is dropped.
     */
    private void showComplaintList(final String id) {
        // A successful answer opens its url in an html dialog titled with the information-center
        // string.
        new FabRequest().request("complaintList", new ResultCallback<FaceDetectResult>() {
            @Override public void onResult(AlResult<FaceDetectResult> result) {
                // 此时 fabWindow 可能为 null
                if (fabWindow == null) return;
                if (result.success()) {
                    new UserCenterHtmlDialog(
                            getProvider().getActivity(),
                            ResUtils.getString(R.string.m4399_ope_uc_information_center),
                            result.data().json().optString("url")).show();
                    new CouponRecord().clearPrompt();
                    new CouponRecord().markPrompted(id);
                    fabWindow.setBallEnabled(false);
                } else {
                    Toaster.show(R.string.m4399_ope_coupon_network_abnormal);
                }
            }
        });
    }

    /**
     * No-op after openUserCenter until the ball is clicked. true hides the current prompt; false
     * reruns the server prompt request, which again ends in checkCouponPrompt.
     */
    public void updateFab(boolean closePrompt) {
        if (fabWindow != null && !paused) {
            if (closePrompt) {
                fabWindow.hidePrompt();
            } else {
                showServerPrompt();
            }
        }
    }

    /**
     * FV, USER_CENTER and ASSIST_HIDE_DIALOG have their own flags in the controller; RECORD and
     * ANTI do not.
     */
    public enum ShowSource {
        ANTI, FV, USER_CENTER, ASSIST_HIDE_DIALOG, RECORD
    }

    /**
     * Both registrations go on the Application, so they outlive the activity and a logout: a later
     * first binding keeps them. They are removed when an activity whose class name equals the
     * provider activity's class is destroyed; the next first binding then registers again.
     */
    private void registerReceivers() {
        // A repeated first binding registers nothing while the earlier registrations are live.
        if (activityCallbacks != null) return;
        // 网络变化监听
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver();
        getProvider().getActivity().getApplication().registerReceiver(networkReceiver,
                intentFilter);

        activityCallbacks = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                // Compares class names, so the destruction of any instance of the game activity's
                // class drops both registrations.
                if (activity.getClass().getName().equals(getProvider().getActivity().getClass().getName())) {
                    activity.getApplication().unregisterReceiver(networkReceiver);
                    activity.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
                    activityCallbacks = null;
                }
            }
        };

        getProvider().getActivity().getApplication().registerActivityLifecycleCallbacks(
                activityCallbacks);
    }

    /**
     * A title and content prompt built without calling withAction or withClose, shown only when
     * CouponRecord says the close hint is due.
     */
    private void showCloseHint() {
          if (new CouponRecord().shouldShowCloseHint()) {
              fabWindow.showPrompt(new PopWindow.PromptBuilder().
                      title(ResUtils.getString(R.string.m4399_ope_fab_close_prompt)).
                      content(ResUtils.getString(R.string.m4399_ope_fab_close_prompt_content)).
                      build());
          }
    }
}
