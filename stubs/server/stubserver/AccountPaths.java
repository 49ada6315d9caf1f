// Part of the server stand-in (see StubServer): the sign-in paths, with the carrier one-key token service's path.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * The third-login switch, the one-key data and tokens, the token login with its captcha, the oauth
 * answers (login page, user by state) and the web login page. States are issued through
 * CorePaths.signIn, so the user fetches accept exactly what a login issued. reset() empties the
 * state.
 * - THIRD_LOGIN: the switch's func_switch (1 on, 0 off); ONE_KEY: the brand and partners.
 * - PHONES: the accounts bound to each phone number; a device's number is computed from its id
 * and gets one account the first time. TOKENS: one-key refresh tokens to accounts.
 * - PASSWORDS: web accounts by name; the first sign-in of a name registers it.
 * - CAPTCHA_REQUIRED: whether a token login asks for a captcha; CAPTCHAS: pending answers by id.
 * - LOGIN_ERRORS: the login error reports the SDK sent.
 */
public final class AccountPaths {
    public static final String SWITCH_KEY = "sdk_third_login_swith";
    public static final String LOGIN_PAGE = "/openapiv2/oauth-login.html";
    public static final String LOGIN_PAGE_BACKUP = "/openapiv2/oauth-login-backup.html";

    public static volatile int THIRD_LOGIN = 1;
    public static volatile boolean CAPTCHA_REQUIRED = false;
    public static final JSONObject ONE_KEY = new JSONObject();
    public static final Map<String, JSONArray> PHONES = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> TOKENS = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> PASSWORDS = new ConcurrentHashMap<>();
    public static final Map<String, String> CAPTCHAS = new ConcurrentHashMap<>();
    public static final List<Map<String, String>> LOGIN_ERRORS = new CopyOnWriteArrayList<>();

    private static final Random RANDOM = new Random();

    static {
        reset();
    }

    private AccountPaths() {
    }

