/*
 * Adapts CymeTia to the ThirdProxyManager interface. Protocol, init, login, logout, role upload
 * and payment calls are forwarded to CymeTia, and CymeTia's callback results are turned back into
 * the base class's onInit, onLogin, onPay and onLogout reports. onAppCreate must run first,
 * because it registers the callback and starts CymeTia's init with the AppID and AppKey read from
 * the bst_params.json asset. Fields carry state between calls and callbacks: the init handshake,
 * the user from a successful login until the flow completes, the last login failure message, and
 * the order being paid.
 */
package com.norriria.usrcck;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.norriria.proxy.ProxyLoginInfo;
import com.norriria.proxy.ProxyPay;
import com.norriria.proxy.ProxyRole;
import com.norriria.proxy.ThirdProxyManager;
import com.norriria.usrcck.util.AssetsUtils;
import com.cymetia.CymeTia;
import com.cymetia.CymeTiaCallback;
import com.cymetia.CymeTiaPay;
import com.cymetia.CymeTiaRole;
import com.cymetia.CymeTiaUser;

import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * CymeTia 接入，参数读取自 assets 中的 bst_params.json
 */
public class Manager extends ThirdProxyManager {

    private static final String TAG = "[NorriRia]";

    /**
     * Init handshake state: initSDK() and onInitFinished() can arrive in either order, and
     * whichever comes second reports onInit. 1 means the SDK result came first and is held in
     * initSuccess/initMsg; 2 means initSDK() came first and the callback reports directly.
     */
    // 0：未开始；1：SDK 已回调初始化结果；2：initSDK 已调用，等待回调
    private int initState = 0;
    private boolean initSuccess;
    private String initMsg;
    private String loginMsg;
    private boolean isProtocol;
    private ProxyPay mProxyPay;
    private CymeTiaUser cymeTiaUser;

    @Override
    public boolean protocol() {
        // Marks that the protocol step ran, so initSDK will not call start() a second time and
        // onProtocolEnd will forward an agreement.
        Log.e(TAG, "protocol:");
        isProtocol =  true;
        CymeTia.getInstance().start();
        return true;
    }

    @Override
    public void initSDK(Context context) {
        Log.e(TAG, "initSDK - isProtocol:");
        if (isProtocol) {
            // For example, protocol() starts CymeTia and the SDK reports code 0 before initSDK
            // runs, which leaves initState at 1 and initSuccess true; this branch then reports
            // onInit(true). If initSDK comes first instead, initState becomes 2 and onInitFinished
            // does the reporting.
            if (initState == 1) {
                if (initSuccess) {
                    onInit(true, newError(1, "init success"));
                } else {
                    onInit(false, newError(0, TextUtils.isEmpty(initMsg) ? "init fail" : initMsg));
                }
            } else {
                initState = 2;
            }
        } else {
            // Without an earlier protocol() call, CymeTia is started here. initState is set to 2
            // before start() runs, so a callback fired during start() still finds the waiting
            // state and reports directly.
            initState = 2;
            CymeTia.getInstance().start();
        }
    }

    @Override
    public void login() {
        Log.e(TAG, "login yyyy mActivity:" + mActivity);
        CymeTia.getInstance().login();
    }

    @Override
    public void logout() {
        CymeTia.getInstance().logout();
    }

    @Override
    public void switchAccount() {
        // Switching accounts is only a logout; its outcome reaches the caller through
        // onLogoutFinished.
        logout();
    }

