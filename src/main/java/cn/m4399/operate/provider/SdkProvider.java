/*
 * Acts as a process-wide singleton that holds the loaded GameConfig, the last load error, the
 * Session (its user and FabSwitch), a weak reference to the game's activity and the device id. The
 * expected order is loadConfig, then loadUser: fetch sends config.gameKey, which stays empty until
 * a config load succeeds. Every user change goes through setUser, which persists the state, swaps
 * the FabSwitch when the uid changes and notifies the Observable's observers.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.os.Build;

import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.BuildConfig;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateInitializer;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.R;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient2;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's one provider: the game's loaded config, the signed-in user and the device. Observers
 * are notified with the UserModel on every change of the user.
 */
public class SdkProvider extends Observable {
    public static final String SDK_NAME = "OperateSDK";

    private static final String CONFIG_URL = "https://api.example/openapiv2/config.html";
    private static final String USER_URL = "https://api.example/openapiv2/user-info.html";
    private static final String TOKEN_LOGIN_URL = "https://api.example/openapiv2/oauth-getinfobyrefresh.html";
    private static final String KEY_STATE = "key_user_state";
    private static final String KEY_DEVICE_ID = "key_device_id";

    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final SdkProvider INSTANCE = new SdkProvider();

    private final Session session = new Session();
    /**
     * Built with this provider, so the controller exists from the start and is never replaced.
     */
    private final FabController fabController = new FabController(this);
    private final Coupon coupon = new Coupon();
    /**
     * Replaced only by a successful load; a failed load keeps the previous config.
     */
    private GameConfig config = new GameConfig();
    private AlResult<?> error;
    /**
     * A weak reference lets the game's activity be collected. Until loadConfig, loadUser or attach
     * runs, getActivity returns null.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private String deviceInfo;

    public static SdkProvider getInstance() {
        return INSTANCE;
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public GameConfig getConfig() {
        return config;
    }

    /**
     * The failure of the last config load, or null.
     */
    public AlResult<?> getError() {
        return error;
    }

    public Session getSession() {
        return session;
    }

    public UserModel user() {
        return session.user;
    }

    /**
     * The one floating ball controller; it observes this provider's user.
     */
    public FabController getFabController() {
        return fabController;
    }

    public Coupon getCoupon() {
        return coupon;
    }

    /**
     * The session's ball settings.
     */
    public FabSwitch getFabSwitch() {
        return session.fab;
    }

    /**
     * Sets the user, keeps its state for the next start (an empty model clears it) and notifies
     * the observers with it.
     */
    public void setUser(UserModel user) {
        session.user = user;
        // An empty model writes an empty state, and loadUser then treats the next start as having
        // no user.
        Prefs.put(KEY_STATE, user.state);
        // A new FabSwitch is made only when the uid differs. Setting the same user again, as
        // refresh does, keeps a turned-off ball and its tap count.
        if (!user.uid.equals(session.fab.uid)) {
            session.fab = new FabSwitch(user.uid);
        }
        // Observable.notifyObservers does nothing unless setChanged was called first; notifying
        // clears the flag again.
        setChanged();
        notifyObservers(user);
    }

    /**
     * The game's current activity, the one it last handed to the SDK.
     */
    public Activity getActivity() {
        return activity.get();
    }

