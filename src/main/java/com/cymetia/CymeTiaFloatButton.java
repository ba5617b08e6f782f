package com.cymetia;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 悬浮球：加在 Activity 窗口上，点击列出已启用的菜单项 */
public class CymeTiaFloatButton {
    private static final String LABEL = "菜单";

    private final Activity activity;
    private final CymeTiaConfig.CymeTiaFloatConfig cfg;
    private View button;

    public CymeTiaFloatButton(Activity activity, CymeTiaConfig config) {
        this.activity = activity;
        this.cfg = config.floatButton;
    }

    public void show() {
        if (cfg == null || !cfg.enabled || button != null) return;
        float density = activity.getResources().getDisplayMetrics().density;
        int size = (int) ((cfg.size > 0 ? cfg.size : 48) * density);
        int color;
        try {
            color = Color.parseColor(cfg.color);
        } catch (Exception e) {
            color = 0xFF3B82F6;
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);

        Bitmap logo = CymeTia.sCachedLogoBitmap;
        if (logo != null) {
            ImageView iv = new ImageView(activity);
            iv.setImageBitmap(logo);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            button = iv;
        } else {
            TextView tv = new TextView(activity);
            tv.setText(LABEL);
            tv.setTextColor(0xFFFFFFFF);
            tv.setGravity(Gravity.CENTER);
            button = tv;
        }
        button.setBackground(circle);
        button.setContentDescription(LABEL);
        button.setOnClickListener(v -> showMenu());

        String pos = cfg.position != null ? cfg.position : "";
        int gravity = (pos.contains("left") ? Gravity.LEFT : Gravity.RIGHT)
                | (pos.contains("top") ? Gravity.TOP : pos.contains("bottom") ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
        ((ViewGroup) activity.getWindow().getDecorView())
                .addView(button, new FrameLayout.LayoutParams(size, size, gravity));
    }

    public void hide() {
        if (button != null && button.getParent() != null) {
            ((ViewGroup) button.getParent()).removeView(button);
        }
        button = null;
    }

    private void showMenu() {
        final List<CymeTiaConfig.CymeTiaFloatMenuItem> items = new ArrayList<>();
        if (cfg.menuItems != null) {
            for (CymeTiaConfig.CymeTiaFloatMenuItem it : cfg.menuItems) {
                if (it.enabled) items.add(it);
            }
        }
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = items.get(i).title;
        new AlertDialog.Builder(activity)
                .setItems(titles, (d, which) ->
                        CymeTia.getInstance().openWebView(items.get(which).url, items.get(which).title))
                .show();
    }
}
