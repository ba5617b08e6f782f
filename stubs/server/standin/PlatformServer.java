/*
 * Stand-in for the platform's server, which can't be had here. A small HTTP server on loopback,
 * started by the start and the tests at the address of the shipped sdk_sec_bridge_channel.json.
 * It answers every /api/sdk/ path that CymeTia posts to with {"code","msg","data"}, computed from
 * the request and from the apps, accounts, tokens, SMS codes and orders that it keeps in memory,
 * and serves one plain placeholder image for the splash and logo fields. Its H5 pages (/sdk-h5/...)
 * are not served: the start and the tests play a page by calling the page's bridge. Its billing
 * answers unpaid: nothing here marks an order paid.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformServer {
    public static final int GAME_ID = 1001;
    private static final int TOKEN_SECONDS = 7 * 24 * 3600;
    private static PlatformServer running;

    public static class Account {
        public String id, account, password, playerName, realName, idCard;
        public String phone = "";
        public int isRealname;
    }

    private final String baseUrl;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger seq = new AtomicInteger();
    /** app_id → app_key */
    public final Map<String, String> apps = new ConcurrentHashMap<>();
    /** account name → account */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    /** phone → the last SMS code sent to it */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    /** order numbers that billing has confirmed; the stand-in's billing adds none */
    public final Set<String> paidOrders = ConcurrentHashMap.newKeySet();
    /** every role report received */
    public final List<JsonObject> characters = new CopyOnWriteArrayList<>();

    private PlatformServer(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Starts the server at baseUrl's port on loopback, once per process. */
    public static synchronized PlatformServer start(String baseUrl) throws IOException {
        if (running != null) return running;
        PlatformServer s = new PlatformServer(baseUrl);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort()), 0);
        http.createContext("/", s::serve);
        http.start();
        return running = s;
    }

    public Account addAccount(String account, String password) {
        Account a = new Account();
        a.id = String.valueOf(10000 + seq.incrementAndGet());
        a.account = account;
        a.password = password;
        a.playerName = "玩家" + a.id;
        accounts.put(account, a);
        return a;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=utf-8";
        if (path.equals("/placeholder.png")) {
            out = Files.readAllBytes(Paths.get("stubs/server/placeholder.png"));
            type = "image/png";
        } else {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject req = body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            out = gson.toJson(handle(path, req, token)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Answers one API request, as the HTTP endpoint does; a page's own calls come here too. */
    public JsonObject handle(String path, JsonObject req, String token) {
        String appId = str(req, "app_id");
        switch (path) {
            case "/api/sdk/config":
                if (!apps.containsKey(appId)) return fail(1001, "应用不存在");
                JsonObject cfg = new JsonObject();
                cfg.addProperty("server_url", baseUrl);
                cfg.addProperty("game_name", "示例游戏");
                cfg.addProperty("game_logo", baseUrl + "/placeholder.png");
                cfg.addProperty("shu_splash_url", baseUrl + "/placeholder.png");
                cfg.addProperty("heng_splash_url", baseUrl + "/placeholder.png");
                cfg.addProperty("platform_logo", baseUrl + "/placeholder.png");
                return ok(cfg);
            case "/api/sdk/init":
                if (!apps.containsKey(appId)) return fail(1001, "应用不存在");
                if (!apps.get(appId).equals(str(req, "app_key"))) return fail(1002, "app_key 错误");
                return ok(gameConfig());
            case "/api/sdk/login_password": {
                Account a = accounts.get(str(req, "account"));
                if (a == null) return fail(1201, "账号不存在");
                if (a.password == null || !a.password.equals(str(req, "password"))) return fail(1202, "密码错误");
                return ok(issueToken(a));
            }
            case "/api/sdk/sms_code": {
                String phone = str(req, "phone");
                if (phone.isEmpty()) return fail(1301, "手机号不能为空");
                smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return ok(new JsonObject());
            }
            case "/api/sdk/login_sms": {
                String phone = str(req, "phone");
                String code = smsCodes.get(phone);
                if (code == null || !code.equals(str(req, "code"))) return fail(1302, "验证码错误");
                smsCodes.remove(phone);
                Account a = null;
                for (Account each : accounts.values()) if (phone.equals(each.phone)) a = each;
                if (a == null) {
                    a = addAccount(phone, null);
                    a.phone = phone;
                }
                return ok(issueToken(a));
            }
            default:
                break;
        }
        Account a = token != null ? tokens.get(token) : null;
        if (a == null) return fail(1101, "未登录或 token 无效");
        switch (path) {
            case "/api/sdk/check_token":
                return ok(loginData(a, token));
            case "/api/sdk/user_info": {
                JsonObject d = new JsonObject();
                d.addProperty("account_id", a.id);
                d.addProperty("player_name", a.playerName);
                d.addProperty("phone", a.phone);
                d.addProperty("is_realname", a.isRealname);
                return ok(d);
            }
            case "/api/sdk/realname_auth": {
                if (str(req, "id_card").length() != 18) return fail(1401, "身份证号格式错误");
                a.realName = str(req, "real_name");
                a.idCard = str(req, "id_card");
                a.isRealname = 1;
                JsonObject d = new JsonObject();
                d.addProperty("is_realname", 1);
                return ok(d);
            }
            case "/api/sdk/push_character":
                req.addProperty("account_id", a.id);
                characters.add(req);
                return ok(new JsonObject());
            case "/api/sdk/recharge_create": {
                JsonObject order = req.deepCopy();
                order.addProperty("order_no", "CT" + System.currentTimeMillis() + seq.incrementAndGet());
                order.addProperty("account_id", a.id);
                orders.put(order.get("order_no").getAsString(), order);
                JsonObject d = new JsonObject();
                d.add("order_no", order.get("order_no"));
                return ok(d);
            }
            case "/api/sdk/recharge_verify": {
                JsonObject order = orders.get(str(req, "order_no"));
                if (order == null || !a.id.equals(str(order, "account_id"))) return fail(1501, "订单不存在");
                if (!paidOrders.contains(str(req, "order_no"))) return fail(1502, "订单未支付");
                JsonObject d = new JsonObject();
                d.add("order_no", order.get("order_no"));
                d.addProperty("status", "paid");
                return ok(d);
            }
            case "/api/sdk/logout":
                tokens.remove(token);
                return ok(new JsonObject());
            default:
                return fail(404, "接口不存在: " + path);
        }
    }

    private JsonObject gameConfig() {
        JsonObject c = new JsonObject();
        c.addProperty("game_name", "示例游戏");
        c.addProperty("game_id", GAME_ID);
        c.addProperty("h5_base", baseUrl);
        c.addProperty("platform_name", "CymeTia");
        c.addProperty("platform_logo", baseUrl + "/placeholder.png");
        JsonObject fb = new JsonObject();
        fb.addProperty("enabled", true);
        fb.addProperty("position", "right");
        fb.addProperty("size", 48);
        fb.addProperty("color", "#3B82F6");
        JsonArray items = new JsonArray();
        items.add(menuItem("user", "用户中心", true));
        items.add(menuItem("gift", "礼包", false));
        items.add(menuItem("service", "客服", true));
        fb.add("menuItems", items);
        c.add("float_button", fb);
        return c;
    }

    private JsonObject menuItem(String id, String title, boolean enabled) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("title", title);
        m.addProperty("url", baseUrl + "/sdk-h5/" + id);
        m.addProperty("enabled", enabled);
        return m;
    }

    private JsonObject issueToken(Account a) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, a);
        return loginData(a, token);
    }

    private JsonObject loginData(Account a, String token) {
        JsonObject d = new JsonObject();
        d.addProperty("account_id", a.id);
        d.addProperty("player_name", a.playerName);
        d.addProperty("token", token);
        d.addProperty("expire_at", System.currentTimeMillis() / 1000 + TOKEN_SECONDS);
        return d;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", 0);
        r.addProperty("msg", "ok");
        r.add("data", data);
        return r;
    }

    private static JsonObject fail(int code, String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        return r;
    }
}
