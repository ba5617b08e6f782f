package com.cymetia.internal;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 平台接口客户端：JSON 请求体，后台线程发送，结果回到主线程。
 * 应答格式 {"code","msg","data"}，data 以 JSON 字符串交给回调。
 */
public class ApiClient {

    public interface Callback {
        void onSuccess(int code, String msg, String dataJson);

        void onFail(int code, String msg);
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private volatile String baseUrl;
    private volatile String token;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** 携带登录 token 的请求 */
    public void post(String path, Map<String, Object> data, Callback cb) {
        post(path, data, true, cb);
    }

    public void post(String path, Map<String, Object> data, boolean withToken, Callback cb) {
        final String url = baseUrl + path;
        final String body = gson.toJson(data);
        final String tk = withToken ? token : null;
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (tk != null && !tk.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + tk);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    mainHandler.post(() -> cb.onFail(status, "HTTP " + status));
                    return;
                }
                String text;
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    text = out.toString("UTF-8");
                }
                JsonObject res = gson.fromJson(text, JsonObject.class);
                int code = res.get("code").getAsInt();
                String msg = res.has("msg") && !res.get("msg").isJsonNull() ? res.get("msg").getAsString() : "";
                JsonElement data2 = res.get("data");
                String dataJson = data2 != null && !data2.isJsonNull() ? data2.toString() : null;
                mainHandler.post(() -> cb.onSuccess(code, msg, dataJson));
            } catch (Exception e) {
                mainHandler.post(() -> cb.onFail(-1, "网络错误: " + e.getMessage()));
            }
        });
    }
}
