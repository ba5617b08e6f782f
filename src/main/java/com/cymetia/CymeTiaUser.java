package com.cymetia;

import com.google.gson.annotations.SerializedName;

/** 登录用户，字段与服务端登录应答一致 */
public class CymeTiaUser {
    @SerializedName("account_id")
    public String accountId;

    @SerializedName("player_name")
    public String playerName;

    @SerializedName("token")
    public String token;

    /** 过期时间（秒） */
    @SerializedName("expire_at")
    public long expireAt;
}
