package com.cymetia;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CymeTiaConfig {
    /** 游戏名称 */
    @SerializedName("game_name")
    public String gameName;

    /** 游戏 Logo URL */
    @SerializedName("game_logo")
    public String gameLogo;

    /** H5 基础地址 */
    @SerializedName("h5_base")
    public String h5Base;

    /** 横版开屏图 URL */
    @SerializedName("heng_splash_url")
    public String hengSplashUrl;

    /** 竖版开屏图 URL */
    @SerializedName("shu_splash_url")
    public String shuSplashUrl;

    /** 浮标配置 */
    @SerializedName("float_button")
    public CymeTiaFloatConfig floatButton;

    /** 是否启用充值 */
    @SerializedName("enable_recharge")
    public boolean enableRecharge;

    /** 是否启用客服 */
    @SerializedName("enable_customer_service")
    public boolean enableCustomerService;

    /** 是否要求实名认证 */
    @SerializedName("require_realname")
    public boolean requireRealname;

    /** 游戏 ID */
    @SerializedName("game_id")
    public int gameId;

    /** 平台名称 */
    @SerializedName("platform_name")
    public String platformName;

    /** 平台 Logo URL */
    @SerializedName("platform_logo")
    public String platformLogo;

    /** 主题色 */
    @SerializedName("theme_color")
    public String themeColor;

    /** 用户协议 URL */
    @SerializedName("agreement_url")
    public String agreementUrl;

    /** 隐私政策 URL */
    @SerializedName("privacy_url")
    public String privacyUrl;

    /** 公告 URL */
    @SerializedName("notice_url")
    public String noticeUrl;

    /** 登录模式 */
    @SerializedName("login_mode")
    public String loginMode;

    /**
     * 浮标配置
     */
    public static class CymeTiaFloatConfig {
        /** 是否显示浮标 */
        public boolean enabled;

        /** 浮标位置 */
        public String position;

        /** 浮标大小 */
        public int size;

        /** 浮标主色 */
        public String color;

        /** 浮标图标 URL */
        public String icon;

        /** 浮标菜单项列表 */
        public List<CymeTiaFloatMenuItem> menuItems;
    }

    /**
     * 浮标菜单项
     */
    public static class CymeTiaFloatMenuItem {
        /** 菜单项 ID */
        public String id;

        /** 菜单项标题 */
        public String title;

        /** 菜单项图标 URL */
        public String icon;

        /** 菜单项类型 */
        public String type;

        /** 菜单项跳转 URL */
        public String url;

        /** 菜单项是否启用 */
        public boolean enabled;
    }
}
