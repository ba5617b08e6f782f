package com.cymetia.internal;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** 设备信息；设备无法提供的字段返回 "" */
public class DeviceInfo {

    public static String getDeviceModel() {
        return Build.MODEL != null ? Build.MODEL : "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    }

    public static String getDeviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /** 本机第一个非回环 IPv4 地址 */
    public static String getLocalIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) return addr.getHostAddress();
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** Android 6 起应用读不到真实 MAC */
    public static String getMac(Context ctx) { return ""; }

    /** 广告 ID 需 Google Play 服务 */
    public static String getAdid(Context ctx) { return ""; }

    /** Android 10 起普通应用读不到 IMEI */
    public static String getImei(Context ctx) { return ""; }

    /** OAID 需厂商 MSA SDK */
    public static String getOaid(Context ctx) { return ""; }
}
