/*
 * Loads images into ImageViews off the main thread by checking, in order, a byte-bounded memory
 * cache keyed by URL and target width, a per-URL file in the app cache directory, and the network.
 * Downloaded bytes are written to disk before being decoded with a power-of-two sample size in
 * RGB_565. One shared instance, obtained through get, owns a four-thread pool for disk and network
 * work and a main-looper handler that hands results back to views and callbacks. Each view is
 * tagged with its requested URL, so a late result is shown only if the view still wants that URL.
 */
package com.landelor.wallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.landelor.wallpaper.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 轻量图片加载：内存 LRU + 磁盘缓存 + 解码采样(省内存防 OOM)。
 */
public class ImageLoader {

    /**
     * Created lazily by get and kept for the process lifetime; it is built from the application
     * context so no activity is retained.
     */
    private static ImageLoader instance;

    /**
     * Entries are keyed by "url@width", and because sizeOf returns getByteCount the capacity is a
     * byte budget rather than an entry count.
     */
    private final LruCache<String, Bitmap> memCache;
    private final File diskDir;
    /**
     * Four worker threads are shared by image loads and downloadFile; extra tasks queue while all
     * four are busy.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Bound to the main looper so view updates and callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context ctx, int maxBytes) {
        memCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
        diskDir = new File(ctx.getCacheDir(), "imgs");
        // Created up front so diskPut can open files in it directly.
        if (!diskDir.exists()) diskDir.mkdirs();
    }

    public static synchronized ImageLoader get(Context ctx) {
        if (instance == null) {
            // The budget is an eighth of the heap limit, capped at 64 MB: a 256 MB heap gives 32
            // MB, while a 768 MB heap would give 96 MB and is capped to 64 MB.
            int max = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 64 * 1024 * 1024L);
            instance = new ImageLoader(ctx.getApplicationContext(), max);
        }
        return instance;
    }

    /** 按目标显示宽度计算采样倍率，避免把原图全尺寸解进内存 */
    public static int sampleFor(BitmapFactory.Options opts, int targetWidthPx) {
        // Doubles the sample while one more halving stays at or above the target, so the decode is
        // never narrower than the target: outWidth 4000 and target 1080 gives 4000/2=2000 (sample
        // 2), then 4000/4=1000 stops, returning 2.
        int w = opts.outWidth;
        int inSample = 1;
        // A zero or negative width, as passed by the two-argument load, falls back to 1080.
        if (targetWidthPx <= 0) targetWidthPx = 1080;
        while (w / (inSample * 2) >= targetWidthPx) inSample *= 2;
        return inSample;
    }

    /**
     * Width 0 is cached as "url@0", separately from an explicit 1080 entry even though both decode
     * alike.
     */
    public void load(String url, ImageView view) { load(url, view, 0); }

