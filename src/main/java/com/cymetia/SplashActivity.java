/*
 * Shows a full-screen splash for a fixed 3 seconds after an optional image download, then tells
 * CymeTia through onSplashEnd and closes. The orientation and image addresses come from intent
 * extras. A loading spinner sits under a full-screen image that starts hidden. A background thread
 * downloads and decodes the image and posts the result to the main-thread handler, which reveals
 * the image only if decoding worked and then starts the countdown. With no usable address, the
 * countdown starts at once.
 */
package com.cymetia;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Splash 开屏页
 *
 * 策略：只有图片加载完成后才显示图片，否则始终显示加载动画。
 */
public class SplashActivity extends Activity {

    private LinearLayout loadingView;
    private ImageView splashView;
    /**
     * This handler is bound to the main looper so that download results and the countdown run on
     * the UI thread, where views may be changed; the download thread posts through it instead of
     * touching views itself.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 根据 is_landscape 锁定屏幕方向
        boolean isLandscape = getIntent().getBooleanExtra("is_landscape", false);
        // The sensor variants lock the screen to landscape or portrait but still allow either
        // rotation of that orientation, following the device sensor.
        setRequestedOrientation(isLandscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // 全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        String splashUrl = getIntent().getStringExtra("splash_url");
        String logoUrl = getIntent().getStringExtra("logo_url");

        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(0xFFFFFFFF);

        // 1. 加载动画（始终在底层）
        loadingView = new LinearLayout(this);
        loadingView.setOrientation(LinearLayout.VERTICAL);
        loadingView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        loadingParams.gravity = Gravity.CENTER;
        loadingView.setLayoutParams(loadingParams);

        ProgressBar progressBar = new ProgressBar(this);
        // The 48 by 48 size here is in raw pixels, unlike the text margin below, which goes
        // through dp().
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(48, 48);
        progressBar.setLayoutParams(pbParams);
        loadingView.addView(progressBar);

        TextView loadingText = new TextView(this);
        loadingText.setText("加载中…");
        loadingText.setTextSize(14);
        loadingText.setTextColor(0xFF999999);
        loadingText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(12);
        loadingText.setLayoutParams(textParams);
        loadingView.addView(loadingText);

        root.addView(loadingView);

        // 2. 图片展示层（初始隐藏，加载成功后才显示）
        splashView = new ImageView(this);
        splashView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashView.setVisibility(View.GONE);
        // This view is added after the loading view, so the FrameLayout draws it on top; once
        // visible with CENTER_CROP, it covers the spinner completely.
        root.addView(splashView);

        setContentView(root);

        // 下载图片（splash_url 为空时使用 logo_url）
        String imageUrl = (splashUrl != null && !splashUrl.isEmpty())
                ? splashUrl
                : ((logoUrl != null && !logoUrl.isEmpty()) ? logoUrl : null);

        // An empty string counts as missing. With splash_url empty and logo_url set, the logo is
        // downloaded; when both are null or empty, no thread starts.
        if (imageUrl != null) {
            new Thread(() -> {
                Bitmap bitmap = null;
                try {
                    URL httpUrl = new URL(imageUrl);
                    URLConnection conn = httpUrl.openConnection();
                    // Each timeout is 5 seconds, so a stalled server delays the start of the
                    // 3-second countdown; the splash lasts for the download time plus 3 seconds.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null for data it cannot decode, which then takes the
                    // same path as a failed download.
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                } catch (Exception e) {
                    // 下载失败 → bitmap 保持 null
                }
                final Bitmap finalBitmap = bitmap;
                handler.post(() -> onImageLoaded(finalBitmap));
            }).start();
        } else {
            // 无图片地址，展示加载动画持续到倒计时结束
            startCountdown();
        }
    }

    /**
     * 图片加载完成回调。
     * <p>成功 → 展示图片；失败 → 保持动画。</p>
     * 无论成功失败，3 秒后自动调用 onSplashEnd。
     */
    private void onImageLoaded(Bitmap bitmap) {
        // A null bitmap leaves the spinner showing for the whole countdown.
        if (bitmap != null) {
            loadingView.setVisibility(View.GONE);
            splashView.setImageBitmap(bitmap);
            splashView.setVisibility(View.VISIBLE);
        }
        // 无论成功失败，显示时长固定 3 秒
        startCountdown();
    }

    /**
     * 固定 3 秒倒计时后通知 SDK 并关闭页面
     */
    private void startCountdown() {
        handler.postDelayed(() -> {
            // onSplashEnd is reported before finish(), so CymeTia learns that the splash is over
            // as the page closes.
            CymeTia.getInstance().onSplashEnd();
            finish();
        }, 3000);
    }

    /** dp → px */
    private int dp(int value) {
        // The result is truncated toward zero: 12 at density 1.5 gives 18, and 5 at density 1.5
        // gives 7.
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }
}
