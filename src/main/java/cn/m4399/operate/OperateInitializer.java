/*
 * Runs the SDK's one-time startup. init refuses calls during a run that is already in progress and
 * handles repeat calls. It configures the shared Sdk once, runs checks, loads the native library
 * and fetches the game config. On success the flow goes on through an optional upgrade check, an
 * optional notice dialog and the tablet flavor start, and then loads the user. Most steps are
 * asynchronous, so each one is started from the previous step's callback. The static initState
 * moves from idle to initializing to initialized, and finishInit marks it initialized and reports
 * to the global listener at most once per run.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.onekey.main.OneKeyHeader;
import cn.m4399.operate.flavor.pad.PadFlavor;
import cn.m4399.operate.main.upgrade.UpgradeInfo;
import cn.m4399.operate.main.upgrade.UpgradeManager;
import cn.m4399.operate.provider.GameConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.UserAgentHeader;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class OperateInitializer {
    /**
     * Status values are 0 for idle, 1 for initializing and 2 for initialized; the other two
     * constants are declared further down the class.
     */
    private static final int /* STATUS */ STATE_INITIALIZED = 2;

    /**
     * The qualified forward reference reads 0 because STATE_IDLE is a compile-time constant. The
     * cloud config-failure path is the only place that sets the state back to idle.
     */
    protected static int initState = OperateInitializer.STATE_IDLE;
    /**
     * Once set, configureSdk returns at once, so the Sdk options and the user info provider are
     * applied only once per process, even if init runs again with another game key.
     */
    private static boolean optionsApplied;

    static {
        // Runs when the class loads and logs the SDK name with the release build type.
        Sdk.log(SdkProvider.SDK_NAME, "release");
    }

    public static boolean isInitialized() {
        return STATE_INITIALIZED == initState;
    }

    /**
     * Marks init complete whether it succeeded or failed, then notifies the listener. Later calls
     * return silently while the state is initialized, so a failed init still leaves the state
     * initialized.
     */
    public static void finishInit(boolean success, User user) {
        if (isInitialized()) {
            return;
        }

        initState = STATE_INITIALIZED;
        notifyInitListener(success, user);
    }

    /**
     * Init sdk.
     *
     * @param activity Current Activity.
     * @param config   The init config for sdk.
     */
    public static void init(final Activity activity, final OperateConfig config) {
        // A second call while a run is in progress gets no callback of its own.
        if (initState == STATE_INITIALIZING) {
            Logger.warn(SdkProvider.SDK_NAME + " is initializing, refuse this time!!!");
            return;
        }
        if (initState == STATE_INITIALIZED) {
            final String appId = SdkProvider.getInstance().getConfig().gameKey;
            Logger.info(SdkProvider.SDK_NAME + " %s had initialized, while current is %s", appId, config.getGameKey());
            // Re-init with the same game key skips loading and reports the current user to this
            // call's listener. A different key falls through and runs the full init again.
            if (appId.equals(config.getGameKey())) {
                final UserModel userModel = SdkProvider.getInstance().user();
                notifyInitListener(userModel.isValid(), userModel.toUser());
                return;
            }
        }

        // Set before startInit so that nested calls are refused and finishInit, which ignores
        // calls once initialized, can report this run.
        initState = STATE_INITIALIZING;
        startInit(activity, config);
    }

    /**
     * Builds Sdk.Options from the config and starts the shared Sdk with the application context,
     * which Options records if no context is stored yet. The user info provider reads
     * SdkProvider's current user on every call, so it reflects users loaded later.
     */
    public static void configureSdk(final Activity activity, final OperateConfig config) {
        if (optionsApplied) {
            return;
        }

        Logger.warn(config); // Log the init options.

        // Create options for sdk.
        final Sdk.Options ops = new Sdk.Options(activity.getApplicationContext())
                .setAppId(config.getGameKey())
                .setSdkName(SdkProvider.SDK_NAME)
                .setChannel(ResUtils.getString(R.string.m4399_ope_init_prompt_sdk_name))
                .setSdkVersion(SdkProvider.getVersion())
                .setSdkBuildType("release")
                .setAuthority("operate")
                .addNetworkInterceptor(buildNetworkConfig())
                .addNetworkInterceptor(OneKeyHeader.create())
                .setTimeout(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .setEnterAnim(R.anim.m4399_ope_support_slide_in_right)
                .setExitAnim(R.anim.m4399_ope_support_slide_out_left)
                .setPopEnterAnim(R.anim.m4399_ope_support_slide_in_left)
                .setPopExitAnim(R.anim.m4399_ope_support_slide_out_right)
                .setStyleRes(R.style.m4399_Anim_Slide)
                .setCompatNotch(config.compatNotch())
                .setUploadCrash(true);

        Sdk.init(ops);

        // Provide user info.
        Sdk.setUserInfoProvider(new Sdk.UserInfoProvider() {
            @Override
            public String getState() {
                return SdkProvider.getInstance().user().state;
            }

            @Override
            public String getUid() {
                return SdkProvider.getInstance().user().uid;
            }

            @Override
            public String name() {
                return SdkProvider.getInstance().user().name;
            }
        });
        optionsApplied = true;
    }

    private static void startInit(final Activity activity, final OperateConfig config) {
        // Apply config.
        configureSdk(activity, config);
        if (config.isCheckEnable()) {
            // Develop check
            new SdkChecker().check(activity, config.isDebugEnabled(), config.isForCloud());
        } else {
            Logger.warn("Example OPERATE WARNING: sdk checker disabled, check developer guide carefully...");
        }

        checkHiddenApi();

        // Without the native library, init ends here as a failure; StartupTask and config loading
        // never run.
        if (!loadNativeLib()) {
            finishInit(false, new User());
            return;
        }

        StartupTask.run();

        final SdkProvider provider = SdkProvider.getInstance();
        // Config loading is asynchronous, and every remaining step is chained from this callback.
        provider.loadConfig(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    // In cloud mode the flow ends once the config loads: init is reported with
                    // success false and an empty User, and the upgrade, notice and flavor steps
                    // are skipped.
                    if (config.isForCloud()) {
                        finishInit(false, new User());
                    } else {
                        checkUpgradeThenStart(activity, provider.getConfig());
                    }
                } else {
                    if (config.isForCloud()) {
                        Toaster.show(R.string.m4399_ope_pay_cloud_error_init);

                        // A cloud config failure resets the state to idle and notifies directly,
                        // bypassing finishInit, so a later init call can run the whole sequence
                        // again.
                        initState = OperateInitializer.STATE_IDLE;
                        notifyInitListener(false, new User());
                    } else {
                        Toaster.show(R.string.m4399_ope_init_config_error);
                        ErrorReporter.report(provider.getError());

                        // A non-cloud failure leaves the state initialized, so a later init with
                        // the same game key only re-reports the current user.
                        finishInit(false, new User());
                    }
                }
            }
        });
    }

    public static void notifyInitListener(boolean success, User user) {
        // Every result goes to OperateCenter's single global listener, not to a callback tied to
        // one init call.
        OperateCenter.getInstance().getOnInitGlobalListener().onInitFinished(success, user);
    }

    private static void showNotice(Activity activity, GameConfig config) {
        GameConfig.Notice notice = config.notice;
        // A popup notice delays startFlavor until the dialog is dismissed; otherwise the flavor
        // starts at once.
        if (notice.enabled && notice.popup) {
            NoticeDialog dialog = new NoticeDialog(activity, notice.title, notice.content, notice.action);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    startFlavor(activity);
                }
            });
            dialog.show();
        } else {
            startFlavor(activity);
        }
    }

    private static final int HIDDEN_API_SDK = 27;

    /**
     * Only when SDK_INT is above 27, uses reflection to make a PackageParser$Package constructor
     * accessible and to set ActivityThread's mHiddenApiWarningShown flag to true on the current
     * thread object. Any failure, including a class or member that a device lacks, is swallowed so
     * that init continues.
     */
    private static void checkHiddenApi() {
        try {
            if (AndroidBuild.SDK_INT > HIDDEN_API_SDK) {
                Class.forName("android.content.pm.PackageParser$Package").getDeclaredConstructor(String.class)
                        .setAccessible(true);
                Class<?> cls = Class.forName("android.app.ActivityThread");
                Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
                declaredMethod.setAccessible(true);
                Object activityThread = declaredMethod.invoke(null);
                Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(activityThread, true);
            }
        } catch (Throwable e) {
        }
    }

    private static void startFlavor(final Activity activity) {
        // Tablet.
        PadFlavor.start(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                loadUser(activity);

                final SdkProvider provider = SdkProvider.getInstance();
                new StatReporter().send();

                if (provider.getConfig().cloudGame.enabled) {
                    PayController.getInstance().checkStatus();
                }
            }
        });
    }

    /**
     * Returns false instead of throwing so that startInit can report a failed init; catching
     * Throwable covers UnsatisfiedLinkError.
     */
    private static boolean loadNativeLib() {
        try {
            System.loadLibrary("m4399OperateSDKNative");
        } catch (Throwable e) {
            // LOAD Library error, does't continue
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static final int /* STATUS */ STATE_INITIALIZING = 1,
    /* STATUS */ STATE_IDLE = 0;

    private static void loadUser(final Activity activity) {
        SdkProvider.getInstance()
                .loadUser(activity, new ResultCallback<UserModel>() {
                    @Override
                    public void onResult(AlResult<UserModel> result) {
                        // Only an invalid user ends init here, as a failure, followed by
                        // AccountManager.login; this callback does not call finishInit for a valid
                        // user.
                        if (!result.data().isValid()) {
                            finishInit(false, new User());

                            // Fall back to the account login.
                            AccountManager.login(activity);
                        }
                    }
                });
    }

    private static void checkUpgradeThenStart(final Activity activity, final GameConfig config) {
        // With upgrades disabled, the flow skips straight to the notice step.
        if (!config.upgrade.enabled) {
            showNotice(activity, config);
            return;
        }

        UpgradeManager.check(new ResultCallback<UpgradeInfo>() {
            @Override
            public void onResult(AlResult<UpgradeInfo> result) {
                int code = result.code();
                // Codes 10501 and 610 continue to the notice just like a result that needs no
                // upgrade. Code 200 shows the upgrade dialog when needed and moves on to the
                // notice when the dialog is dismissed.
                if (code == 10501 || code == 610) {
                    showNotice(activity, config);
                } else if (code == 200) {
                    if (result.data().needsUpgrade()) {
                        final DialogInterface.OnDismissListener l = new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                showNotice(activity, config);
                            }
                        };
                        UpgradeManager.showDialog(result.data(), l);
                    } else {
                        showNotice(activity, config);
                    }
                } else {
                    // Any other code only logs, so showNotice, startFlavor and loadUser are not
                    // reached from this path.
                    Logger.info("Quick check upgrade failed: %s", result.message());
                }
            }
        });
    }

    /**
     * Builds the User-Agent from three stored flags; 0 or an unknown value adds nothing. Example:
     * environment 1, branch 2 and fcm 0 give "Exampleandroid ExampleOperateSDK
     * Environment:Test-y". With environment 0 and branch 1, the suffix attaches to the base text,
     * giving "...ExampleOperateSDK-x".
     */
    private static UserAgentHeader buildNetworkConfig() {

        int flag = Prefs.getInt("server_environment_key", 0);

        int serverBranchFlag = Prefs.getInt("server_branch_key", 0);

        int fcmFlag = Prefs.getInt("fcm_environment_key", 0);

        String userAgent = "Exampleandroid ExampleOperateSDK";

        if (flag == 1) {
            userAgent += " Environment:Test";
        } else if (flag == 2) {
            userAgent += " Environment:Lct";
        } else if (flag == 3) {
            userAgent += " Environment:Gray";
        }

        if (serverBranchFlag == 1) {
            userAgent += "-x";
        } else if (serverBranchFlag == 2) {
            userAgent += "-y";
        }

        if (fcmFlag == 1) {
            userAgent += " Environment:fcm_test";
        } else if (fcmFlag == 2) {
            userAgent += " Environment:fcm_beiyong";
        } else if (fcmFlag == 3) {
            userAgent += " Environment:fcm_lct";
        }

        return new UserAgentHeader(userAgent);
    }
}
