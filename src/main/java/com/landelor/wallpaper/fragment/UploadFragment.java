/*
 * Lets the user pick a wallpaper file (image or video), copies it into the app cache and rejects
 * it unless it is at least 1920x1080. It then builds a cover image, either through a crop dialog
 * over a downscaled decode or, when decoding fails, through an automatic whole-image cover made on
 * a worker thread. Finally it sends the form fields plus the cover and wallpaper files as one
 * multipart upload. The flow is pick, onFilePicked, loadCoverSource, then showCoverCropDialog or
 * generateCover, and at last submit. All of these share the fields wallpaperFile, coverFile and
 * resolution, and background work compares its captured file with wallpaperFile so results for an
 * older pick are dropped.
 */
package com.landelor.wallpaper.fragment;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.landelor.wallpaper.R;
import com.landelor.wallpaper.api.ApiCallback;
import com.landelor.wallpaper.api.ApiClient;
import com.landelor.wallpaper.util.CropOverlay;
import com.landelor.wallpaper.util.GestureImageView;
import com.landelor.wallpaper.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UploadFragment extends Fragment {

    private EditText etTitle;
    /**
     * The six keyword inputs are filled by index from kwIds in onViewCreated, and submit joins
     * their values in this same order.
     */
    private final EditText[] etKws = new EditText[6];
    private Spinner spSub;
    private Spinner spSub2;
    private TextView btnPickFile;
    private TextView tvFileInfo;
    private TextView btnSubmit;
    private ProgressBar progress;

    /**
     * These lists back the two spinner adapters, which wrap these same list instances, so adding
     * entries and calling notifyDataSetChanged is enough to update a spinner.
     */
    private final List<String> subCats = new ArrayList<>();
    private final List<String> sub2Cats = new ArrayList<>();

    /**
     * coverFile is set by saveCoverBitmap or generateCover, and wallpaperFile by onFilePicked. A
     * successful upload resets both to null.
     */
    private File coverFile;
    private File wallpaperFile;
    /**
     * This default is also the fallback value of detectResolution, so a file whose size cannot be
     * read is recorded as 1920x1080 and passes the minimum-size check.
     */
    private String resolution = "1920x1080";

    /**
     * The launcher is registered as a field initializer because registerForActivityResult must run
     * before the fragment is created. A null uri, as when the picker is cancelled, and a detached
     * fragment are both ignored.
     */
    private final ActivityResultLauncher<String> picker =
            registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
                if (uri != null && isAdded()) onFilePicked(uri);
            });

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upload, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        etTitle      = view.findViewById(R.id.etTitle);
        int[] kwIds = {R.id.etKw1, R.id.etKw2, R.id.etKw3, R.id.etKw4, R.id.etKw5, R.id.etKw6};
        for (int i = 0; i < etKws.length; i++) etKws[i] = view.findViewById(kwIds[i]);
        spSub        = view.findViewById(R.id.spSub);
        spSub2       = view.findViewById(R.id.spSub2);
        btnPickFile  = view.findViewById(R.id.btnPickFile);
        tvFileInfo   = view.findViewById(R.id.tvFileInfo);
        btnSubmit    = view.findViewById(R.id.btnSubmit);
        progress     = view.findViewById(R.id.progress);

        // Any MIME type is accepted here. Image versus video is decided later only by the file
        // extension.
        btnPickFile.setOnClickListener(v -> picker.launch("*/*"));
        btnSubmit.setOnClickListener(v -> submit());

        // The subcategory spinner gets one fixed entry. The same string is used as the JSON key
        // when reading second-level categories below.
        subCats.add("手机专享");
        spSub.setAdapter(new ArrayAdapter<String>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, subCats));
        spSub2.setAdapter(new ArrayAdapter<String>(requireContext(),
                android.R.layout.simple_spinner_dropdown_item, sub2Cats));

        // 加载分类列表
        ApiClient.get(requireContext(), "categories", null, new ApiCallback() {
            // The reply is read through the path sub2s, then static, then the fixed subcategory
            // key. A missing level at any point gives null and leaves the second spinner empty.
            // Empty strings and duplicates are skipped.
            @Override public void onSuccess(JSONObject data, String msg) {
                if (!isAdded()) return;
                JSONObject sub2s = data.optJSONObject("sub2s");
                JSONObject statics = sub2s != null ? sub2s.optJSONObject("static") : null;
                org.json.JSONArray arr = statics != null ? statics.optJSONArray("手机专享") : null;

                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        String s = arr.optString(i);
                        if (!s.isEmpty() && !sub2Cats.contains(s)) sub2Cats.add(s);
                    }
                    @SuppressWarnings("unchecked")
                    ArrayAdapter<String> a2 = (ArrayAdapter<String>) spSub2.getAdapter();
                    a2.notifyDataSetChanged();
                    if (!sub2Cats.isEmpty()) spSub2.setSelection(0, false);
                }
            }
            // Failures are silent. The second spinner stays empty, and submit then leaves out the
            // sub2 field.
            @Override public void onError(String msg) {}
        });
    }

    // ── 文件选择 ─────────────────────────────────────────
    private void onFilePicked(Uri uri) {
        // The content is copied to a real file because BitmapFactory.decodeFile and
        // MediaMetadataRetriever.setDataSource below both need a path.
        wallpaperFile = copyToCache(uri, "wallpaper");
        if (wallpaperFile == null) { UiUtils.toast(requireContext(), "文件读取失败"); return; }
        resolution = detectResolution(wallpaperFile.getAbsolutePath());
        int[] rp   = parseResolution(resolution);
        // Width and height are checked separately. For example, 2560x1440 passes, while 1280x720
        // fails, and so does a portrait 1080x1920 because its width is below 1920.
        if (rp[0] < 1920 || rp[1] < 1080) {
            // Both files are cleared, so submit refuses with no file selected and no cover from an
            // earlier pick can be sent.
            wallpaperFile = null;
            coverFile     = null;
            tvFileInfo.setText("");
            UiUtils.toast(requireContext(), "壁纸尺寸不足：宽需≥1920像素、高需≥1080像素（当前 " + resolution + "）");
            return;
        }
        // The old cover is dropped before a new one is made, so until the new cover is saved,
        // coverFile stays null.
        coverFile = null;
        tvFileInfo.setText(wallpaperFile.getName() + "  ·  " + resolution + "  ·  请拖动选择封面区域");
        loadCoverSource();
    }

    /**
     * Splits on "x" and fills the width, then the height. Whatever fails to parse stays 0: "abc"
     * gives {0,0} and "1920x" gives {1920,0}, and both then fail the minimum check.
     */
    private static int[] parseResolution(String res) {
        int[] r = {0, 0};
        try {
            String[] p = res.split("x");
            r[0] = Integer.parseInt(p[0]);
            r[1] = Integer.parseInt(p[1]);
        } catch (Exception ignored) {}
        return r;
    }

    // ── 封面选取 ──────────────────────────────────────────
    private void loadCoverSource() {
        // The picked file is captured so the worker can later check that it is still the current
        // wallpaperFile.
        File picked    = wallpaperFile;
        String wpPath  = wallpaperFile.getAbsolutePath();
        boolean isVid  = isVideoFile(wpPath);

        // Decoding runs off the UI thread. Results go back through runOnUiThread.
        new Thread(() -> {
            Bitmap src = null;
            try {
                if (!isVid) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass reads only the image size, so no pixels are allocated.
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(wpPath, opts);
                    // The sample size doubles while the longer side divided by the next doubling
                    // is still at least 1440. For 4000x3000: 4000/2 = 2000 gives scale 2, then
                    // 4000/4 = 1000 stops the loop, so the image is decoded at 2000x1500.
                    int scale = 1;
                    while (Math.max(opts.outWidth, opts.outHeight) / (scale * 2) >= 1440) scale *= 2;
                    BitmapFactory.Options dec = new BitmapFactory.Options();
                    dec.inSampleSize = scale;
                    src = BitmapFactory.decodeFile(wpPath, dec);
                } else {
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    try {
                        mmr.setDataSource(wpPath);
                        // For videos, the sync frame closest to time 0 becomes the crop source.
                        // The retriever is released in finally even if extraction throws.
                        src = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    } finally { mmr.release(); }
                }
            } catch (Exception ignored) {}

            // The fragment may have been detached while decoding ran off the UI thread. The
            // activity is kept here, since requireActivity throws once the fragment is detached.
            android.app.Activity act = getActivity();
            if (act == null || !isAdded()) return;
            final Bitmap finalSrc = src;

            // Reached when decoding returned null or threw. generateCover then retries with its
            // own decode, still on this worker thread, and sets coverFile on success while this
            // file is still the picked one. A later pick's own worker reports for that pick.
            if (finalSrc == null) {
                boolean ok = generateCover(picked);
                act.runOnUiThread(() -> {
                    // This is skipped when another file has been picked meanwhile, because that
                    // pick's own worker reports its status.
                    if (!isAdded() || !picked.equals(wallpaperFile)) return;
                    String status = ok ? "封面已自动生成" : "封面生成失败";
                    tvFileInfo.setText(wallpaperFile.getName() + "  ·  " + resolution + "  ·  " + status);
                });
            } else {
                act.runOnUiThread(() -> {
                    // The dialog opens only for the pick that is still current, and only while the
                    // fragment is attached.
                    if (isAdded() && picked.equals(wallpaperFile)) showCoverCropDialog(finalSrc);
                });
            }
        }).start();
    }

    /**
     * The check is case-insensitive and uses the extension only. generateCover and
     * detectResolution repeat the same four suffixes, so any change must be made in all three
     * places.
     */
    private static boolean isVideoFile(String path) {
        String lower = path.toLowerCase();
        return lower.endsWith(".mp4") || lower.endsWith(".mov")
                || lower.endsWith(".avi") || lower.endsWith(".webm");
    }

    // ── 封面裁剪对话框 ────────────────────────────────────
    private void showCoverCropDialog(Bitmap src) {
        View v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_cover_crop, null);
        GestureImageView ivImg = v.findViewById(R.id.ivCropImg);
        CropOverlay overlay    = v.findViewById(R.id.cropOverlay);
        ivImg.setImageBitmap(src);
        // The image is fitted once now and again in the layout listener below, once the view has a
        // real size.
        ivImg.fitCenter();

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(v).setCancelable(false).create();
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width  = WindowManager.LayoutParams.MATCH_PARENT;
            // The dialog is full width and 85% of the screen height.
            lp.height = (int)(requireActivity().getResources().getDisplayMetrics().heightPixels * 0.85f);
            dialog.getWindow().setAttributes(lp);
        }

        TextView btnDone   = v.findViewById(R.id.btnCoverDone);
        View btnCancel     = v.findViewById(R.id.btnCoverCancel);
        btnCancel.setOnClickListener(x -> dialog.dismiss());

        btnDone.setOnClickListener(x -> {
            // The code treats this rectangle as where src is drawn, in the same coordinates as the
            // overlay rectangle.
            RectF imgRect = ivImg.getDisplayRect();
            if (imgRect == null || imgRect.width() <= 0) {
                UiUtils.toast(requireContext(), "画面未就绪"); return;
            }
            // 校验：裁剪选区必须被图片显示区域完全包含，否则截图会出现黑边
            RectF overlayRect = overlay.getRect();
            // A 0.5px tolerance lets rounding at the edges pass, so a frame flush with the image
            // border is not rejected.
            if (overlayRect.left < imgRect.left - 0.5f
                    || overlayRect.top   < imgRect.top  - 0.5f
                    || overlayRect.right  > imgRect.right  + 0.5f
                    || overlayRect.bottom > imgRect.bottom + 0.5f) {
                UiUtils.toast(requireContext(), "裁剪框超出图片边界，请双指放大或拖动图片取景");
                return;
            }
            // On-screen offsets are mapped to source pixels. If src is 2000px wide and shown
            // 1000px wide, scaleX is 2, so an overlay 100px right of the image's left edge gives
            // cx = 200.
            float scaleX = src.getWidth() / imgRect.width();
            float scaleY = src.getHeight() / imgRect.height();
            float cx    = (overlayRect.left - imgRect.left) * scaleX;
            float cy    = (overlayRect.top  - imgRect.top)  * scaleY;
            float cw    = overlayRect.width()  * scaleX;
            float ch    = overlayRect.height() * scaleY;

            // The size limit is checked in source pixels, not in on-screen pixels.
            if (cw < 8 || ch < 8) { UiUtils.toast(requireContext(), "选区太小"); return; }

            btnDone.setEnabled(false); btnDone.setText("处理中…");

            // The crop is scaled, up or down, to fit a 1080x1440 box with its aspect ratio kept. A
            // 1500x2000 crop gives 0.72 and an output of 1080x1440. A 600x900 crop gives min(1.8,
            // 1.6) = 1.6 and an output of 960x1440.
            float scl  = Math.min(1080f / cw, 1440f / ch);
            int fW     = Math.round(cw * scl), fH = Math.round(ch * scl);

            Bitmap out = Bitmap.createBitmap(fW, fH, Bitmap.Config.ARGB_8888);
            Canvas c   = new Canvas(out);
            // The canvas is filled black first, so any part of the output that the source does not
            // cover is black.
            c.drawColor(0xFF000000);

            // The source rectangle is clamped to the bitmap. The destination offsets (l - cx) and
            // (t - cy) keep the clamped part where it belongs in the output.
            float l = Math.max(0, cx), t = Math.max(0, cy);
            float r = Math.min(src.getWidth(), cx + cw);
            float b = Math.min(src.getHeight(), cy + ch);
            if (r > l && b > t) {
                android.graphics.Rect     sr = new android.graphics.Rect((int)l, (int)t, (int)r, (int)b);
                RectF dr = new RectF((l - cx) * scl, (t - cy) * scl,
                                     (r - cx) * scl, (b - cy) * scl);
                // Bitmap filtering smooths the scaled drawing.
                c.drawBitmap(src, sr, dr, new Paint(Paint.FILTER_BITMAP_FLAG));
            }

            // Encoding and writing the file happen here on the UI thread. The dialog closes
            // whether or not the save worked, and the status text reports the result.
            boolean ok = saveCoverBitmap(out);
            dialog.dismiss();
            String status = ok ? "封面已生成" : "封面生成失败";
            tvFileInfo.setText(wallpaperFile.getName() + "  ·  " + resolution + "  ·  " + status);
        });

        dialog.show();

        // 布局完成后初始化裁剪框（保证 View 尺寸已知）
        // Views have no size until layout runs, so the frame limit and fit are set here. The
        // listener removes itself first so this runs only once.
        ivImg.getViewTreeObserver().addOnGlobalLayoutListener(
            new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    ivImg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    ivImg.fitCenter();
                    RectF limit = new RectF(0, 0, ivImg.getWidth(), ivImg.getHeight());
                    overlay.setLimit(limit);
                    overlay.setRatio(0.75f, 0.92f);
                    overlay.setFrameInteractive(false);
                    ivImg.setFrameConstraint(overlay.getRect());
                    ivImg.fillFrame();
                    // The overlay is shown only after its limit, ratio and the image constraint
                    // have been set.
                    overlay.setVisibility(View.VISIBLE);
                }
            }
        );
    }

    /**
     * Writes the bitmap as a JPEG at quality 88 to a new unique file under cache/upload. coverFile
     * is set only after the write finishes, and any exception gives false.
     */
    private boolean saveCoverBitmap(Bitmap bmp) {
        try {
            File dir = new File(requireContext().getCacheDir(), "upload");
            // The result of mkdirs is not checked. If the directory is still missing,
            // createTempFile throws, and the catch returns false.
            if (!dir.exists()) dir.mkdirs();
            File out = File.createTempFile("cover_", ".jpg", dir);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 88, fos);
            }
            coverFile = out;
            return true;
        } catch (Exception e) { return false; }
    }

    // ── 封面自动生成（降级路径，无法解码时使用）────────────
    private boolean generateCover(File src) {
        // This fallback covers the whole image with no crop. Its sampling rule is based on width
        // only: for a width of 4000, scale goes 1, 2, 4 (4000/4 = 1000 is not above 1080), so the
        // decode is about 1000px wide. The output is a JPEG at quality 85.
        try {
            Bitmap bmp;
            String name = src.getName().toLowerCase();
            boolean isVid = name.endsWith(".mp4") || name.endsWith(".mov")
                    || name.endsWith(".avi") || name.endsWith(".webm");
            if (isVid) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(src.getAbsolutePath());
                    bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                } finally { mmr.release(); }
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
                int scale = 1;
                while (opts.outWidth / scale > 1080) scale *= 2;
                BitmapFactory.Options dec = new BitmapFactory.Options();
                dec.inSampleSize = scale;
                bmp = BitmapFactory.decodeFile(src.getAbsolutePath(), dec);
            }
            if (bmp == null) return false;
            File dir = new File(requireContext().getCacheDir(), "upload");
            if (!dir.exists()) dir.mkdirs();
            File out = File.createTempFile("cover_", ".jpg", dir);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            }
            // The bitmap is recycled once it has been compressed, because nothing else holds it.
            bmp.recycle();
            // The cover is attached only if src is still the current pick. For an older file it
            // still returns true, and the caller's check on the UI thread hides that status.
            if (src.equals(wallpaperFile)) coverFile = out;
            return true;
        } catch (Exception e) { return false; }
    }

    // ── 工具方法 ──────────────────────────────────────────
    private File copyToCache(Uri uri, String prefix) {
        // The extension is taken from the display name, so the later extension checks see the real
        // type. "clip.MP4" keeps ".MP4", which the lowercase checks still match. A name with no
        // dot gets ".tmp" and is then treated as an image.
        try {
            String name = queryName(uri);
            String ext  = "";
            int dot = name.lastIndexOf('.');
            if (dot >= 0) ext = name.substring(dot);
            File dest   = new File(requireContext().getCacheDir(), "upload");
            if (!dest.exists()) dest.mkdirs();
            File out    = File.createTempFile(prefix + "_", ext.isEmpty() ? ".tmp" : ext, dest);
            try (InputStream is = requireContext().getContentResolver().openInputStream(uri)) {
                if (is == null) return null;
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    // The stream is copied in 16 KB chunks. Both streams are closed by
                    // try-with-resources.
                    byte[] buf = new byte[16384]; int n;
                    while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                }
            }
            return out;
        } catch (Exception e) { return null; }
    }

    /**
     * Returns the provider's DISPLAY_NAME when the column exists and is not null. Otherwise it
     * returns a name built from a timestamp with no extension, so the copy gets ".tmp".
     */
    private String queryName(Uri uri) {
        try (Cursor c = requireContext().getContentResolver()
                .query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0 && !c.isNull(idx)) return c.getString(idx);
            }
        } catch (Exception ignored) {}
        return "file_" + System.currentTimeMillis();
    }

    /**
     * For videos the size comes from metadata, and for images from a bounds-only decode. A missing
     * metadata value makes parseInt throw, and that, like a non-positive image size, ends in the
     * "1920x1080" fallback.
     */
    private String detectResolution(String path) {
        try {
            String lower = path.toLowerCase();
            if (lower.endsWith(".mp4") || lower.endsWith(".mov")
                    || lower.endsWith(".avi") || lower.endsWith(".webm")) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(path);
                    int w = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int h = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    return w + "x" + h;
                } finally { mmr.release(); }
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            if (opts.outWidth > 0 && opts.outHeight > 0) return opts.outWidth + "x" + opts.outHeight;
        } catch (Exception ignored) {}
        return "1920x1080";
    }

    // ── 提交 ─────────────────────────────────────────────
    private void submit() {
        // The title is checked first, then the file. Both checks return before any UI change, so
        // nothing needs to be restored on these paths.
        String title = etTitle.getText().toString().trim();
        if (title.isEmpty())       { UiUtils.toast(requireContext(), "请输入壁纸标题"); return; }
        if (wallpaperFile == null) { UiUtils.toast(requireContext(), "请选择壁纸文件"); return; }

        // The button stays disabled until one of the upload callbacks turns it back on, so a
        // second submit cannot start meanwhile.
        btnSubmit.setEnabled(false); btnSubmit.setText("上传中…"); progress.setVisibility(View.VISIBLE);

        int subPos   = spSub.getSelectedItemPosition();
        String sub   = subCats.isEmpty() ? "风景" : subCats.get(Math.max(0, subPos));
        String sub2  = "";
        if (spSub2 != null && !sub2Cats.isEmpty()) {
            // getSelectedItemPosition returns -1 when nothing is selected, which is why p2 is
            // checked before get.
            int p2 = spSub2.getSelectedItemPosition();
            if (p2 >= 0) sub2 = sub2Cats.get(p2);
        }

        // A LinkedHashMap keeps the fields in insertion order.
        Map<String, String> p = new LinkedHashMap<>();
        p.put("title",       title);
        p.put("category",    "static");
        p.put("subcategory", sub);
        if (!sub2.isEmpty()) p.put("sub2", sub2);
        // Non-empty keywords are joined with a full-width comma. Inputs "a", "" and "b" give
        // "a，b".
        StringBuilder kwsb = new StringBuilder();
        for (EditText e : etKws) {
            String v = (e == null) ? "" : e.getText().toString().trim();
            if (!v.isEmpty()) { if (kwsb.length() > 0) kwsb.append("，"); kwsb.append(v); }
        }
        p.put("keywords", kwsb.toString());
        p.put("resolution",  resolution);

        List<ApiClient.FilePart> parts = new ArrayList<>();
        // The cover part is added first. coverFile is passed as it is, so it is null when no cover
        // has been saved for this pick.
        parts.add(new ApiClient.FilePart("cover", coverFile));
        parts.add(new ApiClient.FilePart("file",  wallpaperFile));

        ApiClient.upload(requireContext(), "upload_wallpaper", p, parts, new ApiCallback() {
            // After success the title, keywords, file info and both files are cleared. The spinner
            // selections and resolution are kept.
            @Override public void onSuccess(JSONObject d, String msg) {
                if (!isAdded()) return;
                progress.setVisibility(View.GONE); btnSubmit.setEnabled(true); btnSubmit.setText("提交上传");
                UiUtils.toast(requireContext(), msg);
                etTitle.setText("");
                for (EditText e : etKws) if (e != null) e.setText("");
                tvFileInfo.setText(""); coverFile = null; wallpaperFile = null;
            }
            // On error the inputs are kept so the same upload can be sent again.
            @Override public void onError(String msg) {
                if (!isAdded()) return;
                progress.setVisibility(View.GONE); btnSubmit.setEnabled(true); btnSubmit.setText("提交上传");
                UiUtils.toast(requireContext(), msg);
            }
        });
    }
}
