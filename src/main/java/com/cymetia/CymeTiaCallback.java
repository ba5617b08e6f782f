package com.cymetia;

/** SDK 结果回调，code 为 0 表示成功 */
public interface CymeTiaCallback {
    void onProtocolEnd(boolean isAgree);

    void onInitFinished(int code, String msg);

    void onLoginFinished(int code, String msg, CymeTiaUser user);

    void onPayFinished(int code, String msg, CymeTiaPay pay);

    void onUpRoleFinished(int code, String msg);

    void onLogoutFinished(int code, String msg);

    void onExitFinished(int code, String msg);

    /** 登录流程（绑定手机、实名、子账号）全部完成 */
    void onFlowComplete();
}
