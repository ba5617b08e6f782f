package com.norriria.usrcck;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cymetia.CymeTia;
import com.cymetia.CymeTiaWebView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norriria.proxy.ThirdProxyManager;
import com.norriria.usrcck.util.AssetsUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PlatformServer;

/**
 * Plays the game and Android's activity manager under Robolectric: a game activity, the framework's
 * Manager, the platform server's stand-in, activities launched when started and torn down when
 * finished, the main looper run with its clock, and the platform's pages played through their bridge.
 */
public class Harness {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PlatformServer server;
    public final Manager manager = new Manager();
    public final Activity game;
    public boolean echo;
    /** class names of the activities launched, in order */
    public final List<String> launched = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int echoed;
    private int awaited;

    public Harness() throws Exception {
        // CymeTia is a process-wide singleton; each run starts it afresh, as a new process would
        Field instance = CymeTia.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CymeTia.sCachedLogoBitmap = null;
        server = PlatformServer.start(asset("sdk_sec_bridge_channel.json").get("bootstrap_url").getAsString());
        JsonObject params = asset("bst_params.json");
        server.apps.put(params.get("AppID").getAsString(), params.get("AppKey").getAsString());
        game = launch(new Intent(app, Activity.class));
    }

    public JsonObject asset(String name) throws Exception {
        return JsonParser.parseString(AssetsUtils.readAssetsString(app, name)).getAsJsonObject();
    }

    /** onAppCreate, protocol(), the splash, 同意并继续 in the privacy screen, initSDK(); returns onInit's line. */
    public String initThroughPrivacy() {
        manager.onAppCreate(app);
        manager.protocol();
        runUntil(() -> top().getClass().getSimpleName().equals("PrivacyActivity"));
        click("同意并继续");
        manager.initSDK(game);
        return awaitFramework("onInit(");
    }

    /** Init, then a new account's login through the pages, choosing the sub token "sub-" + its id. */
    public PlatformServer.Account initAndLogin() {
        initThroughPrivacy();
        PlatformServer.Account account = server.addAccount("user" + System.nanoTime(), "pw");
        loginThroughPages(account, account.id, "sub-" + account.id);
        return account;
    }

    /** Login through the pages: login, then each page that the flow opens; returns onLogin's line. */
    public String loginThroughPages(PlatformServer.Account account, String subAccountId, String subToken) {
        manager.login();
        page("/sdk-h5/login").onLoginSuccess(loginData(account).toString());
        String next = nextPage();
        if (next.contains("/sdk-h5/bind-phone")) {
            page("/sdk-h5/bind-phone").onBindPhoneDone();
            next = nextPage();
        }
        if (next.contains("/sdk-h5/realname")) {
            page("/sdk-h5/realname").onRealnameDone();
        }
        page("/sdk-h5/sub-account").onSubAccountSelected(subAccountId, subToken);
        return awaitFramework("onLogin(");
    }

    /** Waits for the login flow to open its next page: bind-phone, realname or sub-account. */
    public String nextPage() {
        runUntil(() -> pageUrl().matches(".*/sdk-h5/(bind-phone|realname|sub-account)\\?.*"));
        return pageUrl();
    }

    /** The login data that the login page receives from the server and hands to the bridge. */
    public JsonObject loginData(PlatformServer.Account account) {
        JsonObject req = new JsonObject();
        req.addProperty("account", account.account);
        req.addProperty("password", account.password);
        return server.handle("/api/sdk/login_password", req, null).getAsJsonObject("data");
    }

    public Activity top() {
        return stack.peek().get();
    }

    /** The URL that the page on top loaded, "" when no page is on top. */
    public String pageUrl() {
        WebView web = find(top().getWindow().getDecorView(), WebView.class, null);
        return web == null ? "" : shadowOf(web).getLastLoadedUrl();
    }

    /** Waits for the page whose URL holds path, and returns its bridge. */
    public CymeTiaWebView.Bridge page(String path) {
        runUntil(() -> pageUrl().contains(path));
        if (echo) System.out.println("page " + Uri.parse(pageUrl()).getPath() + " (played through its bridge)");
        WebView web = find(top().getWindow().getDecorView(), WebView.class, null);
        return (CymeTiaWebView.Bridge) shadowOf(web).getJavascriptInterface("CymeTiaBridge");
    }

    /** The float button on the game's window, or null. */
    public View floatButton() {
        return find(game.getWindow().getDecorView(), View.class, "菜单");
    }

    public void click(String text) {
        find(top().getWindow().getDecorView(), TextView.class, text).performClick();
        runUntil(() -> true);
    }

    public List<String> framework() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ThirdProxyManager.LOG_TAG)) lines.add(item.msg);
        return lines;
    }

    /** Runs until the framework has received a result starting with prefix after the last one awaited. */
    public String awaitFramework(String prefix) {
        runUntil(() -> framework().stream().skip(awaited).anyMatch(l -> l.startsWith(prefix)));
        List<String> lines = framework();
        while (!lines.get(awaited).startsWith(prefix)) awaited++;
        return lines.get(awaited++);
    }

    /** Runs the main looper in steps of 100 ms of its clock, giving the network real time between. */
    public void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out; framework got " + framework());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) continue;
            boolean wasTop = c == stack.peek();
            stack.remove(c);
            if (wasTop) {
                c.pause();
                stack.peek().resume();
            }
            c.stop().destroy();
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) launch(next);
        if (echo) {
            List<String> lines = framework();
            for (; echoed < lines.size(); echoed++) System.out.println("framework <- " + lines.get(echoed));
        }
    }

    private Activity launch(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            launched.add(cls.getSimpleName());
            if (!stack.isEmpty()) stack.peek().pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            stack.push(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The first view of the type under root, with the given text or content description if text is set. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null
                || root instanceof TextView && text.contentEquals(((TextView) root).getText())
                || text.contentEquals(String.valueOf(root.getContentDescription())))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
