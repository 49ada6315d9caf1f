// Part of the server stand-in (see StubServer): the floating ball's and the user center's paths.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ball's status, prompt, messages and coupon countdown, the usage stats, and the user center's
 * pages. What only a real server holds is plain data a test or run may set; reset() empties it.
 * - NEWS: uid to whether the user has news (the notice dot). PROMPT: the server prompt for every
 * user (title, content, url, enterUc, time), none when empty. MESSAGES: uid to the newest message
 * id. COUNTDOWNS: uid to the seconds until the next coupon; COUPON_STATUS: coupon id to status.
 * - STATS: the usage events the SDK sent.
 */
public final class FabPaths {
    public static final String USER_CENTER = "/openapiv2/user-center.html";
    public static final String PAGE = "/openapiv2/uc-page.html";

    public static final Map<String, Boolean> NEWS = new ConcurrentHashMap<>();
    public static final JSONObject PROMPT = new JSONObject();
    public static final Map<String, String> MESSAGES = new ConcurrentHashMap<>();
    public static final Map<String, Integer> COUNTDOWNS = new ConcurrentHashMap<>();
    public static final JSONObject COUPON_STATUS = new JSONObject();
    public static final List<Map<String, String>> STATS = new CopyOnWriteArrayList<>();

    /**
     * The pages the user center opens through window.opeNativeApi, by bridge method.
     */
    private static final String[][] PAGES = {
            {"openBindPhone", "绑定手机"}, {"openChangePassword", "修改密码"},
            {"openCancelAccount", "注销账号"}, {"openCouponList", "优惠券"},
            {"openBindIdCard", "实名认证"}, {"openNewBindIdCard", "实名认证（新）"}};

    private FabPaths() {
    }

    public static void reset() {
        NEWS.clear();
        MESSAGES.clear();
        COUNTDOWNS.clear();
        STATS.clear();
        for (JSONObject json : new JSONObject[]{PROMPT, COUPON_STATUS}) {
            List<String> names = new ArrayList<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                names.add(keys.next());
            }
            for (String name : names) {
                json.remove(name);
            }
        }
    }

    public static void register(final StubServer server) {
        server.route("/openapiv2/fab-status.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                return StubServer.ok(new JSONObject().put("notice", NEWS.getOrDefault(params.get("uid"), false)));
            }
        });
        server.route("/openapiv2/fab-prompt.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                return PROMPT.length() == 0 ? StubServer.fail(201, "no prompt") : StubServer.ok(new JSONObject(PROMPT.toString()));
            }
        });
        server.route("/openapiv2/fab.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                String uid = params.get("uid");
                if ("complaintList".equals(params.get("action"))) {
                    return StubServer.ok(new JSONObject().put("url", server.url() + PAGE + "?name=complaintList&uid=" + uid));
                }
                String id = MESSAGES.get(String.valueOf(uid));
                return id == null ? StubServer.fail(201, "no message") : StubServer.ok(new JSONObject().put("id", id));
            }
        });
        server.route("/openapiv2/coupon-countdown.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                Integer seconds = COUNTDOWNS.get(String.valueOf(params.get("uid")));
                if (seconds == null) {
                    return StubServer.fail(201, "no coupon");
                }
                return new JSONObject().put("code", 200).put("message", "ok").put("seconds", seconds)
                        .put("status", new JSONObject(COUPON_STATUS.toString()));
            }
        });
        server.route("/openapiv2/stats.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                STATS.add(params);
                return StubServer.ok(new JSONObject());
            }
        });

        server.httpServer().createContext(USER_CENTER, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StringBuilder html = new StringBuilder("<html><body>");
                for (String[] page : PAGES) {
                    String url = server.url() + PAGE + "?name=" + page[0];
                    html.append("<p><a href=\"javascript:window.opeNativeApi.").append(page[0]).append("('").append(url);
                    if (!"openCouponList".equals(page[0])) { // the coupon list takes the url alone
                        html.append("','").append(page[1]);
                    }
                    html.append("')\">").append(page[1]).append("</a></p>");
                }
                html.append("<p><a href=\"javascript:window.opeNativeApi.closeDialog()\">关闭</a></p></body></html>");
                StubServer.send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.httpServer().createContext(PAGE, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = String.valueOf(StubServer.query(exchange.getRequestURI().getRawQuery()).get("name"));
                StubServer.send(exchange, 200, "text/html; charset=utf-8",
                        ("<html><body>" + name + "</body></html>").getBytes(StandardCharsets.UTF_8));
            }
        });
    }
}
