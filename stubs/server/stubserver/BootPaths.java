// Part of the server stand-in (see StubServer): the upgrade check, the SDK's entry labels and the tablet purchase report.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The paths of the start's upgrade check, the label index's entry labels and the purchase report
 * that the tablet check sends while the game runs. The state is shared by every StubServer in the
 * process; reset() brings it back.
 * - UPGRADES: the latest published version by game key (what only a real server holds; a test or
 * run sets it). The check answers 10501 when the game has none, 610 when the requesting version
 * is not published (newer than the latest, or no version code), else 200 with the latest version;
 * the SDK compares it with its own (the same version needs no upgrade).
 * - LABELS: the entry labels the label index answers for the key "sdk_enter_default".
 * - PLAYED: seconds reported by "uid|package"; REPORTS: every purchase report received.
 */
public final class BootPaths {
    public static final String REPORT_PATH = "/openapiv2/pad-report.html";
    public static final String ENTER_KEY = "sdk_enter_default";
    public static final Map<String, JSONObject> UPGRADES = new ConcurrentHashMap<>();
    public static final JSONObject LABELS = new JSONObject();
    public static final Map<String, Integer> PLAYED = new ConcurrentHashMap<>();
    public static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();

    static {
        reset();
    }

    private BootPaths() {
    }

    public static void reset() {
        UPGRADES.clear();
        PLAYED.clear();
        REPORTS.clear();
        try {
            LABELS.put("labels", new JSONArray().put("home").put("gift").put("service"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Publishes a version of the game for the upgrade check.
     */
    public static void publish(String gameKey, int versionCode, String versionName, String url, String description) {
        try {
            UPGRADES.put(gameKey, new JSONObject().put("version_code", versionCode)
                    .put("version_name", versionName).put("url", url).put("description", description));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void register(StubServer server) {
        server.route("/openapiv2/upgrade-check.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                String gameKey = params.get("game_key");
                JSONObject published = gameKey == null ? null : UPGRADES.get(gameKey);
                if (published == null) {
                    return StubServer.fail(10501, "no upgrade for this game");
                }
                int current;
                try {
                    current = Integer.parseInt(String.valueOf(params.get("version_code")));
                } catch (NumberFormatException e) {
                    current = Integer.MAX_VALUE;
                }
                if (current > published.getInt("version_code")) {
                    return StubServer.fail(610, "version not published");
                }
                return StubServer.ok(new JSONObject(published.toString()).put("game_key", gameKey));
            }
        });

        server.label(ENTER_KEY, new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                return StubServer.ok(new JSONObject()
                        .put("key", params.get("key"))
                        .put("device", params.get("device"))
                        .put("fallback_args", new JSONObject(LABELS.toString())));
            }
        });

        server.route(REPORT_PATH, new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                REPORTS.add(params);
                String uid = params.get("uid");
                String pkg = params.get("packag");
                int duration;
                try {
                    duration = Integer.parseInt(String.valueOf(params.get("duration")));
                } catch (NumberFormatException e) {
                    return StubServer.fail(10001, "bad duration");
                }
                if (uid == null || uid.isEmpty() || pkg == null || pkg.isEmpty()) {
                    return StubServer.fail(10001, "no uid or package");
                }
                String key = uid + "|" + pkg;
                Integer before = PLAYED.get(key);
                int total = (before == null ? 0 : before) + duration;
                PLAYED.put(key, total);
                return StubServer.ok(new JSONObject().put("uid", uid).put("package", pkg).put("played", total));
            }
        });
    }
}
