package com.cymetia.internal;

import android.content.Context;
import android.content.SharedPreferences;

/** 本地保存的登录信息（token、账号 ID、过期时间、玩家名）与隐私协议同意状态 */
public class TokenManager {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_EXPIRE_AT = "expire_at";
    private static final String KEY_PLAYER_NAME = "player_name";
    private static final String KEY_PRIVACY = "privacy_agreed";

    private final SharedPreferences sp;

    public TokenManager(Context ctx) {
        sp = ctx.getSharedPreferences("cymetia_login", Context.MODE_PRIVATE);
    }

    public void saveToken(String token, String accountId, long expireAt, String playerName) {
        sp.edit().putString(KEY_TOKEN, token).putString(KEY_ACCOUNT_ID, accountId)
                .putLong(KEY_EXPIRE_AT, expireAt).putString(KEY_PLAYER_NAME, playerName).apply();
    }

    public String getToken() { return sp.getString(KEY_TOKEN, null); }

    public String getAccountId() { return sp.getString(KEY_ACCOUNT_ID, null); }

    public long getExpireAt() { return sp.getLong(KEY_EXPIRE_AT, 0); }

    public String getPlayerName() { return sp.getString(KEY_PLAYER_NAME, null); }

    public boolean isLoggedIn() {
        String tk = getToken();
        return tk != null && !tk.isEmpty();
    }

    /** 清除登录信息，保留隐私协议同意状态 */
    public void clear() {
        sp.edit().remove(KEY_TOKEN).remove(KEY_ACCOUNT_ID).remove(KEY_EXPIRE_AT).remove(KEY_PLAYER_NAME).apply();
    }

    public boolean hasAgreedPrivacy() { return sp.getBoolean(KEY_PRIVACY, false); }

    public void setPrivacyAgreed() { sp.edit().putBoolean(KEY_PRIVACY, true).apply(); }
}
