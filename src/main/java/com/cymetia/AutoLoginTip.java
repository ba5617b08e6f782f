package com.cymetia;

import android.app.Activity;
import android.app.AlertDialog;

/** 自动登录提示：进入游戏或切换账号 */
public class AutoLoginTip {

    public static void show(Activity activity, String playerName, String accountId) {
        new AlertDialog.Builder(activity)
                .setTitle("欢迎回来")
                .setMessage("玩家：" + playerName + "\n账号：" + accountId)
                .setCancelable(false)
                .setPositiveButton("进入游戏", (d, w) -> CymeTia.getInstance().onAutoLoginConfirmed())
                .setNegativeButton("切换账号", (d, w) -> CymeTia.getInstance().onAutoLoginCancelled())
                .show();
    }
}
