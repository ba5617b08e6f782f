/*
 * Drives a game SDK session as one shared singleton: init reads channel and guild settings from
 * bundled assets or the APK signing block, then start fetches remote config, shows a splash
 * screen, waits for privacy consent and registers the device with /api/sdk/init. Login then walks
 * a chain of H5 pages (token check, auto-login tip, phone binding, real-name check, sub-account
 * choice), each opened in a WebView and advanced through the public on...Done hooks. Role reports,
 * recharge orders and logout post through the same ApiClient, whose base URL and token this class
 * updates as state changes. Results reach the game only through the CymeTiaCallback, so
 * setCallback must come before start; config stays null until init succeeds, so URL and id lookups
 * fall back to serverUrl or zero.
 */
package com.cymetia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.cymetia.internal.ApiClient;
import com.cymetia.internal.DeviceInfo;
import com.cymetia.internal.TokenManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.HashMap;

public class CymeTia {
    public static final String VERSION = "1.0.0";
    public static final int VERSION_CODE = 1;

    /**
     * Receiver of every result; every call site null-checks it, so results are silently dropped
     * when it is unset, and start() does nothing at all without it.
     */
    private CymeTiaCallback callback;
    private String appId;
    private String appKey;
    private int channelId;
    private String bootstrapUrl;
    /**
     * Stays 0 unless readGuildConfig finds a value; it is sent with init, login, role reports and
     * every H5 URL.
     */
    private int guildId;
    private int promoteOrgId;
    private Gson gson;
    private Context ctx;
    private ApiClient api;
    private TokenManager tokenMgr;
    private Application app;
    /**
     * Set true only when /api/sdk/init answers code 0; no method here checks it before sending
     * requests.
     */
    private boolean initialized = false;
    /**
     * Null until doInit succeeds, which is why h5Base, gameId and platformName reads below all
     * guard against null.
     */
    private CymeTiaConfig config;
    /**
     * Filled from the server_url field of /api/sdk/config, falling back to bootstrapUrl; used as
     * the H5 base until config supplies h5Base.
     */
    private String serverUrl;
    /**
     * In-memory account id that getAccountId prefers over the stored one; cleared on every logout
     * path.
     */
    private String currentAccountId;
    private String flowLogoUrl;  // 闪屏 Logo（game_logo）
    private String flowGameName; // 闪屏游戏名
    private String flowShuSplashUrl;  // 竖屏闪屏图
    private String flowHengSplashUrl; // 横屏闪屏图
    private String flowPlatformLogo;  // 平台 Logo（悬浮球 / WebView）


    private CymeTiaFloatButton mFloatButton;
    /**
     * Last resumed Activity, kept by the lifecycle callbacks registered in init; used to show
     * dialogs and WebViews over the game instead of the application context.
     */
    private Activity currentActivity;

    // ===== 公会配置（从APK内读取） =====
    private static final int GUILD_BLOCK_ID = 1212501313;
    /**
     * Sixteen-byte footer magic that readGuildFromSigningBlock compares against the bytes just
     * before the central directory to confirm the block exists.
     */
    private static final byte[] APK_SIG_BLOCK_MAGIC =
            "APK Sig Block 42".getBytes(StandardCharsets.UTF_8);

    /**
     * Bootstrap host used when the channel asset is missing or lacks bootstrap_url; also the
     * fallback for serverUrl.
     */
    private static final String DEFAULT_BOOTSTRAP_URL = "https://sdk-bootstrap.example";
    private static final int DEFAULT_CHANNEL_ID = 0;

    private static CymeTia instance;

    private CymeTia() {
        gson = new Gson();
    }

    /**
     * Creates the instance lazily; the second null check inside the lock stops a thread that
     * waited on the lock from replacing an instance another thread just built.
     */
    public static CymeTia getInstance() {
        if (instance == null) {
            synchronized (CymeTia.class) {
                if (instance == null) {
                    instance = new CymeTia();
                }
            }
        }
        return instance;
    }

    // ==================== 一、初始化 ====================

    public void init(Application app, String appId, String appKey) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        // Defaults apply when the asset is absent, unreadable or lacks a key, because every
        // failure lands in the catch below.
        String bUrl = DEFAULT_BOOTSTRAP_URL;
        int cId = DEFAULT_CHANNEL_ID;

        try {
            InputStream is = app.getAssets().open("sdk_sec_bridge_channel.json");
            // Sizes the buffer from available() and reads once, relying on a small asset being
            // delivered in one read.
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            JsonObject json = gson.fromJson(new String(buf, "UTF-8"), JsonObject.class);
            // A missing key or an explicit JSON null keeps the default; a wrong type throws and
            // the whole file falls back to defaults.
            if (json.has("bootstrap_url") && !json.get("bootstrap_url").isJsonNull()) {
                bUrl = json.get("bootstrap_url").getAsString();
            }
            if (json.has("channel_id") && !json.get("channel_id").isJsonNull()) {
                cId = json.get("channel_id").getAsInt();
            }
        } catch (Exception e) {
            Log.d("CymeTia", "sdk_sec_bridge_channel.json 读取失败，使用默认值: " + e.getMessage());
        }

        // Guild ids are read only on this path; calling the five-argument init directly leaves
        // guildId and promoteOrgId at 0.
        readGuildConfig(app);

