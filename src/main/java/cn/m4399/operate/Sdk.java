/*
 * Holds process-wide SDK state in static fields: the application context, the options given to
 * init, a user info provider and a lazily built thread pool. Options is a fluent builder whose
 * constructor also records the shared context. init stores the options, then sets up logging,
 * network monitoring, the environment and optional crash reporting using that recorded context.
 * When nothing has been set, the accessors fall back to defaults: getOptions returns a fresh
 * Options and getUserInfoProvider returns a provider of empty strings.
 */
package cn.m4399.operate;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.NetworkMonitor;
import cn.m4399.operate.support.network.UserAgentHeader;
import cn.m4399.operate.support.network.UserAgentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Sdk {
    private static final int MIN_THREADS = 5;
    private static final int MAX_THREADS = 12;
    private static final int RETRY_COUNT = 3;

    /**
     * Assigned only by the Options constructor, and only while it is still null; init itself never
     * assigns it.
     */
    static Context appContext;
    private static UserInfoProvider userInfoProvider;
    /**
     * Null until init runs; isDebug reads this field directly, while getOptions substitutes a
     * default.
     */
    private static Options options;

    // Lazily created thread pool.
    private static ExecutorService executor;

    public static void log(String tag, String msg) {
        Logger.log(tag, msg);
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * The pool is created once, on the first call, with a fixed size from calcThreadCount.
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(calcThreadCount());
        }
        return executor;
    }

    public static HttpClient getHttpClient() {
        return HttpClient.getInstance();
    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(appContext);
    }

    public static boolean isDebug() {
        // The build type is matched without regard to case; this method requires init to have set
        // options.
        return "debug".equalsIgnoreCase(options.sdkBuildType);
    }

    public static Options getOptions() {
        // The fallback is not stored, so each call before init builds a new Options with timeout
        // 0. Passing null leaves any stored appContext unchanged.
        return options == null ? new Options(null) : options;
    }

    private static int calcThreadCount() {
        // Four threads per core, clamped to 5 through 12. For example, 1 core gives 4, raised to
        // 5; 2 cores give 8; 4 cores give 16, capped at 12.
        int count = Runtime.getRuntime().availableProcessors() * 4;
        if (count < MIN_THREADS) {
            return MIN_THREADS;
        }

        return Math.min(count, MAX_THREADS);
    }

    public static UserInfoProvider getUserInfoProvider() {
        // A cached default whose methods all return empty strings, used until setUserInfoProvider
        // supplies another provider.
        if (userInfoProvider == null) {
            userInfoProvider = new UserInfoProvider() {
                @Override
                public String name() {
                    return "";
                }

                @Override
                public String getUid() {
                    return "";
                }

                @Override
                public String getState() {
                    return "";
                }
            };
        }
        return userInfoProvider;
    }

    public static String getVersion() {
        return "1.1.0+37";
    }

    public static void init(Options ops) {
        // A repeat call is ignored only when both options and a context exist; with a null
        // context, a later call replaces the options and runs setup again.
        if (options != null && appContext != null) {
            return; // Ignore any later init requests.
        }
        // Keep the current configurations.
        Sdk.options = ops;
        Logger.info("%s", ops);

        // The network monitor and the environment receive the context recorded by the Options
        // constructor, not anything passed to init.
        Logger.setDebuggable(ops.debuggable);
        NetworkMonitor.init(appContext);
        SdkEnvironment.init(appContext);

        // Crash reporting.
        if (ops.uploadCrash) {
            // Crash reporting is installed only when the options ask for it; configureSdk turns it
            // on.
            CrashReporter.install();
        }
    }

    public static void setUserInfoProvider(UserInfoProvider provider) {
        // Replaces the provider outright; passing null brings back the empty default on the next
        // getUserInfoProvider call.
        Sdk.userInfoProvider = provider;
    }

    public static int getTimeout() {
        // Before init, this reads 0 from the fallback Options.
        return getOptions().timeout;
    }

    public static View inflate2(int layoutResId) {
        // Inflates without a parent, so layout params on the layout's root view are not applied.
        return LayoutInflater.from(appContext).inflate(layoutResId, null);
    }

    /**
     * Every setter returns this so that calls chain; init and the accessors read the public fields
     * directly.
     */
    public static class Options {
        private String mainDir;
        public String appId;
        public String channel;
        public String sdkName;
        public String sdkVersion;
        public String sdkBuildType;
        public String authority = "";
        /**
         * Interceptors are kept in the order they were added.
         */
        public final List<UserAgentHeader> networkInterceptors = new ArrayList<>();
        public boolean uploadCrash = false;
        public boolean ignoreSslError = false;
        public boolean debuggable;
        public int timeout;
        public int styleRes;
        public int enterAnim;
        public int exitAnim;
        public int popEnterAnim;
        public int popExitAnim;
        public boolean compatNotch;

        public Options(Context context) {
            // The context is recorded only while the shared one is null, so the first non-null
            // context stays for the process and later ones are ignored.
            if (null == appContext) {
                appContext = context;
            }
        }

        public Options setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options setAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        public Options setMainDir(String mainDir) {
            this.mainDir = mainDir;
            return this;
        }

        public Options setSdkBuildType(String sdkBuildType) {
            this.sdkBuildType = sdkBuildType;
            return this;
        }

        public Options setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Options setSdkName(String sdkName) {
            this.sdkName = sdkName;
            return this;
        }

        public Options setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        @Override
        public String toString() {
            return "Options{" +
                    "appContext=" + appContext +
                    ", appId='" + appId + '\'' +
                    ", authority='" + authority + '\'' +
                    ", sdkName='" + sdkName + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", sdkBuildType='" + sdkBuildType + '\'' +
                    ", mainDir='" + mainDir + '\'' +
                    ", userAgent='" + getUserAgent() + '\'' +
                    ", uploadCrash=" + uploadCrash +
                    ", ignoreSslError=" + ignoreSslError +
                    ", debuggable=" + debuggable +
                    '}';
        }

        public String getMainDir() {
            // Resolved lazily from the external files dir, or the internal files dir when there is
            // none, plus an sdkName subfolder. Example: files dir "/data/app/files" with sdkName
            // "Op" gives "/data/app/files/Op". If the folder cannot be made, mainDir stays unset
            // and the next call tries again.
            if (TextUtils.isEmpty(mainDir)) {
                File dir = appContext.getExternalFilesDir(null);
                if (null == dir) {
                    dir = appContext.getFilesDir();
                }
                if (FileUtils.makeDirs(dir, new String[]{sdkName})) {
                    mainDir = dir.getAbsolutePath() + File.separator + sdkName;
                }
            }
            return mainDir;
        }

        public Options setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Options setIgnoreSslError(boolean ignoreSslError) {
            this.ignoreSslError = ignoreSslError;
            return this;
        }

        public Options setUploadCrash(boolean uploadCrash) {
            this.uploadCrash = uploadCrash;
            return this;
        }

        public Options setExitAnim(int exitAnim) {
            this.exitAnim = exitAnim;
            return this;
        }

        public Options setTimeout(int timeout) {
            this.timeout = timeout;
            return this;
        }

        public String getUserAgent() {
            // Read from UserAgentProvider on every call rather than from any field, so toString
            // shows the current value.
            return UserAgentProvider.getUserAgent();
        }

        public Options setPopExitAnim(int popExitAnim) {
            this.popExitAnim = popExitAnim;
            return this;
        }

        public Options setEnterAnim(int enterAnim) {
            this.enterAnim = enterAnim;
            return this;
        }

        public Options setPopEnterAnim(int popEnterAnim) {
            this.popEnterAnim = popEnterAnim;
            return this;
        }

        public Options addNetworkInterceptor(UserAgentHeader inter) {
            this.networkInterceptors.add(inter);
            return this;
        }

        public Options setCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public Options setStyleRes(int styleRes) {
            this.styleRes = styleRes;
            return this;
        }
    }

    /**
     * A chainable holder whose fields start as empty strings rather than null.
     */
    public static class UserInfo {
        public String name = "";
        public String id = "";
        public String state = "";

        public UserInfo setId(String id) {
            this.id = id;
            return this;
        }

        public UserInfo setName(String name) {
            this.name = name;
            return this;
        }

        public UserInfo setState(String state) {
            this.state = state;
            return this;
        }

        @Override
        public String toString() {
            return "UserInfo{" +
                    "name='" + name + '\'' +
                    ", id='" + id + '\'' +
                    ", state='" + state + '\'' +
                    '}';
        }
    }

    /**
     * Supplies the current user's name, uid and state; configureSdk installs an implementation
     * backed by SdkProvider.
     */
    public interface UserInfoProvider {
        String name();

        String getUid();

        String getState();
    }
}
