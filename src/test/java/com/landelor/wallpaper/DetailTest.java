package com.landelor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.landelor.wallpaper.util.CropOverlay;
import com.landelor.wallpaper.util.GestureImageView;
import com.landelor.wallpaper.util.Prefs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8 and 9: view, set, download and crop a paid wallpaper. */
public class DetailTest extends AppHarness {
    private Bitmap systemWallpaper() { return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM); }

    private int saves() { return shadowOf(app.getContentResolver()).getInsertStatements().size(); }

    @Test public void paidWallpaperNeedsLoginAndIsChargedOnceForSetAndDownload() throws Exception {
        signUp("alice", "alice@example.com", "secret1");
        seed("山", image("a.jpg", 1200, 2400, Color.RED, Color.BLUE), null);
        Prefs.setToken(app, "");
        WallpaperDetailActivity d = openFirst();
        assertNotNull(((GestureImageView) d.findViewById(R.id.ivImg)).getDrawable());
        assertEquals("分辨率 1200x2400  ·  0 人使用", text(d, R.id.tvMeta));
        click(d, R.id.btnSet);
        awaitToast("请先登录");
        assertStarted(d, LoginActivity.class);

        signUp("bob", "bob@example.com", "secret2");
        click(d, R.id.btnDownload);
        awaitToast("K币余额不足，请先充值");
        assertEquals(0, saves());
        recharge(15);
        click(d, R.id.btnSet);
        awaitToast("已设为手机壁纸");
        assertEquals(1200, systemWallpaper().getWidth());
        assertEquals(5, Prefs.getKc(app), 0);
        click(d, R.id.btnDownload);
        awaitToast("已保存到 Download/4K壁纸/山_1200x2400.jpg");
        assertEquals("Download/4K壁纸", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.RELATIVE_PATH));
        await(() -> wallpaper(0).optInt("downloads") == 2);
        assertEquals(5, Prefs.getKc(app), 0);
    }

    @Test public void cropRegionIsDecodedThenSetOrDownloadedChargingOnce() throws Exception {
        signUp("alice", "alice@example.com", "secret1");
        seed("山", image("a.png", 1200, 2400, Color.RED, Color.BLUE), null);
        signUp("bob", "bob@example.com", "secret2");
        recharge(10);
        WallpaperDetailActivity d = openFirst();
        CropOverlay overlay = d.findViewById(R.id.cropOverlay);
        click(d, R.id.chipRatio916);
        await(() -> overlay.getVisibility() == View.VISIBLE);
        assertEquals(9f / 16f, overlay.getRect().width() / overlay.getRect().height(), 0.01f);
        assertEquals(View.GONE, d.findViewById(R.id.bottomBar).getVisibility());
        click(d, R.id.chipRatio921);
        assertEquals(9f / 21f, overlay.getRect().width() / overlay.getRect().height(), 0.01f);
        click(d, R.id.chipRatio34);
        assertEquals(d.getColor(R.color.on_primary), ((android.widget.TextView) d.findViewById(R.id.chipRatio34)).getCurrentTextColor());
        assertEquals(d.getColor(R.color.text_main), ((android.widget.TextView) d.findViewById(R.id.chipRatio916)).getCurrentTextColor());

        // the selection maps back to source pixels: 1200 px shown over the display rect's width
        RectF shown = ((GestureImageView) d.findViewById(R.id.ivImg)).getDisplayRect();
        RectF sel = overlay.getRect();
        float scale = 1200 / shown.width();
        int left = (int) ((sel.left - shown.left) * scale), right = (int) ((sel.right - shown.left) * scale);
        click(d, R.id.btnCropDone);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("已将裁剪结果设为手机壁纸");
        Bitmap crop = systemWallpaper();
        assertEquals(right - left, crop.getWidth(), 1);
        assertEquals(crop.getWidth() * 4 / 3f, crop.getHeight(), 2);
        int border = 600 - left;
        assertTrue(near(crop.getPixel(border - 3, crop.getHeight() / 2), Color.RED));
        assertTrue(near(crop.getPixel(border + 3, crop.getHeight() / 2), Color.BLUE));
        assertEquals(0, Prefs.getKc(app), 0);

        click(d, R.id.chipRatio916);
        click(d, R.id.btnCropDone);
        await(() -> ShadowDialog.getLatestDialog() != first);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitToast("已保存到 Download/4K壁纸/山_1200x2400.jpg");
        assertEquals(1, saves());
        await(() -> wallpaper(0).optInt("downloads") == 2);
    }

    @Test public void fileNoImageDecoderReadsShowsItsCoverAtFullWidthNotTheHomeThumbnail() throws Exception {
        signUp("alice", "alice@example.com", "secret1");
        File clip = Files.write(tmp.newFile("v.mp4").toPath(), "no image".getBytes()).toFile();
        seed("海", clip, image("c.jpg", 2160, 2880, Color.RED, Color.BLUE));
        ImageView preview = tapFirst().findViewById(R.id.ivImg);
        await(() -> preview.getDrawable() != null);
        // the home cell holds the 540 px wide decode; the preview decodes again for 1080
        assertEquals(1080, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
    }
}
