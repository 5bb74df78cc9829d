package com.landelor.wallpaper.util;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.landelor.wallpaper.api.ApiCallback;
import com.landelor.wallpaper.api.ApiClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class UiUtils {

    public static void toast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    /** K币数额：整数不带小数，其余最多两位，如 10、12.5 */
    public static String kc(double v) {
        return String.format(Locale.US, "%.2f", v).replaceAll("\\.?0+$", "");
    }

    public static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** 按位置加载公告：有内容时显示卡片，否则隐藏 */
    public static void loadAnnouncement(Context c, String position, View card, TextView text) {
        card.setVisibility(View.GONE);
        Map<String, String> p = new HashMap<>();
        p.put("position", position);
        ApiClient.get(c, "announcement", p, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                String content = data.optString("content");
                text.setText(content);
                card.setVisibility(content.isEmpty() ? View.GONE : View.VISIBLE);
            }
            @Override public void onError(String message) { }
        });
    }
}