        init(app, bUrl, appId, appKey, cId);
    }

    /**
     * Stores identity settings and builds the client against the bootstrap URL; fetchConfig later
     * repoints it to serverUrl.
     */
    public void init(Application app, String bootstrapUrl, String appId, String appKey, int channelId) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        this.app = app;
        this.ctx = app.getApplicationContext();
        this.bootstrapUrl = bootstrapUrl;
        this.appId = appId;
        this.appKey = appKey;
        this.channelId = channelId;

        this.api = new ApiClient(bootstrapUrl);
        // TokenManager persists token, account, expiry, player name and privacy consent; this
        // class reads it whenever memory has no value.
        this.tokenMgr = new TokenManager(ctx);

        // 注册 Activity 生命周期回调，跟踪当前 Activity
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { currentActivity = activity; }
            // Clears only when the destroyed Activity is the tracked one, so a background Activity
            // dying does not drop the foreground reference.
            @Override public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) currentActivity = null;
            }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
    }

    public void setCallback(CymeTiaCallback callback) {
        this.callback = callback;
    }

    /**
     * Entry to the startup chain: config fetch, splash, privacy, then doInit, which ends in
     * onInitFinished.
     */
    public void start() {
        if (callback == null) return;
        fetchConfig();
    }

    // ==================== 拉取配置 ====================

    private void fetchConfig() {
        HashMap<String, Object> d = new HashMap<>();
        d.put("app_id", appId);
        api.post("/api/sdk/config", d, false, new ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String dataJson) {
                if (code == 0) {
                    try {
                        JsonObject obj = gson.fromJson(dataJson, JsonObject.class);
                        // Each absent key becomes an empty string (serverUrl falls back to
                        // bootstrapUrl), so later isEmpty checks treat missing and blank alike.
                        serverUrl = obj.has("server_url") ? obj.get("server_url").getAsString() : bootstrapUrl;
                        flowGameName     = obj.has("game_name")       ? obj.get("game_name").getAsString()       : "";
                        flowLogoUrl      = obj.has("game_logo")       ? obj.get("game_logo").getAsString()       : "";
                        flowShuSplashUrl = obj.has("shu_splash_url")  ? obj.get("shu_splash_url").getAsString()  : "";
                        flowHengSplashUrl= obj.has("heng_splash_url") ? obj.get("heng_splash_url").getAsString() : "";
                        flowPlatformLogo = obj.has("platform_logo")   ? obj.get("platform_logo").getAsString()   : "";
                        // serverUrl is assigned first so a relative logo path resolves against it
                        // inside preloadFloatLogo.
                        preloadFloatLogo();
                        // From here every request goes to serverUrl instead of the bootstrap host.
                        api.setBaseUrl(serverUrl);
                        Log.d("CymeTia", "配置获取成功 server_url=" + serverUrl);
                        showSplash();
                    } catch (Exception e) {
                        // A parse failure after some fields were assigned keeps those values; the
                        // game is told -1 and the splash is not shown.
                        if (callback != null) callback.onInitFinished(-1, "配置解析失败");
                    }
                } else {
                    if (callback != null) callback.onInitFinished(code, msg);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                if (callback != null) callback.onInitFinished(code, msg);
            }
        });
    }

    // ==================== 二、登录流程 ====================

    /** 主入口：检测本地token，有则校验，无则弹登录页 */
    public void login() {
        doLogin();
    }

    private void doLogin() {
        // Decides between silent re-login and the login page purely from the locally stored token.
        String tk = tokenMgr.getToken();
        Log.d("CymeTia", "doLogin token=" + (tk != null ? "[hidden]" : "null"));

        // No stored token, or an empty one, skips the server check and opens the login page.
        if (tk == null || tk.isEmpty()) {
            openLoginPage();
            return;
        }

        // Token must be set on the client before check_token so the request carries it.
        api.setToken(tk);
        HashMap<String, Object> d = new HashMap<>();
        d.put("app_id", appId);
        api.post("/api/sdk/check_token", d, new ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String dataJson) {
                if (code == 0) {
                    // The user object is built from stored values, not from the response, so the
                    // server only confirms the token is valid.
                    CymeTiaUser user = new CymeTiaUser();
                    user.accountId = tokenMgr.getAccountId();
                    currentAccountId = user.accountId;
                    user.playerName = tokenMgr.getPlayerName();
                    user.token = tokenMgr.getToken();
                    user.expireAt = tokenMgr.getExpireAt();
                    if (callback != null) callback.onLoginFinished(0, msg, user);
                    // Shown after the game already got onLoginFinished; the tip then continues via
                    // onAutoLoginConfirmed or onAutoLoginCancelled.
                    showAutoLoginPage(user.playerName);
                } else {
                    // Any non-zero code or transport failure treats the token as unusable and
                    // falls back to manual login.
                    openLoginPage();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                openLoginPage();
            }
        });
    }

    /** 打开登录页 */
    private void openLoginPage() {
        // config.h5Base wins once init succeeded; before that serverUrl is the H5 host, and it is
        // null if config was never fetched.
        String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        String baseUrl = buildH5Url(h5 + "/sdk-h5/login", appId);
        openWebView(baseUrl, "账号登录");
    }

    // ==================== 登录成功后处理 ====================

    void handleLoginSuccess(String dataJson, String msg) {
        // Parses the login response straight into CymeTiaUser; the token is stored and attached to
        // the client only when present.
        CymeTiaUser user = gson.fromJson(dataJson, CymeTiaUser.class);
        if (user != null && user.token != null) {
            api.setToken(user.token);
            tokenMgr.saveToken(user.token, user.accountId, user.expireAt, user.playerName);
            currentAccountId = user.accountId;
        }
        // Reports code 0 even when parsing yields null or no token, so the game may receive a null
        // user with success.
        if (callback != null) callback.onLoginFinished(0, msg, user);
    }

    // ==================== 子流程顺序 ====================
    // 登录/注册 → 自动登录提示 → 绑定手机 → 实名 → 子账号 → 完成

    private void checkPhoneBind() {
        // First step after login; every branch ends by opening a page or moving to the real-name
        // step.
        getUserInfo(new ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String dataJson) {
                try {
                    JsonObject obj = gson.fromJson(dataJson, JsonObject.class);
                    // 脱敏手机号中包含 **** 说明未绑定真实手机号
                    String phone = obj.has("phone") ? obj.get("phone").getAsString() : "";
                    // An empty phone or any value containing **** counts as unbound and opens the
                    // bind page; a full number skips to the real-name step.
                    boolean bound = !phone.isEmpty() && !phone.contains("****");
                    if (bound) {
                        showRealname();
                    } else {
                        String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
                        String url = buildH5Url(h5 + "/sdk-h5/bind-phone", appId);
                        openWebView(url, "绑定手机");
                    }
                } catch (Exception e) {
                    // Malformed user info and request failures both skip binding rather than block
                    // the flow.
                    showRealname();
                }
            }

            @Override
            public void onFail(int code, String msg) {
                showRealname();
            }
        });
    }

    /** 延迟弹出自动登录提示页 */
    private void showAutoLoginPage(String playerName) {
        String accountId = getAccountId();
        // Runs 500 ms later on the main thread so a just-resumed Activity is available; if none is
        // alive by then, the tip is skipped.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (currentActivity != null && !currentActivity.isFinishing()) {
                AutoLoginTip.show(currentActivity, playerName, accountId);
            }
        }, 500);
    }

    /** 自动登录确认后继续登录流程 */
    public void onAutoLoginConfirmed() {
        onLoginComplete();
    }

    /** 自动登录取消，清 token 后跳登录页 */
    public void onAutoLoginCancelled() {
        // Token is cleared from client, storage and memory before the login page opens, so
        // buildH5Url adds no stale token or account id.
        api.setToken(null);
        tokenMgr.clear();
        currentAccountId = null;
        openLoginPage();
    }

    /** 登录完成后检查手机绑定 */
    public void onLoginComplete() {
        // Public hooks from here advance the chain one step: phone binding, then real name, then
        // sub-account, then onFlowComplete.
        checkPhoneBind();
    }

    /** 绑定手机完成后进入实名流程 */
    public void onBindPhoneDone() {
        showRealname();
    }

    /**
     * Queries user info first; is_realname equal to 1 skips the page, while a request failure also
     * jumps to sub-account selection.
     */
    private void showRealname() {
        // 先查用户信息，is_realname==1 已实名则跳过
        getUserInfo(new ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String dataJson) {
                try {
                    JsonObject obj = gson.fromJson(dataJson, JsonObject.class);
                    // A missing field reads as 0, so the real-name page opens unless the server
                    // explicitly reports 1.
                    int isReal = obj.has("is_realname") ? obj.get("is_realname").getAsInt() : 0;
                    if (isReal == 1) {
                        showSubAccount();
                        return;
                    }
                } catch (Exception ignored) {}
                // Reached both when is_realname is not 1 and when parsing throws.
                String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
                String url = buildH5Url(h5 + "/sdk-h5/realname", appId);
                openWebView(url, "实名认证");
            }

            @Override
            public void onFail(int code, String msg) {
                showSubAccount();
            }
        });
    }

    /** 实名完成后进入子账号选择 */
    public void onRealnameDone() {
        showSubAccount();
    }

    private void showSubAccount() {
        String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        String url = buildH5Url(h5 + "/sdk-h5/sub-account", appId);
        openWebView(url, "选择角色");
    }

    /** 登录流程全部完成 */
    public void onFlowComplete() {
        // Player name comes from storage, so it reads null if login never saved one.
        Toast.makeText(ctx, "欢迎回来，" + getPlayerName(), Toast.LENGTH_SHORT).show();
        // 登录流程完成后显示悬浮窗
        if (mFloatButton == null && currentActivity != null && config != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mFloatButton == null && currentActivity != null && !currentActivity.isFinishing()) {
                    mFloatButton = new CymeTiaFloatButton(currentActivity, config);
                    mFloatButton.show();
                }
            });
        }
        // Fires regardless of whether the float button was created.
        if (callback != null) callback.onFlowComplete();
    }

    /** 闪屏结束后进入隐私协议 */
    public void onSplashEnd() {
        showPrivacy();
    }

    /** 显示隐私协议弹窗（Activity 形式） */
    private void showPrivacy() {
        // 已同意则跳过直接初始化
        if (tokenMgr.hasAgreedPrivacy()) {
            // Consent given earlier is reported as agreed and init proceeds without showing the
            // privacy screen.
            if (callback != null) callback.onProtocolEnd(true);
            doInit();
            return;
        }
        Intent intent = new Intent(ctx, PrivacyActivity.class);
        // NEW_TASK is needed because ctx is the application context, which Android does not let
        // start an Activity otherwise.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** 隐私协议结果 */
    public void onPrivacyResult(boolean agreed) {
        // Refusal reports -1 through onInitFinished and stops the startup chain; doInit never
        // runs.
        if (callback != null) callback.onProtocolEnd(agreed);
        if (agreed) {
            tokenMgr.setPrivacyAgreed();
            doInit();
        } else {
            if (callback != null) callback.onInitFinished(-1, "用户拒绝隐私协议");
        }
    }

    /**
     * Landscape prefers the heng image and portrait the shu image, each falling back to the other
     * when empty; with no current Activity portrait is assumed.
     */
    private void showSplash() {
        // 根据当前屏幕方向选 splash URL，横屏用 heng、竖屏用 shu
        String splashUrl;
        boolean isLandscape;
        // Example: landscape with heng empty and shu set sends shu while is_landscape stays true.
        if (currentActivity != null &&
                currentActivity.getResources().getConfiguration().orientation
                        == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏：优先用 heng，否则降级 shu
            splashUrl = (flowHengSplashUrl != null && !flowHengSplashUrl.isEmpty())
                    ? flowHengSplashUrl : flowShuSplashUrl;
            isLandscape = true;
        } else {
            // 竖屏：优先用 shu，否则降级 heng
            splashUrl = (flowShuSplashUrl != null && !flowShuSplashUrl.isEmpty())
                    ? flowShuSplashUrl : flowHengSplashUrl;
            isLandscape = false;
        }

        Intent i = new Intent(ctx, SplashActivity.class);
        i.putExtra("splash_url",   splashUrl);
        i.putExtra("is_landscape", isLandscape);
        i.putExtra("logo_url",   flowLogoUrl);
        i.putExtra("game_name",  flowGameName);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // SplashActivity is expected to call onSplashEnd to continue the chain.
        ctx.startActivity(i);
    }

    /**
     * Sends app key, device facts, channel and guild ids; only this response fills config.
     */
    private void doInit() {
        HashMap<String, Object> d = new HashMap<>();
        d.put("app_id", appId);
        d.put("app_key", appKey);
        d.put("platform", "android");
        d.put("sdk_version", CymeTia.VERSION);
        d.put("device_model", DeviceInfo.getDeviceModel());
        d.put("os_version", DeviceInfo.getOsVersion());
        d.put("device_id", DeviceInfo.getDeviceId(ctx));
        d.put("package_name", ctx.getPackageName());
        d.put("channel_id", channelId);
        d.put("guild_id", guildId);
        d.put("promote_org_id", promoteOrgId);

        api.post("/api/sdk/init", d, false, new ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String dataJson) {
                if (code == 0) {
                    // The response maps directly onto CymeTiaConfig fields; later gameId, h5Base
                    // and platformName reads depend on it.
                    config = gson.fromJson(dataJson, CymeTiaConfig.class);
                    initialized = true;
                    if (callback != null) callback.onInitFinished(0, msg);
                } else {
                    if (callback != null) callback.onInitFinished(code, msg);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                if (callback != null) callback.onInitFinished(code, msg);
            }
        });
    }

    // ==================== 三、角色上报 ====================

    public void onUpRole(final CymeTiaRole role) {
        HashMap<String, Object> d = new HashMap<>();
        // Falls back to game id 1 when config is missing or its gameId is 0 or negative, unlike
        // recharge and user info, which send 0.
        int gameIdVal = (config != null && config.gameId > 0) ? config.gameId : 1;
        Log.d("CymeTia", "onUpRole type=" + role.uploadType + " gameId=" + gameIdVal + " roleName=" + role.roleName);
        d.put("game_id", gameIdVal);
        d.put("server_id", role.serverId);
        d.put("server_name", role.serverName);
        d.put("role_id", role.roleId);
        d.put("role_name", role.roleName);
        d.put("level", role.roleLevel);
        d.put("combat_power", role.fightingCapacity);
        d.put("vip_level", role.roleVip);
        d.put("device_model", DeviceInfo.getDeviceModel());
        d.put("os_version", DeviceInfo.getOsVersion());
        d.put("device_id", DeviceInfo.getDeviceId(ctx));
        d.put("sdk_version", CymeTia.VERSION);
        d.put("channel_id", channelId);
        d.put("login_ip", DeviceInfo.getLocalIp());  // 本机IP
        d.put("device_mac", DeviceInfo.getMac(ctx));
        d.put("device_adid", DeviceInfo.getAdid(ctx));
        d.put("device_imei", DeviceInfo.getImei(ctx));
        d.put("device_oaid", DeviceInfo.getOaid(ctx));
        d.put("guild_id", guildId);
        d.put("promote_org_id", promoteOrgId);
        // Sends the enum constant name of uploadType as text.
        d.put("upload_type", role.uploadType.name());

        api.post("/api/sdk/push_character", d, new ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String dataJson) {
                if (callback != null) callback.onUpRoleFinished(code, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                if (callback != null) callback.onUpRoleFinished(code, msg);
            }
        });
    }

    // ==================== 四、支付 ====================

    public void createRecharge(final CymeTiaPay pay) {
        HashMap<String, Object> d = new HashMap<>();
        d.put("app_id", appId);
        // Sends 0 as game id when init has not succeeded.
        d.put("game_id", config != null ? config.gameId : 0);
        d.put("server_id", pay.serverId);
        d.put("role_id", pay.roleId);
        d.put("role_name", pay.roleName);
        d.put("server_name", pay.serverName);
        d.put("product_id", pay.productId);
        d.put("product_name", pay.productName);
        d.put("amount", pay.productPrice);
        d.put("pay_method", "web");
        // An absent extInfo is sent as an empty JSON object string.
        d.put("ext_info", pay.extInfo != null ? pay.extInfo : "{}");
        d.put("platform", "android");
        d.put("login_ip", DeviceInfo.getLocalIp());
        d.put("device_mac", DeviceInfo.getMac(ctx));
        d.put("device_adid", DeviceInfo.getAdid(ctx));
        d.put("device_imei", DeviceInfo.getImei(ctx));
        d.put("device_oaid", DeviceInfo.getOaid(ctx));
        d.put("device_model", DeviceInfo.getDeviceModel());

        api.post("/api/sdk/recharge_create", d, new ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String dataJson) {
                if (code == 0) {
                    try {
                        JsonObject obj = gson.fromJson(dataJson, JsonObject.class);
                        // Only a successful parse updates orderNo; the pay page still opens when
                        // parsing throws.
                        pay.orderNo = obj.has("order_no") ? obj.get("order_no").getAsString() : "";
                    } catch (Exception ignored) {}
                    openPayPage(pay);
                } else {
                    if (callback != null) {
                        // Sets payResult to 3 as on every failure path here, before handing the
                        // order back.
                        pay.payResult = 3;
                        callback.onPayFinished(code, msg, pay);
                    }
                }
            }

            @Override
            public void onFail(int code, String msg) {
                pay.payResult = 3;
                if (callback != null) callback.onPayFinished(code, msg, pay);
            }
        });
    }

    /** 创建充值订单后拉起支付页（WebView）。 */
    private void openPayPage(CymeTiaPay pay) {
        try {
            String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
            String base = buildH5Url(h5 + "/sdk-h5/pay", appId);
            // buildH5Url already ends in a query string, so the extra values are joined with &.
            StringBuilder url = new StringBuilder(base);
            // Null order number, product name and price become an empty string or "0" before URL
            // encoding.
            url.append("&order_no=").append(URLEncoder.encode(pay.orderNo != null ? pay.orderNo : "", "UTF-8"));
            url.append("&product_name=").append(URLEncoder.encode(pay.productName != null ? pay.productName : "", "UTF-8"));
            url.append("&amount=").append(URLEncoder.encode(pay.productPrice != null ? pay.productPrice : "0", "UTF-8"));
            url.append("&game_id=").append(config != null ? config.gameId : 0);

            Log.d("CymeTia", "openPayPage order_no=" + pay.orderNo);
            // Prefers the live Activity so the sheet shows over the game; otherwise it falls back
            // to the application context.
            Context payCtx = currentActivity != null && !currentActivity.isFinishing()
                    ? currentActivity : ctx;
            // 支付页以底部弹窗展示，标题优先用平台配置的名称
            String payTitle = (config != null && config.platformName != null && !config.platformName.isEmpty())
                    ? config.platformName : "确认支付";
            CymeTiaWebView.showBottomSheet(payCtx, url.toString(), payTitle);
        } catch (Exception e) {
            // Any exception while building the URL or showing the sheet is reported as -1 with
            // payResult 3.
            Log.e("CymeTia", "openPayPage error: " + e.getMessage());
            pay.payResult = 3;
            if (callback != null) callback.onPayFinished(-1, "支付页打开失败", pay);
        }
    }

    /**
     * Forwards a receipt to the server; the result reaches onPayFinished with a null pay object.
     */
    public void verifyRecharge(String orderNo, String receipt, String transactionId, String payMethod) {
        HashMap<String, Object> d = new HashMap<>();
        d.put("app_id", appId);
        d.put("order_no", orderNo);
        d.put("receipt", receipt);
        d.put("transaction_id", transactionId);
        d.put("pay_method", payMethod);

        api.post("/api/sdk/recharge_verify", d, new ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String dataJson) {
                if (callback != null) callback.onPayFinished(code, msg, null);
            }

            @Override
            public void onFail(int code, String msg) {
                if (callback != null) callback.onPayFinished(code, msg, null);
            }
        });
    }

    // ==================== 五、账号 ====================

    /** 上报用户登出 */
    public void logout() {
        // 先移除悬浮窗
        if (mFloatButton != null) {
            // The float button is removed before the request, so it disappears even if the logout
            // call fails.
            mFloatButton.hide();
            mFloatButton = null;
        }
        // 上报后端
        HashMap<String, Object> d = new HashMap<>();
        d.put("app_id", appId);
        api.post("/api/sdk/logout", d, new ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String dataJson) {
                // Success and failure clear the same local state, so the user is logged out
                // locally either way; the server code is passed through.
                api.setToken(null);
                tokenMgr.clear();
                currentAccountId = null;
                flowSubToken = null;
                if (callback != null) callback.onLogoutFinished(code, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                // 即使上报失败也清本地
                api.setToken(null);
                tokenMgr.clear();
                currentAccountId = null;
                flowSubToken = null;
                if (callback != null) callback.onLogoutFinished(code, msg);
            }
        });
    }

    /**
     * Shared by checkPhoneBind and showRealname; the caller's callback receives the raw response.
     */
    public void getUserInfo(ApiClient.Callback cb) {
        HashMap<String, Object> d = new HashMap<>();
        d.put("app_id", appId);
        d.put("game_id", config != null ? config.gameId : 0);
        api.post("/api/sdk/user_info", d, cb);
    }

    public void realnameAuth(String realName, String idCard, ApiClient.Callback cb) {
        HashMap<String, Object> d = new HashMap<>();
        d.put("app_id", appId);
        d.put("real_name", realName);
        d.put("id_card", idCard);
        api.post("/api/sdk/realname_auth", d, cb);
    }

    /**
     * Fire-and-forget: both callbacks are empty, so the caller never learns whether the code was
     * sent.
     */
    public void sendSmsCode(String phone, String scene) {
        HashMap<String, Object> d = new HashMap<>();
        d.put("app_id", appId);
        d.put("phone", phone);
        // A null scene is sent as login.
        d.put("scene", scene != null ? scene : "login");
        api.post("/api/sdk/sms_code", d, false, new ApiClient.Callback() {
            @Override public void onSuccess(int code, String msg, String dataJson) {}
            @Override public void onFail(int code, String msg) {}
        });
    }

    /**
     * Success runs handleLoginSuccess, which saves the token; failures report onLoginFinished with
     * a null user.
     */
    public void loginSms(String phone, String code) {
        HashMap<String, Object> d = new HashMap<>();
        d.put("app_id", appId);
        d.put("phone", phone);
        d.put("code", code);
        d.put("channel_id", channelId);
        d.put("guild_id", guildId);
        d.put("promote_org_id", promoteOrgId);
        d.put("device_model", DeviceInfo.getDeviceModel());
        d.put("os_version", DeviceInfo.getOsVersion());
        d.put("device_id", DeviceInfo.getDeviceId(ctx));
        d.put("sdk_version", CymeTia.VERSION);
        api.post("/api/sdk/login_sms", d, false, new ApiClient.Callback() {
            @Override
            public void onSuccess(int codeResult, String msg, String dataJson) {
                if (codeResult == 0) {
                    handleLoginSuccess(dataJson, msg);
                } else {
                    if (callback != null) callback.onLoginFinished(codeResult, msg, null);
                }
            }
            @Override
            public void onFail(int code, String msg) {
                if (callback != null) callback.onLoginFinished(code, msg, null);
            }
        });
    }

    /**
     * Same flow as loginSms with account and password fields.
     */
    public void loginPassword(String account, String password) {
        HashMap<String, Object> d = new HashMap<>();
        d.put("app_id", appId);
        d.put("account", account);
        d.put("password", password);
        d.put("channel_id", channelId);
        d.put("guild_id", guildId);
        d.put("promote_org_id", promoteOrgId);
        d.put("device_model", DeviceInfo.getDeviceModel());
        d.put("os_version", DeviceInfo.getOsVersion());
        d.put("device_id", DeviceInfo.getDeviceId(ctx));
        d.put("sdk_version", CymeTia.VERSION);
        api.post("/api/sdk/login_password", d, false, new ApiClient.Callback() {
            @Override
            public void onSuccess(int code, String msg, String dataJson) {
                if (code == 0) {
                    handleLoginSuccess(dataJson, msg);
                } else {
                    if (callback != null) callback.onLoginFinished(code, msg, null);
                }
            }
            @Override
            public void onFail(int code, String msg) {
                if (callback != null) callback.onLoginFinished(code, msg, null);
            }
        });
    }

    // ==================== H5 动态链接 ====================

    /** buildH5Url: 拼完整 H5 URL，含 app_id/channel_id/guild_id/promote_org_id/token/account_id */
    private String buildH5Url(String base, String appId) {
        // Token and account id are read at call time, so a URL built after logout or before login
        // carries neither.
        String tk = getToken();
        String acc = getAccountId();
        StringBuilder sb = new StringBuilder();
        sb.append(base);
        sb.append("?app_id=").append(appId);
        sb.append("&channel_id=").append(channelId);
        sb.append("&guild_id=").append(guildId);
        sb.append("&promote_org_id=").append(promoteOrgId);
        // Example: base <h5>/sdk-h5/login, app id a1, channel 3, both guild ids 0, no token gives
        // <h5>/sdk-h5/login?app_id=a1&channel_id=3&guild_id=0&promote_org_id=0.
        if (tk != null && !tk.isEmpty()) sb.append("&token=").append(tk);
        if (acc != null && !acc.isEmpty()) sb.append("&account_id=").append(acc);
        return sb.toString();
    }

    /** 在 WebView 中打开指定 URL，标题优先用平台名 */
    public void openWebView(String url, String title) {
        // Local ctx shadows the field to choose the live Activity over the application context.
        Context ctx = (currentActivity != null && !currentActivity.isFinishing())
                ? currentActivity : this.ctx;
        // A configured platform name always replaces the passed title, which is used only before
        // init or when the name is empty.
        String finalTitle = (config != null && config.platformName != null && !config.platformName.isEmpty())
                ? config.platformName : title;
        Log.d("CymeTia", "openWebView title=" + finalTitle + " config.platformName=" + (config != null ? config.platformName : "null"));
        CymeTiaWebView.show(ctx, url, finalTitle);
    }

    // ==================== 辅助方法 ====================

    public boolean isLoggedIn() {
        return tokenMgr.isLoggedIn();
    }

    public String getToken() {
        return tokenMgr.getToken();
    }

    public String getAccountId() {
        // 优先用内存中的账号 ID
        if (currentAccountId != null) return currentAccountId;
        // Falls back to the stored account id when memory has none, such as after a process
        // restart.
        return tokenMgr.getAccountId();
    }

    public String getPlayerName() {
        return tokenMgr.getPlayerName();
    }

    public ApiClient getApiClient() {
        return api;
    }

    public CymeTiaCallback getCallback() {
        return callback;
    }

    public Gson getGson() {
        return gson;
    }

    public Context getContext() {
        return ctx;
    }

    public String getBaseUrl() {
        // Before fetchConfig succeeds this returns the bootstrap URL.
        return serverUrl != null ? serverUrl : bootstrapUrl;
    }

    public TokenManager getTokenManager() {
        return tokenMgr;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public CymeTiaConfig getConfig() {
        return config;
    }

    public String getAppId() {
        return appId;
    }

    /** 获取平台 Logo URL（悬浮球、WebView 标题栏用） */
    public String getPlatformLogo() {
        return flowPlatformLogo;
    }

    /** 预加载悬浮球 Logo 到缓存（网络线程） */
    private void preloadFloatLogo() {
        // Nothing is loaded when config supplied no platform_logo.
        String logoUrl = flowPlatformLogo;
        if (logoUrl == null || logoUrl.isEmpty()) return;
        // 补全相对路径
        if (!logoUrl.startsWith("http://") && !logoUrl.startsWith("https://")) {
            // Example: base <server> with logo img/a.png gives <server>/img/a.png; /img/a.png gets
            // no extra slash.
            String base = getBaseUrl();
            if (base != null && !base.isEmpty()) {
                logoUrl = base + (logoUrl.startsWith("/") ? "" : "/") + logoUrl;
            }
        }
        final String finalUrl = logoUrl;
        // Download and decode run on a fresh thread; any failure leaves the cached bitmap as it
        // was.
        new Thread(() -> {
            try {
                InputStream in = new URL(finalUrl).openStream();
                Bitmap bm = BitmapFactory.decodeStream(in);
                in.close();
                if (bm != null) {
                    // Written from the loader thread into a volatile static so main-thread readers
                    // see the finished bitmap.
                    sCachedLogoBitmap = bm;
                }
            } catch (Exception ignored) {}
        }).start();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /** 设置子账号 token */
    public void setSubToken(String token) { this.flowSubToken = token; }

    /** 返回当前使用的 token：有子账号 token 用子账号的，没有用主账号的 */
    public String getSubToken() {
        // A non-empty sub-account token wins; otherwise the stored main token is returned, which
        // may be null.
        return (flowSubToken != null && !flowSubToken.isEmpty()) ? flowSubToken : tokenMgr.getToken();
    }

    /** 设置当前账号 ID */
    public void setAccountId(String accountId) {
        this.currentAccountId = accountId;
    }

    /** 登出：清 token 后重新打开登录页 */
    public void onLogoutAndRelogin() {
        // Clears everything locally without calling /api/sdk/logout, reports code 0, then reopens
        // the login page.
        if (mFloatButton != null) { mFloatButton.hide(); mFloatButton = null; }
        api.setToken(null);
        tokenMgr.clear();
        currentAccountId = null;
        flowSubToken = null;
        if (callback != null) callback.onLogoutFinished(0, "已退出");
        // 跳转到登录页
        showLoginPage();
    }

    /** 跳转到登录页 */
    private void showLoginPage() {
        // Builds the same login URL as openLoginPage.
        String h5 = (config != null && config.h5Base != null) ? config.h5Base : serverUrl;
        String baseUrl = buildH5Url(h5 + "/sdk-h5/login", appId);
        openWebView(baseUrl, "账号登录");
    }

    /** 内部：子账号 token */
    private String flowSubToken;

    // ==================== 公会配置 ====================

    /** 读取公会配置：优先 APK 内嵌 Signing Block，降级 assets */
    private void readGuildConfig(Application app) {
        // 所有 int 字段已有默认值（0），这里只补充
        if (readGuildFromSigningBlock(app)) return;
        // Assets are tried only when the signing block yields nothing; both leave the fields at 0
        // if they fail.
        if (readGuildFromAssets(app)) return;
        // 都没有则保持默认值
        Log.d("CymeTia", "无公会分包配置，使用默认值");
    }

    /** 从 assets 读取 sdk_sec_bridge_guild.json */
    private boolean readGuildFromAssets(Application app) {
        try {
            InputStream is = app.getAssets().open("sdk_sec_bridge_guild.json");
            // Returns true once the file parses even if it holds neither key, which still ends the
            // search with defaults.
            byte[] buf = new byte[is.available()];
            is.read(buf);
            is.close();
            JsonObject json = gson.fromJson(new String(buf, "UTF-8"), JsonObject.class);
            // Missing or null keys leave the current value; a non-numeric value throws and the
            // method returns false.
            if (json.has("promote_org_id") && !json.get("promote_org_id").isJsonNull())
                promoteOrgId = json.get("promote_org_id").getAsInt();
            if (json.has("guild_id") && !json.get("guild_id").isJsonNull())
                guildId = json.get("guild_id").getAsInt();
            Log.d("CymeTia", "公会配置(assets): promoteOrgId=" + promoteOrgId + " guildId=" + guildId);
            return true;
        } catch (Exception e) {
            Log.d("CymeTia", "No guild config in assets: " + e.getMessage());
            return false;
        }
    }

    /** 从 APK 内嵌 Signing Block 读取 guild 配置块 */
    private boolean readGuildFromSigningBlock(Application app) {
        try {
            // sourceDir is the installed APK file path, read directly as a ZIP.
            String apkPath = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), 0).sourceDir;
            // Any exception below skips the close calls on this file and returns false through the
            // catch.
            RandomAccessFile raf = new RandomAccessFile(apkPath, "r");
            long fileLen = raf.length();

            // 定位 EOCD
            long eocdOffset = findEocd(raf, fileLen);
            // No end-of-central-directory record found means the file is not a readable ZIP; the
            // method gives up.
            if (eocdOffset < 0) { raf.close(); return false; }

            // 读取 central directory offset
            raf.seek(eocdOffset + 16);
            // Offset 16 within that record holds the central directory start, per the ZIP format.
            long cdOffset = readU32LE(raf);

            // 验证 magic
            long footerPos = cdOffset - 16;
            // The signing block footer ends right before the central directory: an 8-byte size
            // then this 16-byte magic.
            raf.seek(footerPos);
            byte[] magic = new byte[16];
            raf.readFully(magic);
            if (!Arrays.equals(magic, APK_SIG_BLOCK_MAGIC)) { raf.close(); return false; }

            // 读取 block size
            raf.seek(cdOffset - 24);
            // Reads the size copy stored just before the magic.
            long blockSize = readU64LE(raf);

            // sigBlock 起始
            long sigBlockStart = cdOffset - 24 - blockSize;

            // 读 ID-Value pairs
            raf.seek(sigBlockStart);
            // Example: cdOffset 10000 and blockSize 976 give sigBlockStart 9000 and footerPos
            // 9984, so 984 bytes are read.
            byte[] sigBlock = new byte[(int)(footerPos - sigBlockStart)];
            raf.readFully(sigBlock);

            // 查找与 block size 相同的 uint64 头，定位 ID-Value pairs 起始
            for (int pos = 0; pos <= sigBlock.length - 8; pos++) {
                // Assembles eight bytes little-endian and looks for the first position equal to
                // blockSize, taking it as the leading size field; if none matches, sigBlockStart
                // stays unchanged.
                long hdr = (sigBlock[pos]&0xFF) | ((long)(sigBlock[pos+1]&0xFF)<<8)
                        | ((long)(sigBlock[pos+2]&0xFF)<<16) | ((long)(sigBlock[pos+3]&0xFF)<<24)
                        | ((long)(sigBlock[pos+4]&0xFF)<<32) | ((long)(sigBlock[pos+5]&0xFF)<<40)
                        | ((long)(sigBlock[pos+6]&0xFF)<<48) | ((long)(sigBlock[pos+7]&0xFF)<<56);
                if (hdr == blockSize) {
                    sigBlockStart += pos;
                    break;
                }
            }
            // 跳过 uint64 头
            raf.seek(sigBlockStart + 8);
            // Walks ID-value pairs until within 28 bytes of the central directory, short of the
            // 24-byte footer.
            while (raf.getFilePointer() < cdOffset - 28) {
                long pairLen = readU64LE(raf);
                int id = readU32LE(raf);
                // Pair length counts the 4-byte id plus the value; example: pairLen 40 gives a
                // 36-byte value.
                int valLen = (int) (pairLen - 4);
                // A negative or over-64 KiB value length ends the scan instead of allocating or
                // seeking wildly.
                if (valLen < 0 || valLen > 65536) break;
                // Only the pair with this id is parsed as UTF-8 JSON carrying guild and promote
                // org ids.
                if (id == GUILD_BLOCK_ID) {
                    byte[] val = new byte[valLen];
                    raf.readFully(val);
                    String json = new String(val, "UTF-8");
                    JsonObject obj = gson.fromJson(json, JsonObject.class);
                    if (obj.has("promote_org_id") && !obj.get("promote_org_id").isJsonNull())
                        promoteOrgId = obj.get("promote_org_id").getAsInt();
                    if (obj.has("guild_id") && !obj.get("guild_id").isJsonNull())
                        guildId = obj.get("guild_id").getAsInt();
                    raf.close();
                    Log.d("CymeTia", "公会配置(SigningBlock): promoteOrgId=" + promoteOrgId + " guildId=" + guildId);
                    return true;
                }
                // Skips the value of a pair with another id to land on the next pair header.
                raf.seek(raf.getFilePointer() + valLen);
            }
            // Reaching the end without the guild id returns false so the assets fallback runs.
            raf.close();
        } catch (Exception e) {
            Log.d("CymeTia", "SigningBlock scan: " + e.getMessage());
        }
        return false;
    }

    private static long findEocd(RandomAccessFile raf, long fileLen) throws IOException {
        // The record is at least 22 bytes and may carry a comment of up to 65535 bytes, so only
        // that tail is read; example: a 1000-byte file reads all 1000 bytes.
        long start = Math.max(0, fileLen - 22 - 65535);
        raf.seek(start);
        int len = (int)(fileLen - start);
        byte[] tail = new byte[len];
        raf.readFully(tail);
        // Scans backward from the last place a full record fits, so the record nearest the end is
        // chosen.
        for (int i = len - 22; i >= 0; i--) {
            if (tail[i]==0x50 && tail[i+1]==0x4B && tail[i+2]==0x05 && tail[i+3]==0x06)
                return start + i;
        }
        return -1;
    }

    /**
     * Builds an unsigned little-endian 64-bit value; example: bytes 0x10 then seven zeros give 16.
     */
    private static long readU64LE(RandomAccessFile raf) throws IOException {
        return (raf.readByte()&0xFFL) | ((long)(raf.readByte()&0xFF)<<8)
                | ((long)(raf.readByte()&0xFF)<<16) | ((long)(raf.readByte()&0xFF)<<24)
                | ((long)(raf.readByte()&0xFF)<<32) | ((long)(raf.readByte()&0xFF)<<40)
                | ((long)(raf.readByte()&0xFF)<<48) | ((long)(raf.readByte()&0xFF)<<56);
    }

    /**
     * Little-endian 32-bit read returned as int, so values with the top bit set come back
     * negative.
     */
    private static int readU32LE(RandomAccessFile raf) throws IOException {
        return (raf.readByte()&0xFF) | ((raf.readByte()&0xFF)<<8)
                | ((raf.readByte()&0xFF)<<16) | ((raf.readByte()&0xFF)<<24);
    }

    /** 缓存的平台 Logo（网络线程加载） */
    public volatile static Bitmap sCachedLogoBitmap;
}
