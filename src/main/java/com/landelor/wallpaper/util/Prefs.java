/*
 * Keeps session and app settings in one private SharedPreferences file behind static helpers that
 * each accept any Context. String setters store "" for null, so those getters never return null,
 * and isLoggedIn follows from a non-empty token. Writes use apply, which updates memory at once
 * and saves to disk in the background.
 */
package com.landelor.wallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    /**
     * Uses the application context so the preferences object never holds an activity.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("k4_wallpaper", Context.MODE_PRIVATE);
    }

    /**
     * Logged in simply means a non-empty token; setToken with null therefore logs out.
     */
    public static boolean isLoggedIn(Context c) { return !getToken(c).isEmpty(); }
    public static String getToken(Context c) { return sp(c).getString("token", ""); }
    public static void setToken(Context c, String t) { sp(c).edit().putString("token", t == null ? "" : t).apply(); }
    public static String getUsername(Context c) { return sp(c).getString("username", ""); }
    public static void setUsername(Context c, String u) { sp(c).edit().putString("username", u == null ? "" : u).apply(); }
    public static String getAvatar(Context c) { return sp(c).getString("avatar", ""); }
    public static void setAvatar(Context c, String a) { sp(c).edit().putString("avatar", a == null ? "" : a).apply(); }

    public static double getKc(Context c) {
        // Doubles are stored as their raw long bits because SharedPreferences has no double type;
        // an absent key gives bits 0, which decode to 0.0.
        return Double.longBitsToDouble(sp(c).getLong("kc", 0));
    }
    public static void setKc(Context c, double v) {
        sp(c).edit().putLong("kc", Double.doubleToRawLongBits(v)).apply();
    }

    public static String getApiBase(Context c) {
        return sp(c).getString("api_base", "https://www.wallpaper-host.example/api.php");
    }
    public static void setApiBase(Context c, String base) { sp(c).edit().putString("api_base", base).apply(); }

    /** api.php 所在目录的站点地址(从 api_base 推算) */
    public static String siteUrl(Context c) {
        String base = getApiBase(c);
        // A base of host/app/api.php gives host/app; when the suffix is absent or at index 0 the
        // whole base is returned.
        int idx = base.lastIndexOf("/api.php");
        return idx > 0 ? base.substring(0, idx) : base;
    }

    public static String getLoginBg(Context c) { return sp(c).getString("login_bg", ""); }
    public static void setLoginBg(Context c, String bg) { sp(c).edit().putString("login_bg", bg == null ? "" : bg).apply(); }

    /** 静态资源价格，默认 10 */
    public static double getKcStatic(Context c) {
        // The default is the bit pattern of 10.0, so an unset value reads as 10.
        return Double.longBitsToDouble(sp(c).getLong("kc_static", Double.doubleToRawLongBits(10.0)));
    }
    public static void setKcStatic(Context c, double v) {
        sp(c).edit().putLong("kc_static", Double.doubleToRawLongBits(v)).apply();
    }

    /** 已购买的 ID 集合 */
    public static java.util.Set<String> getPurchased(Context c) {
        java.util.Set<String> raw = sp(c).getStringSet("purchased_static", new java.util.HashSet<>());
        // Returns a copy, since the set from getStringSet must not be modified; callers may change
        // the copy freely.
        return new java.util.HashSet<>(raw);
    }
    public static boolean isPurchased(Context c, String productId) {
        return productId != null && getPurchased(c).contains(productId);
    }
    public static void addPurchased(Context c, String productId) {
        if (productId == null || productId.isEmpty()) return;
        SharedPreferences p = sp(c);
        // A fresh set is written because changes to the returned instance are not reliably saved;
        // adding an existing ID leaves the set unchanged.
        java.util.Set<String> set = new java.util.HashSet<>(p.getStringSet("purchased_static", new java.util.HashSet<>()));
        set.add(productId);
        p.edit().putStringSet("purchased_static", set).apply();
    }
}