    @Override
    public void updateRole(ProxyRole proxyRole) {
        super.updateRole(proxyRole);

        Log.e(TAG, "updateRole -- proxyRole:" + proxyRole.toString());

        String serverid= proxyRole.getServerid();
        String servername= proxyRole.getServername();
        String rolename= proxyRole.getRolename();
        String roleid= proxyRole.getRoleid();
        String rolelevel= proxyRole.getRolelevel();
        String viplevel= proxyRole.getViplevel();
        String rolepower=proxyRole.getRolepower();
        String profession=proxyRole.getProfession(); //角色职业名
        String eventname=proxyRole.getEventname();
        CymeTiaRole information = new CymeTiaRole();
        information.roleId = roleid;
        information.roleName = rolename;
        information.roleLevel = rolelevel;
        information.serverId = serverid;
        information.serverName = servername;
        information.fightingCapacity = rolepower;
        information.roleVip = viplevel;
        information.profession = profession;
        information.gender = CymeTiaRole.Gender.unknown;
        // The keyword checks run in this order, and the first match wins. 创建角色 maps to create,
        // 进入游戏 to online, 角色升级 to levelUp and 退出游戏 to offline, while a name containing both 进 and
        // 升级 maps to online. An empty or null name gives unknown.
        if (!TextUtils.isEmpty(eventname)) {
            if (eventname.contains("创") || eventname.contains("建")) {
                information.uploadType = CymeTiaRole.Event.create;
            } else if (eventname.contains("开") || eventname.contains("进")) {
                information.uploadType = CymeTiaRole.Event.online;
            } else if (eventname.contains("升级")) {
                information.uploadType = CymeTiaRole.Event.levelUp;
            } else if (eventname.contains("退") || eventname.contains("销")) {
                information.uploadType = CymeTiaRole.Event.offline;
            } else {
                information.uploadType = CymeTiaRole.Event.other;
            }
        } else {
            information.uploadType = CymeTiaRole.Event.unknown;
        }

        CymeTia.getInstance().onUpRole(information);

        // Reported as success as soon as the data is handed to CymeTia. onUpRoleFinished only logs
        // and never changes this result.
        onUpdateRole(true, mProxyRole, newError(1, "update role success"));
    }

    @Override
    public void pay(final ProxyRole proxyRole, final ProxyPay proxyPay) {

        Log.e(TAG, "pay -- proxyRole:" + proxyRole.toString());
        Log.e(TAG, "pay -- proxyPay:" + proxyPay.toString());

        // Only the latest order is kept. onPayFinished reads its order id for the result, so each
        // callback is matched to whichever pay() ran last.
        mProxyPay = proxyPay;
        // Yuan to integer cents, taken from the amount's decimal digits so that 19.99 gives "1999";
        // any fraction of a cent is dropped. For example, 6.5 gives "650".
        String price = "" + BigDecimal.valueOf(proxyPay.getOrder_amount()).movePointRight(2).intValue();
        Log.e(TAG, "pay -- price:" + price);
        String goodsid = proxyPay.getGoods_id();
        String goodsName = proxyPay.getGoods_name();
        String serverid= proxyRole.getServerid();
        String servername= proxyRole.getServername();
        String rolename= proxyRole.getRolename();
        String roleid= proxyRole.getRoleid();

        CymeTiaPay pay = new CymeTiaPay();
        //以下参数传给 CymeTia
        //产品id
        pay.productId = goodsid;
        //产品名称
        pay.productName = goodsName;
        //产品单价，单位分；
        pay.productPrice = price;
        //区服id
        pay.serverId = serverid;
        //区服名称
        pay.serverName = servername;
        //角色id
        pay.roleId = roleid;
        //角色名
        pay.roleName = rolename;
        //透传订单号
        pay.extInfo = proxyPay.getFx_order_id();

        // The payment result arrives later in onPayFinished, not from this call.
        CymeTia.getInstance().createRecharge(pay);
    }