    public static void reset() {
        THIRD_LOGIN = 1;
        CAPTCHA_REQUIRED = false;
        PHONES.clear();
        TOKENS.clear();
        PASSWORDS.clear();
        CAPTCHAS.clear();
        LOGIN_ERRORS.clear();
        try {
            ONE_KEY.put("brand", "中国移动认证");
            ONE_KEY.put("partners", new JSONArray().put(new JSONObject()
                    .put("name", "中国移动认证服务条款")
                    .put("url", "https://api.example/openapiv2/onekey-contract.html")));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The phone number the carrier stand-in reads for a device: 138 and eight digits of its id's
     * hash.
     */
    public static String phoneOf(String device) {
        return "138" + String.format("%08d", Math.abs((long) String.valueOf(device).hashCode()) % 100000000L);
    }

    public static void register(final StubServer server) {
        server.label(SWITCH_KEY, new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                return new JSONObject().put("code", 200)
                        .put("message", THIRD_LOGIN == 1 ? "ok" : "third login is off")
                        .put("result", new JSONObject().put("key", SWITCH_KEY).put("func_switch", THIRD_LOGIN));
            }
        });
        server.route("/openapiv2/onekey-config.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                return StubServer.ok(new JSONObject(ONE_KEY.toString()));
            }
        });
        server.route("/openapiv2/onekey-token.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                String phone = phoneOf(params.get("device"));
                JSONArray bound = PHONES.get(phone);
                if (bound == null) {
                    String uid = String.valueOf(100000 + RANDOM.nextInt(900000));
                    bound = new JSONArray().put(new JSONObject().put("uid", uid).put("name", "u" + phone));
                    PHONES.put(phone, bound);
                }
                JSONArray accounts = new JSONArray();
                for (int i = 0; i < bound.length(); i++) {
                    JSONObject account = bound.getJSONObject(i);
                    String token = UUID.randomUUID().toString();
                    TOKENS.put(token, account);
                    accounts.put(new JSONObject().put("account", account.getString("name"))
                            .put("name", account.getString("name"))
                            .put("avatar", server.url() + "/openapiv2/avatar.html?uid=" + account.getString("uid"))
                            .put("token", token));
                }
                return StubServer.ok(new JSONObject()
                        .put("hint", phone.substring(0, 3) + "****" + phone.substring(7))
                        .put("accounts", accounts));
            }
        });
        server.route("/openapiv2/oauth-getinfobyrefresh.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                JSONObject account = TOKENS.get(String.valueOf(params.get("refresh_token")));
                if (account == null) {
                    return StubServer.fail(401, "refresh token not accepted");
                }
                if (CAPTCHA_REQUIRED && !captchaPassed(params.get("captcha"))) {
                    String id = UUID.randomUUID().toString();
                    CAPTCHAS.put(id, String.valueOf(1000 + RANDOM.nextInt(9000)));
                    return StubServer.ok(new JSONObject().put("verify", new JSONObject()
                            .put("captcha_id", id)
                            .put("captcha_url", server.url() + "/openapiv2/captcha.html?id=" + id)));
                }
                return StubServer.ok(user(account.getString("uid"), account.getString("name")));
            }
        });
        server.route("/openapiv2/oauth.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                if ("1".equals(params.get("top_bar"))) {
                    String query = "?usernames=" + enc(params.get("usernames"));
                    return StubServer.ok(new JSONObject()
                            .put("login_url", server.url() + LOGIN_PAGE + query)
                            .put("backup_url", server.url() + LOGIN_PAGE_BACKUP + query));
                }
                JSONObject user = CorePaths.ACCOUNTS.get(String.valueOf(params.get("state")));
                return user == null ? StubServer.fail(606, "登录已失效，请重新登录") : StubServer.ok(new JSONObject(user.toString()));
            }
        });
        server.route("/openapiv2/login-error.html", new StubServer.Route() {
            @Override
            public JSONObject answer(Map<String, String> params) throws JSONException {
                LOGIN_ERRORS.add(params);
                return StubServer.ok(new JSONObject());
            }
        });

        HttpServer http = server.httpServer();
        HttpHandler loginPage = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                StubServer.send(exchange, 200, "text/html; charset=utf-8",
                        loginPage(StubServer.query(exchange.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
            }
        };
        http.createContext(LOGIN_PAGE, loginPage);
        http.createContext(LOGIN_PAGE_BACKUP, loginPage);
        http.createContext("/openapiv2/avatar.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String uid = String.valueOf(StubServer.query(exchange.getRequestURI().getRawQuery()).get("uid"));
                StubServer.send(exchange, 200, "image/png", captchaImage(uid));
            }
        });
        http.createContext("/openapiv2/captcha.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String answer = CAPTCHAS.get(String.valueOf(StubServer.query(exchange.getRequestURI().getRawQuery()).get("id")));
                StubServer.send(exchange, 200, "image/png", captchaImage(answer == null ? "" : answer));
            }
        });
    }

    /**
     * Without a name: the sign-in form. With a name and password: signs in (a new name registers)
     * and hands the state to the SDK through window.loginBridge.onLogin(state).
     */
    private static String loginPage(Map<String, String> params) {
        String name = params.get("username");
        String password = params.get("password");
        if (name == null || name.isEmpty()) {
            return "<html><body><form method=\"get\">"
                    + "<input name=\"username\" value=\"" + firstName(params.get("usernames")) + "\"/>"
                    + "<input name=\"password\" type=\"password\"/>"
                    + "<button type=\"submit\">登录</button></form></body></html>";
        }
        try {
            JSONObject account = PASSWORDS.get(name);
            if (account == null) {
                account = new JSONObject().put("uid", String.valueOf(200000 + RANDOM.nextInt(800000)))
                        .put("name", name).put("password", password);
                PASSWORDS.put(name, account);
            } else if (!account.getString("password").equals(password)) {
                return "<html><body>密码错误</body></html>";
            }
            String state = CorePaths.signIn(account.getString("uid"), name);
            return "<html><body><script>window.loginBridge.onLogin(" + JSONObject.quote(state)
                    + ");</script></body></html>";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject user(String uid, String name) throws JSONException {
        String state = CorePaths.signIn(uid, name);
        return new JSONObject(CorePaths.ACCOUNTS.get(state).toString());
    }

    private static boolean captchaPassed(String captcha) {
        if (captcha == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(captcha);
            String answer = CAPTCHAS.remove(json.optString("captcha_id"));
            return answer != null && answer.equals(json.optString("captcha"));
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A small PNG showing the text: the captcha, or an avatar's uid.
     */
    private static byte[] captchaImage(String text) throws IOException {
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.fillRect(0, 0, 120, 48);
        g.setColor(java.awt.Color.BLACK);
        g.drawString(text, 40, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String firstName(String names) {
        return names == null ? "" : names.split(",")[0];
    }

    private static String enc(String value) {
        try {
            return java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