    /**
     * Made once per install and kept in Prefs.
     */
    public String getDeviceId() {
        String id = Prefs.get(KEY_DEVICE_ID, "");
        // The first call makes a random UUID and stores it, and later calls return the stored one.
        // If Prefs loses the key, a new id is made.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            Prefs.put(KEY_DEVICE_ID, id);
        }
        return id;
    }

    /**
     * The device id for one account of the one-key sign-in: the same for the same device and
     * account.
     */
    public String getDeviceId(String account) {
        // nameUUIDFromBytes is deterministic: the same device id plus account string always gives
        // the same id, and a different account gives a different one.
        return UUID.nameUUIDFromBytes((getDeviceId() + account).getBytes()).toString();
    }

    public void loadConfig(Activity activity, final ResultCallback<Void> callback) {
        // The activity is recorded before the request, so getActivity already returns it while the
        // request is in flight.
        this.activity = new WeakReference<>(activity);
        HttpClient2.getInstance().url(CONFIG_URL)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .param("device", getDeviceId())
                .param("sdk_version", getVersion())
                .execute(GameConfig.class, new ResultCallback<GameConfig>() {
                    @Override
                    public void onResult(AlResult<GameConfig> result) {
                        if (result.success()) {
                            config = result.data();
                            // A success clears an error left by an earlier failed load.
                            error = null;
                        } else {
                            error = result;
                        }
                        // The caller is told the outcome without the config, which it reads
                        // through getConfig.
                        callback.onResult(new AlResult<Void>(result));
                    }
                });
    }

    /**
     * Loads the stored user. When the server still accepts its state, the user is set and init
     * finishes with it. The callback always gets a UserModel, an empty one when there is no valid
     * user.
     */
    public void loadUser(Activity activity, final ResultCallback<UserModel> callback) {
        this.activity = new WeakReference<>(activity);
        String state = Prefs.get(KEY_STATE, "");
        // With no stored state, no request is made and the callback gets BAD with an empty model
        // at once.
        if (state.isEmpty()) {
            callback.onResult(new AlResult<>(AlResult.BAD, new UserModel()));
            return;
        }
        fetch(state, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                // A successful answer is not enough: the model must also have a uid and a state
                // before it becomes the user.
                if (result.success() && result.data().isValid()) {
                    setUser(result.data());
                    // Init is finished with the user only on this path; a failed or invalid answer
                    // leaves finishing init to the caller.
                    OperateInitializer.finishInit(true, result.data().toUser());
                    callback.onResult(result);
                } else {
                    // The failure's outcome is kept, but the data is replaced by an empty model so
                    // the caller never gets null.
                    callback.onResult(new AlResult<>(result, new UserModel()));
                }
            }
        });
    }

    /**
     * Signs in the user of a state handed over by another app: the server's user of the state
     * becomes the user when its uid is the given one. Otherwise the callback gets a failure and the
     * user stays.
     */
    public void login(String state, final String uid, final ResultCallback<UserModel> callback) {
        fetch(state, new ResultCallback<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                // A successful answer for a different uid is refused, so the state cannot sign in
                // someone other than the uid that was given.
                if (result.success() && result.data().uid.equals(uid)) {
                    setUser(result.data());
                    callback.onResult(result);
                } else {
                    // A mismatched but successful answer becomes BAD; a failed request is passed
                    // on as it is.
                    callback.onResult(new AlResult<UserModel>(result.success() ? AlResult.BAD : result));
                }
            }
        });
    }

    /**
     * Makes the activity the game's current one.
     */
    public void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * The device as JSON (DEVICE_MODEL, DEVICE_ID, SDK_VERSION), or what setDeviceInfo set.
     */
    public String deviceInfo() {
        // A value set through setDeviceInfo always wins over the device's own data.
        if (deviceInfo != null) {
            return deviceInfo;
        }
        try {
            return new JSONObject()
                    .put("DEVICE_MODEL", Build.MODEL)
                    .put("DEVICE_ID", getDeviceId())
                    .put("SDK_VERSION", getVersion())
                    .toString();
        } catch (JSONException e) {
            // Only constant keys and string values are put here, so this is not expected. It is
            // rethrown unchecked rather than being ignored.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces the device info, as when another app's device pays through this one.
     */
    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Fetches the current user again by its state.
     */
    public void fetchUser(ResultCallback<UserModel> callback) {
        // This uses the session's current state, which is empty when nobody is signed in.
        fetch(user().state, callback);
    }

    /**
     * Signs in with a one-key refresh token.
     */
    public void loginByToken(String token, String account, ResultCallback<OauthModel> callback) {
        HttpClient2.getInstance().url(TOKEN_LOGIN_URL)
                .param("refresh_token", token)
                .param("device", getDeviceId(account))
                .execute(OauthModel.class, callback);
    }

    /**
     * The request shared by loadUser, login and fetchUser. Its result goes to the callback as it
     * is, and nothing here changes the user.
     */
    private void fetch(String state, ResultCallback<UserModel> callback) {
        HttpClient2.getInstance().url(USER_URL)
                .param("state", state)
                .param("device", getDeviceId())
                .param("game_key", config.gameKey)
                .execute(UserModel.class, callback);
    }

    /**
     * The running session's data: the signed-in user, and the ball settings of its uid (new ones
     * for each new uid).
     */
    public static class Session {
        /**
         * Starts with an empty, invalid user and ball settings for the empty uid, so neither field
         * is ever null.
         */
        public UserModel user = new UserModel();
        public FabSwitch fab = new FabSwitch("");

        /**
         * Takes a reloaded user into the session. With notify the observers hear it at once, else
         * at the next refresh(); with persist its state is kept for the next start. The callback
         * gets the AccountInfo, or a failure for a user that is not signed in.
         */
        public void update(UserModel user, boolean notify, boolean persist, ResultCallback<AccountInfo> callback) {
            // An invalid user is refused before anything in the session changes.
            if (!user.isValid()) {
                callback.onResult(new AlResult<AccountInfo>(AlResult.CODE_BAD, false, R.string.m4399_ope_uc_user_invalid));
                return;
            }
            // AccountInfo is built from the old and the new user before the old one is replaced.
            AccountInfo info = new AccountInfo(this.user, user);
            this.user = user;
            if (persist) {
                // Without persist, the next start loads the previously stored state.
                Prefs.put(KEY_STATE, user.state);
            }
            if (notify) {
                // refresh goes through setUser, which also writes the state to Prefs and may
                // replace the FabSwitch. With notify, the state is stored even when persist is
                // false.
                refresh();
            }
            callback.onResult(new AlResult<>(AlResult.OK, info));
        }

        /**
         * Tells the observers the session's user again.
         */
        public void refresh() {
            // Sets this session's own user again on the singleton, which is how observers hear of
            // it.
            INSTANCE.setUser(user);
        }
    }
}
