/*
 * Holds one wallpaper record built from a JSON object by parse, which reads every field with
 * JSONObject's opt getters, so a missing key gives 0, false or an empty string instead of
 * throwing. The cover, file and preview links go through firstUrl and uploadsUrl, which keep
 * absolute links and turn relative paths into links under the site base read from Prefs. The
 * instance helpers then class the item as video, derive a display aspect ratio from its resolution
 * text, and test whether it costs nothing.
 */
package com.landelor.wallpaper.model;

import android.content.Context;

import com.landelor.wallpaper.util.Prefs;

import org.json.JSONObject;

public class WallpaperItem {
    public long id;
    public String title = "";
    public String username = "";
    public String coverUrl = "";
    public String fileUrl = "";
    public String previewUrl = "";
    public String resolution = "";
    public String category = "";
    public String subcategory = "";
    public String sub2 = "";
    public String status = "";
    public int downloads;
    public double priceKc;
    public boolean deleted;

    public static WallpaperItem parse(Context ctx, JSONObject o) {
        WallpaperItem w = new WallpaperItem();
        w.id = o.optLong("id");
        w.title = o.optString("title");
        // When "username" is absent the "author" value is used, and when both are absent the
        // result is empty.
        w.username = o.optString("username", o.optString("author"));
        w.resolution = o.optString("resolution");
        w.category = o.optString("category");
        w.subcategory = o.optString("subcategory");
        w.sub2 = o.optString("sub2");
        w.status = o.optString("status");
        w.downloads = o.optInt("downloads");
        w.priceKc = o.optDouble("price_kc", 0);
        // Only the number 1 marks the item deleted; 0, any other number or a missing key leaves it
        // false.
        w.deleted = o.optInt("is_deleted", 0) == 1;
        w.coverUrl = firstUrl(ctx, o, "cover_url", "cover_path");
        w.fileUrl = firstUrl(ctx, o, "file_url", "file_path");
        w.previewUrl = firstUrl(ctx, o, "preview_url", "preview_path");
        return w;
    }

    // Prefers the absolute URL field, otherwise builds one from the relative path field.
    private static String firstUrl(Context ctx, JSONObject o, String urlKey, String pathKey) {
        String u = o.optString(urlKey, "");
        // The literal text "null" counts as absent, like an empty string, so the path key is tried
        // instead.
        if (u != null && !u.isEmpty() && !"null".equals(u)) return u;
        String p = o.optString(pathKey, "");
        return uploadsUrl(ctx, p);
    }

    public static String uploadsUrl(Context ctx, String p) {
        if (p == null || p.isEmpty() || "null".equals(p)) return "";
        // Values starting with "http" (https included) pass through unchanged.
        if (p.startsWith("http")) return p;
        String base = Prefs.siteUrl(ctx);
        // substring(2) drops the two dots and keeps the slash, so "../img/a.jpg" becomes base +
        // "/img/a.jpg".
        if (p.startsWith("../")) return base + p.substring(2);
        // Any other relative value sits under uploads, so "a.jpg" becomes base + "/uploads/a.jpg".
        return base + "/uploads/" + p;
    }

    public boolean isVideo() {
        // The "dynamic" category counts as video whatever the file extension; otherwise the
        // extension test ignores case.
        if ("dynamic".equals(this.category)) return true;
        String f = fileUrl.toLowerCase();
        return f.endsWith(".mp4") || f.endsWith(".mov") || f.endsWith(".webm") || f.endsWith(".avi");
    }

    public float aspect() {
        try {
            // The 'x' must have at least one character before it; "1920 X 1080" lowercases and
            // trims to 1920/1080 ≈ 1.78, while non-numeric parts throw, are caught and give 16:9.
            int xPos = resolution.toLowerCase().indexOf('x');
            if (xPos > 0) {
                int w = Integer.parseInt(resolution.substring(0, xPos).trim());
                int h = Integer.parseInt(resolution.substring(xPos + 1).trim());
                if (w > 0 && h > 0) return (float) w / h;
            }
        } catch (Exception ignore) {}
        return 16f / 9f;
    }

    public boolean isFree() {
        // A missing price_kc parses as 0, so the item counts as free, as does any negative price.
        return priceKc <= 0.0;
    }
}