    @Override
    public void onAppCreate(Application application) {
        super.onAppCreate(application);
        Log.e(TAG, "onAppCreate:");

        // 注册 SDK 回调
        CymeTia.getInstance().setCallback(new CymeTiaCallback() {
            @Override
            public void onProtocolEnd(boolean isAgree) {
                // Only an agreement made after protocol() was called is forwarded; a refusal
                // reports nothing here.
                if (isAgree){
                    if (isProtocol){
                        onProtocol(true);
                    }
                }
            }

            @Override
            public void onInitFinished(int code, String msg) {
                Log.e(TAG, "onInitFinished i:" + code + " -- s:" + msg);
                Log.e(TAG, "isProtocol:" + isProtocol);
                // The message is stored for both outcomes so that initSDK can reuse it when it
                // reports a held failure; a null or empty message becomes "init fail".
                initMsg = msg;
                // code == 0 means success. Any other code is failure.
                if (code == 0) {
                    initSuccess = true;
                    if (initState == 2) {
                        onInit(true, newError(1, "init success"));
                    } else {
                        initState = 1;
                    }
                } else {
                    initSuccess = false;
                    if (initState == 2) {
                        onInit(false, newError(0, TextUtils.isEmpty(initMsg) ? "init fail" : initMsg));
                    } else {
                        initState = 1;
                    }
                }
            }

            @Override
            public void onLoginFinished(int code, String msg, CymeTiaUser cymeTiaUser) {
                Log.e(TAG, "onLoginFinished i:" + code + " -- s:" + msg + " -- d:" + (cymeTiaUser != null ? cymeTiaUser.accountId : null) + " -- t:" + (cymeTiaUser != null ? cymeTiaUser.token : null));
                // A successful login is only held here, and onFlowComplete turns it into the
                // onLogin report. On failure, the message is kept for that same report.
                if (code == 0) {
                    // 登录结果在 onFlowComplete 中回调
                    Manager.this.cymeTiaUser = cymeTiaUser;
                } else {
                    loginMsg = msg;
                }
            }

            @Override
            public void onPayFinished(int code, String msg, CymeTiaPay cymeTiaPay) {
                Log.e(TAG, "onPayFinished i:" + code + " -- s:" + msg);
                if (code == 0) {
                    onPay(true, mProxyPay.getFx_order_id(), newError(1, "支付成功"));
                } else {
                    onPay(false, mProxyPay.getFx_order_id(), newError(0, msg));
                }
            }

            @Override
            public void onUpRoleFinished(int code, String msg) {
                Log.e(TAG, "onUpRoleFinished i:" + code + " -- s:" + msg);
            }

            @Override
            public void onLogoutFinished(int code, String msg) {
                Log.e(TAG, "onLogoutFinished i:" + code + " -- s:" + msg);
                if (code == 0) {
                    // Success reports an empty message, and failure passes on the SDK's message.
                    onLogout(true, newError(1, ""));
                } else {
                    onLogout(false, newError(0, msg));
                }
            }

            @Override
            public void onExitFinished(int code, String msg) {
                Log.e(TAG, "onExitFinished i:" + code + " -- s:" + msg);
            }

            @Override
            public void onFlowComplete() {
                // The user is cleared before reporting, so each successful login is reported once.
                // A later flow without a new successful login reports failure with the stored
                // loginMsg.
                if (cymeTiaUser != null) {
                    try {
                        String openId = cymeTiaUser.accountId;
                        cymeTiaUser = null;
                        ProxyLoginInfo proxyLoginInfo = new ProxyLoginInfo();
                        proxyLoginInfo.setUid(openId);
                        JSONObject jsonObject = new JSONObject();
                        // The uid is the account id, and ext is a JSON object with a single token
                        // field, taken from getSubToken() rather than from the token in the login
                        // result.
                        String token = CymeTia.getInstance().getSubToken();
                        jsonObject.put("token", token);
                        proxyLoginInfo.setExt(jsonObject.toString());
                        Log.e(TAG, "login mActivity:" + mActivity);
                        onLogin(true, proxyLoginInfo, newError(1, "login success"));
                    } catch (Exception e) {
                        Log.e(TAG, "login onFinish error:" + mActivity, e);
                        // Any exception while building the login info, such as one from the JSON
                        // put, becomes a login failure with a fixed message.
                        onLogin(false, null, newError(0, "login error"));
                    }
                } else {
                    onLogin(false, null, newError(0, loginMsg));
                }
            }
        });

        try {
            // 从 assets 读取 bst_params.json
            String jsonStr = AssetsUtils.readAssetsString(application, "bst_params.json");
            JSONObject jsonObject = new JSONObject(jsonStr);

            // optString returns an empty string when a key is absent, so a missing AppID or AppKey
            // still reaches init() as empty text.
            String platformAppId = jsonObject.optString("AppID");
            String platformAppKey = jsonObject.optString("AppKey");

            Log.e(TAG, "onAppCreate config -- appId:" + platformAppId);

            CymeTia.getInstance().init(application, platformAppId, platformAppKey);
        } catch (Exception e) {
            // A missing or malformed asset lands here; the error is logged, and CymeTia's init()
            // is not called.
            Log.e(TAG, "onAppCreate initSDK error:", e);
        }
    }

    // ==================== 以下方法为空实现 ====================
    @Override
    public void attachBaseContext(Application application, Context base) {
    }

    @Override
    public void showFloat(boolean show) {
    }

    @Override
    public boolean exit() {
        // Returns false without calling CymeTia; onExitFinished above only logs.
        return false;
    }

    @Override
    public void onActivityStart() {
        Log.e(TAG, "onActivityStart:" + mActivity);
    }

    @Override
    public void onActivityRestart() {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityStop() {
    }

    /**
     * Forwards to the base class only; none of the shown activity lifecycle overrides do any
     * CymeTia work.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Application application, Configuration newConfig) {
    }

    @Override
    public void onActivityConfigurationChanged(Configuration newConfig) {
        super.onActivityConfigurationChanged(newConfig);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    @Override
    public void onTerminate(Application application) {
    }
}
