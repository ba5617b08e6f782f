/*
 * Shows a full-screen agreement page built in code and reports the user's choice to CymeTia
 * through onPrivacyResult: true from the agree button, and false from the disagree button or the
 * back key. Each path reports first and then closes the page. The layout is a vertical column with
 * a title, a scrolling body of fixed agreement text, and a row of two buttons.
 */
package com.cymetia;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 隐私协议确认页
 *
 * 通过 CymeTia.getInstance().onPrivacyResult(agree) 返回用户选择结果。
 */
public class PrivacyActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ===== 根布局 =====
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // These padding values, and the sizes in the layout params below, are raw pixels rather
        // than density-scaled units, so spacing looks smaller on denser screens.
        root.setPadding(32, 48, 32, 32);
        root.setBackgroundColor(0xFFFFFFFF);

        // ===== 标题 =====
        TextView titleView = new TextView(this);
        titleView.setText("用户协议与隐私政策");
        titleView.setTextSize(20);
        titleView.setTextColor(0xFF1F2937);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, 0, 0, 24);
        root.addView(titleView);

        // ===== 协议内容（可滚动） =====
        ScrollView scrollView = new ScrollView(this);
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        TextView contentView = new TextView(this);
        contentView.setText(
                "欢迎使用本游戏平台！\n"
                        + "\n"
                        + "请您仔细阅读以下协议：\n"
                        + "\n"
                        + "一、用户服务协议\n"
                        + "1. 本平台为游戏开发者提供账号登录、支付、客服等一站式SDK服务。\n"
                        + "2. 用户需通过手机号或账号密码注册登录，请妥善保管账号信息。\n"
                        + "\n"
                        + "二、隐私政策\n"
                        + "1. 我们仅收集必要的设备标识信息（设备型号、操作系统版本、设备ID）。\n"
                        + "2. 收集的信息仅用于账号登录验证、充值支付处理、游戏服务优化。\n"
                        + "3. 您的信息存储于境内服务器，采用加密传输和数据库加密技术保护。\n"
                        + "4. 未经您明确同意，我们不会将您的个人信息共享给第三方。\n"
                        + "\n"
                        + "三、用户行为规范\n"
                        + "禁止利用平台服务从事违法违规活动。\n"
                        + "\n"
                        + "点击\"同意并继续\"即表示您已阅读并同意以上协议。"
        );
        contentView.setTextSize(14);
        contentView.setTextColor(0xFF4B5563);
        // Each line's height is scaled by 1.3, and then 6 extra pixels are added.
        contentView.setLineSpacing(6, 1.3f);
        contentLayout.addView(contentView);

        scrollView.addView(contentLayout);
        // Height 0 with weight 1 makes the scroll area take all the vertical space left after the
        // title and the button row, so long text scrolls while the buttons stay on screen.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
        root.addView(scrollView, scrollParams);

        // ===== 按钮行 =====
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setPadding(0, 24, 0, 0);

        // 不同意按钮
        Button disagreeBtn = new Button(this);
        disagreeBtn.setText("不同意");
        disagreeBtn.setTextColor(0xFF6B7280);
        disagreeBtn.setBackgroundColor(0xFFF3F4F6);
        // The choice is reported to CymeTia before finish(), so the result is delivered even as
        // the page closes.
        disagreeBtn.setOnClickListener(v -> {
            // 入参 false：不同意协议
            CymeTia.getInstance().onPrivacyResult(false);
            finish();
        });
        LinearLayout.LayoutParams disagreeParams = new LinearLayout.LayoutParams(
                0, 100, 1.0f);
        disagreeParams.setMargins(0, 0, 12, 0);
        buttonRow.addView(disagreeBtn, disagreeParams);

        // 同意并继续按钮
        Button agreeBtn = new Button(this);
        agreeBtn.setText("同意并继续");
        agreeBtn.setTextColor(0xFFFFFFFF);
        agreeBtn.setBackgroundColor(0xFF3B82F6);
        // The agree path mirrors the disagree handler: it reports true, then closes.
        agreeBtn.setOnClickListener(v -> {
            // 入参 true：同意协议
            CymeTia.getInstance().onPrivacyResult(true);
            finish();
        });
        LinearLayout.LayoutParams agreeParams = new LinearLayout.LayoutParams(
                0, 100, 1.0f);
        buttonRow.addView(agreeBtn, agreeParams);

        root.addView(buttonRow);

        setContentView(root);
    }

    /** 返回键关闭页面，视同不同意 */
    @Override
    public void onBackPressed() {
        // The refusal is reported before super.onBackPressed(), which finishes the activity, so
        // the result is sent while the page is still open.
        CymeTia.getInstance().onPrivacyResult(false);
        super.onBackPressed();
    }
}
