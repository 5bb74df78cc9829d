package com.landelor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.landelor.wallpaper.api.ApiCallback;
import com.landelor.wallpaper.api.ApiClient;
import com.landelor.wallpaper.util.ImageLoader;
import com.landelor.wallpaper.util.Prefs;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

/** ApiClient's replies and ImageLoader's cache, against the stand-in. */
public class ClientTest extends AppHarness {
    private String error(String action) {
        String[] out = new String[1];
        ApiClient.get(app, action, null, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) { out[0] = "ok"; }
            @Override public void onError(String message) { out[0] = message; }
        });
        await(() -> out[0] != null);
        return out[0];
    }

    @Test public void errorRepliesReachOnError() {
        assertEquals("请先登录", error("profile"));
        assertEquals("未知操作", error("nothing"));
        String site = Prefs.siteUrl(app);
        Prefs.setApiBase(app, site + "/uploads/login_bg.png");
        assertEquals("数据解析失败", error("get_config"));
        Prefs.setApiBase(app, site + "/api.php");
        backend.stop();
        assertEquals("网络连接失败，请稍后重试", error("get_config"));
    }

    @Test public void imageLoaderSamplesAndServesRepeatsFromMemory() throws Exception {
        signUp("alice", "alice@example.com", "secret1");
        seed("山", image("a.jpg", 1200, 2400, Color.RED, Color.BLUE), null);
        String url = Prefs.siteUrl(app) + "/uploads/wallpapers/1.jpg";
        ImageView first = new ImageView(app);
        ImageLoader.get(app).load(url, first, 540);
        await(() -> first.getDrawable() != null);
        assertEquals(600, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());

        new File(tmp.getRoot(), "data/uploads/wallpapers/1.jpg").delete();
        ImageView again = new ImageView(app);
        ImageLoader.get(app).load(url, again, 540);
        assertNotNull(again.getDrawable());
        String[] err = new String[1];
        ImageLoader.get(app).downloadFile(url, new File(tmp.getRoot(), "copy.jpg"), (f, e) -> err[0] = e);
        await(() -> err[0] != null);
        assertEquals("HTTP 404", err[0]);
    }
}
