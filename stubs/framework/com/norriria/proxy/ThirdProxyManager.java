/*
 * Stand-in for the game's aggregation framework, which can't be had here. The framework loads
 * an adapter such as com.norriria.usrcck.Manager and calls it; this class carries only the members
 * that Manager uses. Each result method writes one log line under the tag "ThirdProxy", which the
 * start and the tests read.
 */
package com.norriria.proxy;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

public abstract class ThirdProxyManager {
    public static final String LOG_TAG = "ThirdProxy";

    protected Activity mActivity;
    protected ProxyRole mProxyRole;

    public boolean protocol() { return false; }
    public void initSDK(Context context) {}
    public void login() {}
    public void logout() {}
    public void switchAccount() {}
    public void updateRole(ProxyRole proxyRole) { mProxyRole = proxyRole; }
    public void pay(ProxyRole proxyRole, ProxyPay proxyPay) {}
    public void onAppCreate(Application application) {}
    public void attachBaseContext(Application application, Context base) {}
    public void showFloat(boolean show) {}
    public boolean exit() { return false; }
    public void onActivityStart() {}
    public void onActivityRestart() {}
    public void onActivityResume() {}
    public void onActivityPause() {}
    public void onActivityStop() {}
    public void onActivityDestroy() {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onConfigurationChanged(Application application, Configuration newConfig) {}
    public void onActivityConfigurationChanged(Configuration newConfig) {}
    public void onNewIntent(Intent intent) {}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    public void onWindowFocusChanged(boolean hasFocus) {}
    public void onTerminate(Application application) {}

    protected String newError(int code, String msg) {
        return code + " " + msg;
    }

    protected void onInit(boolean success, String error) {
        Log.i(LOG_TAG, "onInit(" + success + ", " + error + ")");
    }

    protected void onProtocol(boolean agree) {
        Log.i(LOG_TAG, "onProtocol(" + agree + ")");
    }

    protected void onLogin(boolean success, ProxyLoginInfo info, String error) {
        Log.i(LOG_TAG, "onLogin(" + success + ", " + info + ", " + error + ")");
    }

    protected void onUpdateRole(boolean success, ProxyRole role, String error) {
        Log.i(LOG_TAG, "onUpdateRole(" + success + ", " + error + ")");
    }

    protected void onPay(boolean success, String fxOrderId, String error) {
        Log.i(LOG_TAG, "onPay(" + success + ", " + fxOrderId + ", " + error + ")");
    }

    protected void onLogout(boolean success, String error) {
        Log.i(LOG_TAG, "onLogout(" + success + ", " + error + ")");
    }
}
