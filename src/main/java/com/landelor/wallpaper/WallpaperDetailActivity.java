/*
 * Shows one wallpaper's details from intent extras and downloads the full file into the cache for
 * a preview. From there the user can set it as the system wallpaper, save it to the public
 * Downloads folder, or crop a region and then set or save that. Every action first passes
 * requireLoginThen. If price is above zero and Prefs has no purchase recorded for fileUrl,
 * spendThen posts a spend request and runs the action only if that request succeeds. Decoding,
 * compression and region cropping run on plain background threads and return to the main thread
 * through runOnUiThread before touching views. The shared busy flag blocks overlapping spends or
 * downloads, and pendingCropSave tells the permission callback which save to resume.
 */
package com.landelor.wallpaper;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.landelor.wallpaper.api.ApiCallback;
import com.landelor.wallpaper.api.ApiClient;
import com.landelor.wallpaper.util.CropOverlay;
import com.landelor.wallpaper.util.GestureImageView;
import com.landelor.wallpaper.util.ImageLoader;
import com.landelor.wallpaper.util.Prefs;
import com.landelor.wallpaper.util.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class WallpaperDetailActivity extends AppCompatActivity {

    /**
     * Copied from the launching intent in onCreate; fileUrl names the cache file and is also the
     * key for purchase records in Prefs.
     */
    private long wallpaperId;
    private String title, author, resolution, coverUrl, fileUrl;
    /**
     * Any value above zero makes the set, download and crop actions charge through spendThen,
     * unless Prefs already records fileUrl as purchased.
     */
    private double price;

    private TextView btnDownload;
    private TextView btnSet;
    private ProgressBar progressPreview;
    private GestureImageView ivImg;
    private LinearLayout bottomBar;
    /**
     * True while a spend request or a doSave download runs; spendThen, prepareAndSet and doSave
     * return early while it is set, and their callbacks clear it.
     */
    private boolean busy = false;

    // 裁剪
    private CropOverlay cropOverlay;
    private LinearLayout cropBar;
    private TextView btnCropCancel, btnCropDone;
    private TextView chipRatio916, chipRatio921, chipRatio34;
    /**
     * Stays null until the preview download succeeds, so onCropDone refuses to crop before then.
     */
    private File fullFile;          // 缓存的原图文件
    /**
     * Replaced by each finished crop; doCropSave reads it from a worker thread.
     */
    private Bitmap croppedBmp;      // 裁剪结果（持有，用于保存/设壁纸）
    private boolean pendingCropSave = false; // 裁剪保存前若正等存储权限
    /**
     * Set only when the cached file decodes to a bitmap; enterCropMode refuses to start otherwise.
     */
    private boolean isImage = false;
    /**
     * Decides whether a ratio chip opens crop mode or only reshapes the current selection.
     */
    private boolean cropMode = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        Intent in = getIntent();
        wallpaperId = in.getLongExtra("id", 0);
        title = in.getStringExtra("title");
        author = in.getStringExtra("author");
        resolution = in.getStringExtra("resolution");
        coverUrl = in.getStringExtra("cover");
        fileUrl = in.getStringExtra("file");
        price = in.getDoubleExtra("price", 0);
        String category = in.getStringExtra("category");
        String subcategory = in.getStringExtra("subcategory");
        int downloads = in.getIntExtra("downloads", 0);

        ImageButton btnBack = findViewById(R.id.btnBack);
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvAuthor = findViewById(R.id.tvAuthor);
        TextView tvCategory = findViewById(R.id.tvCategory);
        TextView tvMeta = findViewById(R.id.tvMeta);
        btnDownload = findViewById(R.id.btnDownload);
        btnSet = findViewById(R.id.btnSet);
        ivImg = findViewById(R.id.ivImg);
        cropOverlay = findViewById(R.id.cropOverlay);
        progressPreview = findViewById(R.id.progressPreview);
        bottomBar = findViewById(R.id.bottomBar);
        cropBar = findViewById(R.id.cropBar);
        btnCropCancel = findViewById(R.id.btnCropCancel);
        btnCropDone = findViewById(R.id.btnCropDone);
        chipRatio916 = findViewById(R.id.chipRatio916);
        chipRatio921 = findViewById(R.id.chipRatio921);
        chipRatio34 = findViewById(R.id.chipRatio34);

        tvTitle.setText(title);
        tvAuthor.setText(author);
        tvCategory.setText(category + " / " + subcategory);
        tvMeta.setText("分辨率 " + (resolution.isEmpty() ? "未知" : resolution) + "  ·  " + downloads + " 人使用");

        btnBack.setOnClickListener(v -> finish());

        btnCropCancel.setOnClickListener(v -> exitCropMode());
        btnCropDone.setOnClickListener(v -> onCropDone());
        // Ratios are width over height, so 9f / 16f = 0.5625 gives a tall selection; the first tap
        // enters crop mode and later taps only change the ratio.
        chipRatio916.setOnClickListener(v -> applyCropRatio(9f / 16f, chipRatio916));
        chipRatio921.setOnClickListener(v -> applyCropRatio(9f / 21f, chipRatio921));
        chipRatio34.setOnClickListener(v -> applyCropRatio(3f / 4f, chipRatio34));

        // The download button charges inline here, while the set button charges inside
        // prepareAndSet.
        btnSet.setOnClickListener(v -> requireLoginThen(this::prepareAndSet));
        btnDownload.setOnClickListener(v -> requireLoginThen(() -> {
            if (price > 0 && !Prefs.isPurchased(this, fileUrl)) spendThen(this::saveToDownloads);
            else saveToDownloads();
        }));

        // Started at once so that fullFile and the crop bar are ready as early as possible.
        loadPreview();
    }

    /** 下载原图到缓存 → 展示 → 解锁裁剪条 */
    private void loadPreview() {
        // Without a file URL nothing is previewed, and the crop bar stays hidden.
        if (fileUrl == null || fileUrl.isEmpty()) return;
        progressPreview.setVisibility(View.VISIBLE);
        // Same cache path that setWallpaper and doSave build, so all three use one cache location
        // per wallpaper.
        File f = cacheFileFor(fileUrl);
        ImageLoader.get(this).downloadFile(fileUrl, f, (file, err) -> {
            // The download can finish after the screen has closed; views are not touched then.
            if (isFinishing() || isDestroyed()) return;
            if (err != null || file == null) {
                progressPreview.setVisibility(View.GONE);
                UiUtils.toast(this, "预览加载失败：" + err);
                return;
            }
            fullFile = file;
            // 1440 caps the decoded width for the preview; decodeSampled picks a power-of-two
            // sample size to get near it.
            decodeSampled(file, 1440, bmp -> {
                progressPreview.setVisibility(View.GONE);
                // A null bitmap means the file did not decode as an image, so isImage stays false
                // and cropping stays locked.
                if (bmp != null) {
                    isImage = true;
                    ivImg.setImageBitmap(bmp);
                    cropBar.setVisibility(View.VISIBLE); // 仅图片可裁剪
                } else if (coverUrl != null && !coverUrl.isEmpty()) {
                    // 解码不出图片：退回封面图展示，不支持裁剪
                    ImageLoader.get(this).load(coverUrl, ivImg);
                }
            });
        });
    }

    // ---------------- 裁剪 ----------------

    private void applyCropRatio(float ratio, TextView chip) {
        if (!cropMode) { enterCropMode(ratio, chip); return; }
        markRatioChip(chip);
        cropOverlay.setRatio(ratio, 1f);
    }

    private void markRatioChip(TextView chip) {
        // Only the chip passed in is highlighted, and the other two are reset to the normal style.
        TextView[] all = {chipRatio916, chipRatio921, chipRatio34};
        for (TextView t : all) {
            boolean on = (t == chip);
            t.setBackgroundResource(on ? R.drawable.bg_chip_selected : R.drawable.bg_chip);
            t.setTextColor(getColor(on ? R.color.on_primary : R.color.text_main));
            t.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void enterCropMode(float ratio, TextView chip) {
        // Cropping needs a decoded bitmap preview; without one, crop mode is never entered.
        if (!isImage) { UiUtils.toast(this, "动态壁纸暂不支持裁剪"); return; }
        cropMode = true;
        markRatioChip(chip);
        // Gestures are frozen and the image refit so the displayed rectangle stays fixed while the
        // overlay is in use; onCropDone relies on this for its coordinate mapping.
        ivImg.setGestureEnabled(false);
        ivImg.fitCenter();
        // Deferred with post so the display rectangle is read on a later pass of the main loop,
        // after this method has returned.
        ivImg.post(() -> {
            RectF dr = ivImg.getDisplayRect();
            if (dr == null) return;
            // 初始选区：显示区中心 80%
            RectF crop = new RectF(dr);
            // Example: a 1000x2000 display rect is inset by 100 and 200 on each side, which leaves
            // a centred 800x1600 selection before the ratio is applied.
            crop.inset(dr.width() * 0.1f, dr.height() * 0.1f);
            // The overlay is limited to the image's on-screen area, so the selection cannot leave
            // the picture.
            cropOverlay.setLimit(dr);
            cropOverlay.setRect(crop);
            cropOverlay.setRatio(ratio, 1f);
            cropOverlay.setVisibility(View.VISIBLE);
        });
        cropOverlay.postInvalidate();
        findViewById(R.id.cropActions).setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Runs on cancel and after a successful crop; it restores gestures and refits the image.
     */
    private void exitCropMode() {
        cropMode = false;
        cropOverlay.setVisibility(View.GONE);
        findViewById(R.id.cropActions).setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        ivImg.setGestureEnabled(true);
        ivImg.fitCenter();
    }

    private void onCropDone() {
        RectF dr = ivImg.getDisplayRect();
        if (dr == null || fullFile == null) { UiUtils.toast(this, "原图未就绪"); return; }
        RectF sel = cropOverlay.getRect();

        // 用 bounds 求原图真实尺寸，把显示坐标映射回原图像素
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // Bounds-only decode: it reads the original's width and height without loading its pixels.
        BitmapFactory.decodeFile(fullFile.getAbsolutePath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            UiUtils.toast(this, "原图不是图片，无法裁剪");
            return;
        }
        // Example: a 4000x3000 original shown as 1000x750 gives a scale of 4, so a selection edge
        // 100 px from dr.left maps to pixel 400.
        float scaleX = opts.outWidth / dr.width();
        float scaleY = opts.outHeight / dr.height();
        // Results are clamped to the original's bounds, so a selection touching the frame cannot
        // yield negative or oversized coordinates.
        int left = (int) Math.max(0, (sel.left - dr.left) * scaleX);
        int top = (int) Math.max(0, (sel.top - dr.top) * scaleY);
        int right = (int) Math.min(opts.outWidth, (sel.right - dr.left) * scaleX);
        int bottom = (int) Math.min(opts.outHeight, (sel.bottom - dr.top) * scaleY);
        // Regions under 8 pixels on either side are rejected before any decoding starts.
        if (right - left < 8 || bottom - top < 8) { UiUtils.toast(this, "裁剪区域太小"); return; }
        Rect src = new Rect(left, top, right, bottom);

        // Disabled until the worker posts back, so repeated taps cannot start a second region
        // decode.
        btnCropDone.setEnabled(false);
        btnCropDone.setText("处理中…");
        new Thread(() -> {
            Bitmap out = null;
            try {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(fullFile.getAbsolutePath(), false);
                BitmapFactory.Options bo = new BitmapFactory.Options();
                int dim = Math.max(src.width(), src.height());
                int inSample = 1;
                while (dim / (inSample * 2) >= 2048) inSample *= 2; // 按长边降采样，减半后仍不低于 2048 才继续
                bo.inSampleSize = inSample;
                out = decoder.decodeRegion(src, bo);
                decoder.recycle();
            } catch (Exception e) {
                out = null;
            }
            final Bitmap result = out;
            // Back on the main thread, the button is restored whether or not the crop worked.
            runOnUiThread(() -> {
                btnCropDone.setEnabled(true);
                btnCropDone.setText("完成裁剪");
                if (result == null) { UiUtils.toast(this, "裁剪失败"); return; }
                exitCropMode();
                offerCropped(result);
            });
        }).start();
    }

    private void offerCropped(Bitmap result) {
        // Kept in a field because the dialog's actions can run later, after a spend request or a
        // permission prompt.
        croppedBmp = result;
        new AlertDialog.Builder(this)
                .setTitle("裁剪完成")
                .setMessage("对裁剪后的壁纸执行什么操作？")
                .setPositiveButton("设为壁纸", (d, w) -> requireLoginThen(this::prepareCroppedSet))
                .setNegativeButton("下载", (d, w) -> requireLoginThen(this::prepareCroppedSave))
                .setNeutralButton("取消", null)
                .show();
    }

    private void prepareCroppedSet() {
        // Same purchase check as the main buttons, keyed by fileUrl, so cropping a wallpaper
        // already bought costs nothing more.
        if (price > 0 && !Prefs.isPurchased(this, fileUrl)) spendThen(this::applyCroppedSet);
        else applyCroppedSet();
    }

    private void applyCroppedSet() {
        if (croppedBmp == null) return;
        try {
            WallpaperManager.getInstance(this).setBitmap(croppedBmp);
            UiUtils.toast(this, "已将裁剪结果设为手机壁纸");
            // The download is reported only after the wallpaper was actually set.
            reportDownload();
        } catch (Exception e) {
            UiUtils.toast(this, "设置失败：" + e.getMessage());
        }
    }

    private void prepareCroppedSave() {
        if (price > 0 && !Prefs.isPurchased(this, fileUrl)) spendThen(this::applyCroppedSave);
        else applyCroppedSave();
    }

    private void applyCroppedSave() {
        if (croppedBmp == null) return;
        // Only API 28 and below need the legacy write permission; newer versions write through
        // MediaStore in copyToDownloads.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            // Tells onRequestPermissionsResult to resume the crop save instead of doSave when
            // permission is granted.
            pendingCropSave = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            return;
        }
        doCropSave();
    }

    private void doCropSave() {
        UiUtils.toast(this, "正在保存…");
        new Thread(() -> {
            try {
                // The bitmap is written as a JPEG at quality 95 into the cache dir, copied to
                // Downloads, then removed.
                File tmp = File.createTempFile("crop_", ".jpg", getCacheDir());
                FileOutputStream fos = new FileOutputStream(tmp);
                // JPEG at quality 95 is compressed off the main thread; only the copy to Downloads
                // runs on the UI thread.
                croppedBmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                fos.close();
                runOnUiThread(() -> {
                    String name = copyToDownloads(tmp);
                    // The temp file is deleted whether or not the copy worked.
                    tmp.delete();
                    if (name != null) {
                        UiUtils.toast(this, "已保存到 Download/4K壁纸/" + name);
                        reportDownload();
                    } else UiUtils.toast(this, "保存失败");
                });
            } catch (Exception e) {
                runOnUiThread(() -> UiUtils.toast(this, "保存失败"));
            }
        }).start();
    }

    /** 未登录→跳登录；已登录直接执行 */
    private void requireLoginThen(Runnable next) {
        // A logged-out user is sent to LoginActivity, and the action is dropped; it must be tapped
        // again after logging in.
        if (!Prefs.isLoggedIn(this)) {
            UiUtils.toast(this, "请先登录");
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        next.run();
    }

    /** 扣 K 币，成功后回调 next。失败不往下走。 */
    private void spendThen(Runnable next) {
        // A second tap while a spend request is pending is ignored.
        if (busy) return;
        busy = true;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("action", "set_wallpaper");
        p.put("author", author == null ? "" : author);
        p.put("wallpaper_id", String.valueOf(wallpaperId));
        // The type is always sent as static, also for cropped results.
        p.put("type", "static");
        ApiClient.post(this, "spend", p, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                busy = false;
                // Stores the balance the server returns and records fileUrl as purchased, so later
                // actions on this wallpaper skip charging.
                Prefs.setKc(WallpaperDetailActivity.this, data.optDouble("remaining", 0));
                Prefs.addPurchased(WallpaperDetailActivity.this, fileUrl);
                UiUtils.toast(WallpaperDetailActivity.this,
                        "已支付 " + UiUtils.kc(data.optDouble("cost", 0)) + " K币");
                next.run();
            }
            // On error, busy is cleared and next is never run, so nothing is set or saved.
            @Override public void onError(String msg) { busy = false; UiUtils.toast(WallpaperDetailActivity.this, msg); }
        });
    }

    /**
     * Fire-and-forget: both callbacks are empty, so a failed report is silent.
     */
    private void reportDownload() {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("action", "report_download");
        r.put("wallpaper_id", String.valueOf(wallpaperId));
        ApiClient.post(this, "report_download", r, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) { }
            @Override public void onError(String msg) { }
        });
    }

    /** 设置按钮：未购买先扣费 → 再设壁纸 */
    private void prepareAndSet() {
        if (busy) return;
        if (price > 0 && !Prefs.isPurchased(this, fileUrl)) spendThen(this::setWallpaper);
        else setWallpaper();
    }

    private void setWallpaper() {
        if (fileUrl == null || fileUrl.isEmpty()) { UiUtils.toast(this, "壁纸文件缺失"); return; }
        // The button stays disabled until resetSetBtn runs after the attempt ends.
        btnSet.setText("正在设置…"); btnSet.setEnabled(false);
        File f = cacheFileFor(fileUrl);
        ImageLoader.get(this).downloadFile(fileUrl, f, (file, err) -> {
            if (err != null || file == null) {
                resetSetBtn();
                UiUtils.toast(this, "下载失败：" + err);
                return;
            }
            // The wallpaper uses a larger width cap, 2560, than the 1440 preview.
            decodeSampled(file, 2560, bmp -> {
                try {
                    WallpaperManager.getInstance(this).setBitmap(bmp);
                    UiUtils.toast(this, "已设为手机壁纸");
                    reportDownload();
                } catch (Exception e) {
                    UiUtils.toast(this, "设置失败：" + e.getMessage());
                }
                // Reached after both success and failure, so the button always comes back.
                resetSetBtn();
            });
        });
    }

    private void resetSetBtn() { btnSet.setText("设为壁纸"); btnSet.setEnabled(true); }

    /** 后台解码并按上限等比降采样，主线程回调 */
    private interface BmpCallback { void onReady(Bitmap bmp); }
    /**
     * A bounds-only decode reads the width first, then a second decode loads the pixels with that
     * sample size; only the width drives the sample.
     */
    private void decodeSampled(File file, int max, BmpCallback cb) {
        new Thread(() -> {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), o);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            int sample = 1;
            while (o.outWidth / (sample * 2) >= max) sample *= 2;
            o2.inSampleSize = sample;
            // RGB_565 stores 2 bytes per pixel instead of 4 and drops the alpha channel.
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), o2);
            // bmp is null when the file is not a decodable image; callers check for that.
            runOnUiThread(() -> cb.onReady(bmp));
        }).start();
    }

    // ---------------- 下载到手机目录 ----------------

    private void saveToDownloads() {
        if (fileUrl != null && !fileUrl.isEmpty()) {
            // This legacy permission path shares request code 100 with applyCroppedSave.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                return;
            }
            doSave();
        } else {
            UiUtils.toast(this, "壁纸文件缺失");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only code 100, which both save paths use; pendingCropSave decides which one
        // resumes.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingCropSave) { pendingCropSave = false; doCropSave(); }
                else doSave();
            } else {
                // On a refusal the pending crop save is also dropped, so a later grant will not
                // start it.
                pendingCropSave = false;
                UiUtils.toast(this, "未授予存储权限，无法保存");
            }
        }
    }

    private void doSave() {
        if (busy) return;
        busy = true;
        btnDownload.setText("下载中…"); btnDownload.setEnabled(false);
        File f = cacheFileFor(fileUrl);
        ImageLoader.get(this).downloadFile(fileUrl, f, (file, err) -> {
            // busy and the button are reset before the outcome is checked, so both failure and
            // success release them.
            busy = false;
            btnDownload.setText("下载"); btnDownload.setEnabled(true);
            if (err != null || file == null) {
                UiUtils.toast(this, "下载失败：" + err);
                return;
            }
            String name = copyToDownloads(file);
            if (name != null) {
                UiUtils.toast(this, "已保存到 Download/4K壁纸/" + name);
                reportDownload();
            } else {
                UiUtils.toast(this, "保存失败");
            }
        });
    }

    private File cacheFileFor(String url) {
        // Example: id 42 and a URL ending in "/img/b.jpg" give "wp_42_b.jpg" in the cache
        // directory.
        String name = "wp_" + wallpaperId + "_" + url.substring(url.lastIndexOf('/') + 1);
        return new File(getCacheDir(), name);
    }

    private String copyToDownloads(File src) {
        // Example: title "Sea: Blue", resolution "3840x2160" and source "wp_42_b.png" give "Sea_
        // Blue_3840x2160.png"; an empty resolution becomes "4K".
        String display = sanitize(title) + "_" + (resolution.isEmpty() ? "4K" : resolution)
                + extOf(src.getName());
        try {
            // On Android 10 and later, the file goes through MediaStore into Download/4K壁纸 without
            // the legacy storage permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, display);
                cv.put(MediaStore.Downloads.MIME_TYPE, mime(display));
                cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/4K壁纸");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A null insert result counts as a failure and returns null.
                if (uri == null) return null;
                try (OutputStream os = getContentResolver().openOutputStream(uri);
                     FileInputStream in = new FileInputStream(src)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
                }
            } else {
                // Older versions write straight into the public Downloads folder; FileOutputStream
                // overwrites any existing file of the same name.
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "4K壁纸");
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, display);
                try (FileInputStream in = new FileInputStream(src);
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                }
            }
            // Returns the display name so callers can show where the file went.
            return display;
        } catch (Exception e) {
            // Any I/O or provider error turns into null, which callers report as a failed save.
            return null;
        }
    }

    private static String sanitize(String s) {
        // A null title becomes "wallpaper"; each of the characters \ / : * ? " < > | is replaced
        // by an underscore.
        return s == null ? "wallpaper" : s.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private static String extOf(String name) {
        int i = name.lastIndexOf('.');
        // Example: "wp_42_b.webp" gives ".webp"; a name with no dot falls back to ".jpg".
        return i >= 0 ? name.substring(i) : ".jpg";
    }

    /**
     * The MIME type comes only from the extension; anything other than png or webp is labelled
     * JPEG.
     */
    private static String mime(String name) {
        String l = name.toLowerCase();
        if (l.endsWith(".png")) return "image/png";
        if (l.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }
}