    /** @param targetWidthPx ImageView 目标显示宽度(px)，用于解码采样 */
    public void load(String url, ImageView view, int targetWidthPx) {
        // Returns without touching the view, so its tag and current image stay as they were.
        if (url == null || url.isEmpty()) return;
        // The tag is set before the cache lookup so any task still pending for an older URL sees a
        // mismatch and does not overwrite.
        view.setTag(R.id.tag_url, url);
        // Each width keeps its own decode, so a thumbnail never stands in for a wider view.
        String key = url + "@" + targetWidthPx;
        Bitmap mem = memCache.get(key);
        // A recycled bitmap cannot be drawn, so it is treated as a miss and reloaded.
        if (mem != null && !mem.isRecycled()) {
            view.setImageBitmap(mem);
            return;
        }
        pool.execute(() -> {
            // The disk file holds raw bytes and is resampled for this width, so one file serves
            // every width.
            Bitmap bmp = diskGet(url, targetWidthPx);
            if (bmp == null) {
                // Any download or decode failure leaves bmp null; nothing is cached and the view
                // keeps its old image.
                try {
                    byte[] data = download(url);
                    // Saved before decoding, so later loads at any width can resample from disk
                    // without the network.
                    diskPut(url, data);
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // The bounds-only pass reads the dimensions without allocating pixels.
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, o);
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize = sampleFor(o, targetWidthPx);
                    // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha.
                    o2.inPreferredConfig = Bitmap.Config.RGB_565;
                    bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
                } catch (Exception ignored) {}
            }
            // Only successful decodes are cached, so a failure is retried on the next load.
            if (bmp != null) memCache.put(key, bmp);
            final Bitmap result = bmp;
            mainHandler.post(() -> {
                // 防止 RecyclerView 复用导致的错位
                if (url.equals(view.getTag(R.id.tag_url)) && result != null) {
                    // Fades in from transparent over 180 ms.
                    view.setAlpha(0f);
                    view.setImageBitmap(result);
                    view.animate().alpha(1f).setDuration(180).start();
                }
            });
        });
    }

    /** 通用文件下载(在线程池中执行,结果回调到主线程) */
    public void downloadFile(String url, File out, FileCallback cb) {
        // Writes the whole body to out, replacing its contents, and bypasses the image caches; the
        // callback runs on the main thread.
        pool.execute(() -> {
            try {
                byte[] data = download(url);
                try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(data); }
                mainHandler.post(() -> cb.onDone(out, null));
            } catch (Exception e) {
                mainHandler.post(() -> cb.onDone(null, e.getMessage()));
            }
        });
    }

    /**
     * On success file is set and err is null; on failure file is null and err holds the exception
     * message, which itself can be null.
     */
    public interface FileCallback { void onDone(File file, String err); }

    /**
     * Blocks and buffers the whole body in memory, so it must run off the main thread.
     */
    public static byte[] download(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(120000);
        // Redirects are handled below: only 301 and 302 are followed, by recursing on the Location
        // header; other codes fail as "HTTP " plus the code.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("User-Agent", "4KWallpaper-Android/1.0");
        int code = conn.getResponseCode();
        if (code == 301 || code == 302) {
            String loc = conn.getHeaderField("Location");
            conn.disconnect();
            if (loc == null) throw new Exception("重定向失败");
            return download(loc);
        }
        if (code != 200) { conn.disconnect(); throw new Exception("HTTP " + code); }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        // The loop ends when read returns -1 at end of stream.
        try (InputStream is = conn.getInputStream()) {
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        } finally { conn.disconnect(); }
        return bos.toByteArray();
    }

    private File diskFile(String url) {
        // The MD5 hex of the URL gives one file per URL regardless of target width.
        return new File(diskDir, md5(url) + ".cache");
    }

    private Bitmap diskGet(String url, int targetWidthPx) {
        File f = diskFile(url);
        // A missing or zero-length file counts as a miss.
        if (!f.exists() || f.length() == 0) return null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sampleFor(o, targetWidthPx);
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
        } catch (Exception e) {
            // A decode exception deletes the file so the next load downloads it again.
            f.delete();
            return null;
        }
    }

    private void diskPut(String url, byte[] data) {
        try {
            // Replaces any existing file for this URL; failures are swallowed so load still
            // decodes the downloaded bytes.
            try (FileOutputStream fos = new FileOutputStream(diskFile(url))) { fos.write(data); }
            trimDisk();
        } catch (Exception ignored) {}
    }

    /** 磁盘缓存超 256MB 时清理最旧文件 */
    private void trimDisk() {
        File[] files = diskDir.listFiles();
        if (files == null) return;
        long total = 0;
        for (File f : files) total += f.length();
        // Nothing is removed until the total passes 256 MB; at 300 MB the target is 100 MB, and
        // the oldest files are deleted until their sizes sum to at least that.
        if (total <= 256L * 1024 * 1024) return;
        // Reads never touch lastModified, so age reflects write time.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long target = total - 200L * 1024 * 1024;
        for (File f : files) {
            if (target <= 0) break;
            target -= f.length();
            f.delete();
        }
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // %02x formats a negative byte as its unsigned value, giving two hex digits per byte.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(s.hashCode());
        }
    }
}
