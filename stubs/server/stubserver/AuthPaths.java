// Part of the server stand-in (see StubServer): flexible authentication, face verification, quit.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The flexible-auth config, the face-verification status and the quit dialog's config. Each answer
 * goes to a signed-in state only (CorePaths.ACCOUNTS); other states get 403. The state is shared by
 * every StubServer in the process; reset() restores the defaults.
 * - flex: status 1 (passed) when the account has "validate_state" 1 or "phone_bound" 2, status 2
 * (auditing) when its "validate_state" is any other value but 0 and 2, else status 0; with FLEX as
 * the config unless passed.
 * - faceDetect: the key's FACE_DETECT entry with the key's icon; the type (login, play, pay,
 * setting) fills the content's %s.
 * - exit: QUIT; "isEmpty" is 1 when its list is empty.
 * FLEX, FACE_DETECT and QUIT are what only a real server holds; a test or run may change them.
 */
public final class AuthPaths {
    public static final String PHONE_PAGE = "https://m.api.example/openapiv2/flex-phone.html";
    public static final JSONObject FLEX = new JSONObject();
    public static final JSONObject FACE_DETECT = new JSONObject();
    public static final JSONObject QUIT = new JSONObject();

    static {
        reset();
    }

    private AuthPaths() {
    }

    public static void reset() {
        try {
            clear(FLEX);
            FLEX.put("title", "实名认证")
                    .put("content", "根据国家规定，请先<a href=\"https://m.api.example/help\">绑定手机</a>后进入游戏")
                    .put("tips", "")
                    .put("btn_x", new JSONObject().put("name", "close").put("func", "close"))
                    .put("buttons", new JSONArray().put(new JSONObject().put("name", "绑定手机").put("func", "bind")
                            .put("url", new JSONArray().put(new JSONObject().put("type", "phone").put("value", PHONE_PAGE)))));

            clear(FACE_DETECT);
            FACE_DETECT.put("maintain", fv("人脸识别服务维护中", "维护期间无法%s，请稍后再来",
                    button("退出游戏", "exit_game")));
            FACE_DETECT.put("success", fv("人脸识别已通过", "现在可以%s了", button("我知道了", "fv_exit_popup")));
            FACE_DETECT.put("fail", fv("人脸识别未通过", "请本人完成识别后再%s",
                    button("重新识别", "fv_retry"), button("退出游戏", "exit_game"))
                    .put("link", new JSONObject().put("name", "<u>有疑问？</u>").put("url", "https://m.api.example/help")));
            FACE_DETECT.put("limit", fv("请先完成人脸识别", "根据规定，%s前需完成人脸识别",
                    button("开始识别", "fv_start"))
                    .put("btn_change_account", button("切换账号", "change_account"))
                    .put("close_button", button("", "close")));

            clear(QUIT);
            JSONArray items = new JSONArray();
            String[] titles = {"论坛", "礼包", "优惠券", "攻略", "活动"};
            for (int i = 0; i < titles.length; i++) {
                items.put(new JSONObject().put("type", i + 1).put("title", titles[i]).put("desc", titles[i] + "等你来看")
                        .put("url", "https://m.api.example/quit/" + (i + 1)));
            }
            QUIT.put("title", "确定要退出游戏吗？").put("empty_title", "确定要退出游戏吗？").put("list", items)
                    .put("left_button", new JSONObject().put("name", "退出游戏").put("func", ""))
                    .put("right_button", new JSONObject().put("name", "继续游戏").put("func", ""));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void register(StubServer server) {
        server.route("/openapiv2/flex-index.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                JSONObject user = CorePaths.ACCOUNTS.get(String.valueOf(params.get("state")));
                if (user == null) {
                    return StubServer.fail(403, "state not accepted");
                }
                int validate = user.optInt("validate_state");
                if (validate == 1 || user.optInt("phone_bound") == 2) {
                    return StubServer.ok(new JSONObject().put("status", 1));
                }
                int status = validate == 0 || validate == 2 ? 0 : 2;
                return StubServer.ok(new JSONObject().put("status", status).put("config", new JSONObject(FLEX.toString())));
            }
        });
        server.route("/openapiv2/faceDetect-index.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                if (!CorePaths.ACCOUNTS.containsKey(String.valueOf(params.get("state")))) {
                    return StubServer.fail(403, "state not accepted");
                }
                String key = String.valueOf(params.get("key"));
                JSONObject info = FACE_DETECT.optJSONObject(key);
                if (info == null) {
                    return StubServer.fail(400, "unknown key");
                }
                info = new JSONObject(info.toString());
                info.put("icon", "limit".equals(key) ? "face_detect" : "face_detect_" + key);
                info.put("content", String.format(info.optString("content"), params.get("type")));
                return StubServer.ok(info);
            }
        });
        server.route("/openapiv2/exit-index.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                if (!CorePaths.ACCOUNTS.containsKey(String.valueOf(params.get("state")))) {
                    return StubServer.fail(403, "state not accepted");
                }
                JSONObject quit = new JSONObject(QUIT.toString());
                JSONArray list = quit.optJSONArray("list");
                return StubServer.ok(quit.put("isEmpty", list == null || list.length() == 0 ? 1 : 0));
            }
        });
    }

    private static JSONObject fv(String title, String content, JSONObject... buttons) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject button : buttons) {
            array.put(button);
        }
        return new JSONObject().put("title", title).put("content", content).put("buttons", array);
    }

    private static JSONObject button(String name, String action) throws JSONException {
        return new JSONObject().put("name", name).put("action", action);
    }

    private static void clear(JSONObject json) {
        JSONArray names = json.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            json.remove(names.optString(i));
        }
    }
}
