// Part of the server stand-in (see StubServer): the paths of the SDK's start.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The game's config, the user fetch by state, the init stats, error reports and the pending-order
 * status. The state is shared by every StubServer in the process; reset() empties it.
 * - Accounts by state: a login path issues a state with signIn(uid, name); the user fetch accepts
 * exactly the states issued and not yet dropped.
 * - CONFIG: the parts of the game's config only a real server holds (notice, upgrade, cloud_game,
 * pad_check, app_config); a test or run may change them. The answer adds the requested game key.
 * - PENDING_ORDERS: pending orders by "<device>/<game key>"; STATS and REPORTS: what the SDK sent.
 */
public final class CorePaths {
    public static final JSONObject CONFIG = new JSONObject();
    public static final Map<String, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();
    public static final Map<String, JSONArray> PENDING_ORDERS = new ConcurrentHashMap<>();
    public static final List<Map<String, String>> STATS = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();

    static {
        reset();
    }

    private CorePaths() {
    }

    public static void reset() {
        ACCOUNTS.clear();
        PENDING_ORDERS.clear();
        STATS.clear();
        REPORTS.clear();
        try {
            for (String part : new String[]{"notice", "upgrade", "cloud_game", "pad_check"}) {
                CONFIG.put(part, new JSONObject().put("enabled", false));
            }
            CONFIG.put("app_config", new JSONObject().put("app_id", "stub-app"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Issues a new state for the account and returns it.
     */
    public static String signIn(String uid, String name) {
        String state = UUID.randomUUID().toString().replace("-", "");
        try {
            ACCOUNTS.put(state, new JSONObject().put("uid", uid).put("name", name)
                    .put("state", state).put("server", "1"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return state;
    }

    public static void register(StubServer server) {
        server.route("/openapiv2/config.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                String gameKey = params.get("game_key");
                if (gameKey == null || gameKey.isEmpty()) {
                    return StubServer.fail(10404, "unknown game");
                }
                return StubServer.ok(new JSONObject(CONFIG.toString()).put("game_key", gameKey));
            }
        });
        server.route("/openapiv2/user-info.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                JSONObject user = ACCOUNTS.get(String.valueOf(params.get("state")));
                return user == null ? StubServer.fail(403, "state not accepted") : StubServer.ok(user);
            }
        });
        server.route("/openapiv2/pay-status.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                JSONArray orders = PENDING_ORDERS.get(params.get("device") + "/" + params.get("game_key"));
                return StubServer.ok(new JSONObject().put("orders", orders == null ? new JSONArray() : orders));
            }
        });
        server.route("/openapiv2/stat-init.html", recorder(STATS));
        server.route("/openapiv2/error-report.html", recorder(REPORTS));
    }


    private static StubServer.Route recorder(final List<Map<String, String>> into) {
        return new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                into.add(params);
                return StubServer.ok(new JSONObject());
            }
        };
    }
}
