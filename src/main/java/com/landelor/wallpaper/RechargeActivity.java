/*
 * Runs a K-coin top-up screen. The user picks or types a coin amount, createOrder asks the server
 * for an order, and fetchQr fetches payment data and either draws it as a QR code or opens a
 * payment URL. pollPayment then calls check_payment every two seconds until the order reports
 * paid. The rate from get_config feeds both the chip labels and the typed-amount hint. The
 * tradeNo, orderKc, paying and finished fields carry state across these asynchronous callbacks,
 * and the QR bitmap can be saved to the shared Pictures collection so another device can scan it.
 */
package com.landelor.wallpaper;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.landelor.wallpaper.api.ApiCallback;
import com.landelor.wallpaper.api.ApiClient;
import com.landelor.wallpaper.util.Prefs;
import com.landelor.wallpaper.util.UiUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * K币充值：创建订单 → 取支付二维码 → 轮询到账。
 */
public class RechargeActivity extends AppCompatActivity {

    /**
     * Delay between payment checks, in milliseconds; the first check also waits this long after
     * the QR code or payment page appears.
     */
    private static final long POLL_INTERVAL = 2000L;

    private LinearLayout panelCreate, panelPay;
    private EditText etKc;
    private TextView tvPriceHint, btnCreate;
    private TextView tvOrderInfo, tvQrHint, tvPayStatus;
    private TextView btnSaveQr;
    private ImageView ivQr;
    private ProgressBar progressPay;

    /**
     * Most recent QR bitmap; it stays null until fetchQr draws one, and saveQrToGallery does
     * nothing while it is null.
     */
    private Bitmap currentQr;

    /**
     * Divisor that turns a K-coin amount into yuan; only a positive value from get_config replaces
     * the default, so the divisions below never see zero.
     */
    private double rmbPerKc = 1.0;

    /**
     * Order number from create_kc_order; while it is empty, pollPayment returns without sending a
     * request.
     */
    private String tradeNo = "";
    /**
     * Coins credited by the order, from the server reply or else the requested amount; onPaid adds
     * it to the stored balance when the profile refresh fails.
     */
    private double orderKc = 0;
    /**
     * paying blocks a second order once one is requested and is reset only when order creation
     * fails; finished ends polling and lets onPaid run at most once.
     */
    private boolean paying = false, finished = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel whichever poll is still queued.
     */
    private final Runnable pollTask = this::pollPayment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);

        ImageButton btnBack = findViewById(R.id.btnBack);
        panelCreate = findViewById(R.id.panelCreate);
        panelPay    = findViewById(R.id.panelPay);
        etKc        = findViewById(R.id.etKc);
        tvPriceHint = findViewById(R.id.tvPriceHint);
        btnCreate   = findViewById(R.id.btnCreate);
        tvOrderInfo = findViewById(R.id.tvOrderInfo);
        ivQr        = findViewById(R.id.ivQr);
        tvQrHint    = findViewById(R.id.tvQrHint);
        progressPay = findViewById(R.id.progressPay);
        tvPayStatus = findViewById(R.id.tvPayStatus);
        btnSaveQr   = findViewById(R.id.btnSaveQr);
        btnSaveQr.setOnClickListener(v -> saveQrToGallery());

        btnBack.setOnClickListener(v -> finish());

        // Chips are first labelled with the default rate of 1.0; loadConfig relabels them when the
        // real rate arrives.
        bindChips();
        etKc.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Recomputes the yuan hint on every edit, including text set by a chip tap.
            public void afterTextChanged(Editable s) { updatePriceHint(); }
        });

        btnCreate.setOnClickListener(v -> createOrder());
        // Called last; until it answers, all prices use the default rate.
        loadConfig();
    }

    private void bindChips() {
        int[] chipIds = {R.id.chip10, R.id.chip20, R.id.chip50, R.id.chip100};
        // Each chip's tag holds the coin amount set by refreshChips; an untagged chip is ignored.
        View.OnClickListener l = v -> {
            Object t = v.getTag();
            if (t == null) return;
            etKc.setText(t.toString());
            // Moves the cursor to the end of the inserted number so further typing appends to it.
            etKc.setSelection(etKc.getText().length());
        };
        for (int id : chipIds) findViewById(id).setOnClickListener(l);
        refreshChips();
    }

    private void refreshChips() {
        int[] chipIds = {R.id.chip10, R.id.chip20, R.id.chip50, R.id.chip100};
        // Coin amounts for the four chips, matched to chipIds by position.
        int[] amounts = {500, 800, 1000, 2000};
        for (int i = 0; i < chipIds.length; i++) {
            TextView chip = findViewById(chipIds[i]);
            int kc = amounts[i];
            chip.setTag(kc);
            // Rounds yuan to two decimals: with rmbPerKc 3, 800 coins gives 266.666…, times 100
            // rounds to 26667, so 266.67.
            double rmb = Math.round((kc / rmbPerKc) * 100.0) / 100.0;
            String head = kc + " K币";
            String sub = "≈ ¥" + String.format(Locale.CHINA, "%.2f", rmb);
            SpannableString ss = new SpannableString(head + "\n" + sub);
            // First-line spans make the coin count bold and main-coloured; the offset
            // head.length()+1 skips the newline, so the second-line spans cover only the price.
            ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, head.length(), 0);
            ss.setSpan(new RelativeSizeSpan(1.0f), 0, head.length(), 0);
            ss.setSpan(new ForegroundColorSpan(getColor(R.color.text_main)), 0, head.length(), 0);
            ss.setSpan(new RelativeSizeSpan(0.82f), head.length() + 1, ss.length(), 0);
            ss.setSpan(new ForegroundColorSpan(getColor(R.color.primary)), head.length() + 1, ss.length(), 0);
            chip.setText(ss);
        }
    }

    private void loadConfig() {
        ApiClient.get(this, "get_config", null, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                // A missing rate defaults to 1, and a zero or negative value is dropped, keeping
                // the current divisor.
                double r = data.optDouble("rmb_per_kc", 1);
                if (r > 0) rmbPerKc = r;
                refreshChips();
                updatePriceHint();
            }
            @Override public void onError(String message) { /* 忽略，沿用默认 */ }
        });
    }

    /**
     * Empty, non-numeric or out-of-int-range input yields 0; negative numbers pass through, and
     * every caller treats anything at or below zero as invalid.
     */
    private int inputKc() {
        try { return Integer.parseInt(etKc.getText().toString().trim()); }
        catch (Exception e) { return 0; }
    }

    private void updatePriceHint() {
        int kc = inputKc();
        // Clears the hint rather than showing a price for a zero or invalid amount.
        if (kc <= 0) { tvPriceHint.setText(""); return; }
        double rmb = Math.round((kc / rmbPerKc) * 100.0) / 100.0;
        tvPriceHint.setText(kc + " K币 ≈ ¥" + String.format(Locale.CHINA, "%.2f", rmb));
    }

    private void createOrder() {
        int kc = inputKc();
        if (kc <= 0) { UiUtils.toast(this, "请输入有效的K币数量"); return; }
        // Ignores taps while an order is pending or has already been created.
        if (paying) return;
        paying = true;
        // The button stays disabled on success because the create panel is hidden; only onError
        // enables it again.
        btnCreate.setEnabled(false);

        Map<String, String> params = new HashMap<>();
        params.put("kc", String.valueOf(kc));
        ApiClient.post(this, "create_kc_order", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                tradeNo = data.optString("trade_no");
                // The kc captured at tap time is the fallback when the reply lacks kc.
                orderKc = data.optDouble("kc", kc);
                double amount = data.optDouble("amount", 0);
                showPayPanel(amount);
            }
            @Override public void onError(String msg) {
                paying = false;
                btnCreate.setEnabled(true);
                UiUtils.toast(RechargeActivity.this, msg);
            }
        });
    }

    private void showPayPanel(double amount) {
        panelCreate.setVisibility(View.GONE);
        panelPay.setVisibility(View.VISIBLE);
        tvOrderInfo.setText("订单 " + tradeNo + " · " + UiUtils.kc(orderKc) + " K币 · ¥"
                + String.format(Locale.CHINA, "%.2f", amount));
        // Placeholder status until fetchQr's reply replaces it.
        tvPayStatus.setText("正在创建支付，请稍候…");
        fetchQr();
    }

    private void fetchQr() {
        Map<String, String> params = new HashMap<>();
        params.put("trade_no", tradeNo);
        params.put("mobile", "1");
        ApiClient.get(this, "get_pay_qr", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                String wxUrl = data.optString("wx_url");
                // Uses wx_url first, then qr_url, as the QR payload; the pay_url branch below runs
                // only when both are empty.
                String qrData = !wxUrl.isEmpty() ? wxUrl : data.optString("qr_url");
                if (qrData.isEmpty()) {
                    String payUrl = data.optString("pay_url");
                    progressPay.setVisibility(View.GONE);
                    // Polling starts only if a page could actually be opened; otherwise the user
                    // is told to go back and nothing is scheduled.
                    if (!payUrl.isEmpty() && openPayUrl(payUrl)) {
                        tvPayStatus.setText("已打开支付页面，请在浏览器或微信中完成支付，支付后自动到账");
                        handler.postDelayed(pollTask, POLL_INTERVAL);
                    } else {
                        tvPayStatus.setText("未获取到支付信息，请返回重试");
                    }
                    return;
                }
                Bitmap bmp = makeQr(qrData);
                if (bmp == null) {
                    progressPay.setVisibility(View.GONE);
                    tvPayStatus.setText("二维码生成失败，请返回重试");
                    return;
                }
                currentQr = bmp;
                ivQr.setImageBitmap(currentQr);
                ivQr.setVisibility(View.VISIBLE);
                tvQrHint.setVisibility(View.VISIBLE);
                progressPay.setVisibility(View.GONE);
                // 同时尝试直接打开支付链接
                if (!wxUrl.isEmpty()) openPayUrl(wxUrl);
                tvPayStatus.setText("请使用另一台手机或电脑的微信『扫一扫』扫描上方二维码完成支付");
                // Polling begins here; pollPayment then reschedules itself.
                handler.postDelayed(pollTask, POLL_INTERVAL);
            }
            // An error only shows the message and schedules no poll.
            @Override public void onError(String msg) { tvPayStatus.setText(msg); }
        });
    }

    /** 拉起支付（微信直跳 / 浏览器支付页） */
    private boolean openPayUrl(String url) {
        if (url != null && url.startsWith("weixin://")) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setPackage("com.tencent.mm");
                // NEW_TASK launches the payment app in its own task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                return true;
            } catch (Exception ignored) { /* 没装微信，走兜底 */ }
        }
        // Returns false when no activity can open the URL, which lets fetchQr report that no
        // payment info was obtained.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        } catch (Exception e) { return false; }
    }

    /** 保存二维码到手机相册，便于在另一台手机/电脑上扫码支付 */
    private void saveQrToGallery() {
        if (currentQr == null) return;
        // Before Android 10, writing to the shared Pictures folder needs WRITE_EXTERNAL_STORAGE;
        // on 10 and later the MediaStore insert needs no such permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 is matched in onRequestPermissionsResult, which retries the save
            // once the permission is granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            return;
        }
        boolean ok = saveQrBitmap();
        if (ok) {
            tvPayStatus.setText("二维码已保存到相册！请在另一台手机或电脑上打开该图片，用微信扫一扫完成支付");
        } else {
            tvPayStatus.setText("二维码保存失败，可截图后发到另一台设备上扫描");
        }
    }

    private boolean saveQrBitmap() {
        try {
            // The file name carries the order number after the "4kpay_" prefix, so codes from
            // different orders do not share a name.
            String fname = "4kpay_" + tradeNo + ".png";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.Media.DISPLAY_NAME, fname);
                cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // Places the image in a 4KWallpaper subfolder of Pictures.
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/4KWallpaper");
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                // insert returns null when the row cannot be created, and that counts as failure.
                if (uri == null) return false;
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    if (os != null) currentQr.compress(Bitmap.CompressFormat.PNG, 100, os);
                    else return false;
                }
                return true;
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "4KWallpaper");
                // Fails when the folder is missing and cannot be created.
                if (!dir.exists() && !dir.mkdirs()) return false;
                File f = new File(dir, fname);
                // FileOutputStream replaces an existing file of the same name, so saving the same
                // order twice overwrites it.
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    currentQr.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                // Asks the media scanner to index the new file so it appears in gallery apps.
                MediaScannerConnection.scanFile(this, new String[]{f.getAbsolutePath()},
                        new String[]{"image/png"}, null);
                return true;
            }
        } catch (Exception e) { return false; }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result other than a grant for request 101 shows the screenshot hint.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveQrToGallery();
        } else {
            tvPayStatus.setText("未授权存储权限，可截图后发到另一台设备上扫描");
        }
    }

    private Bitmap makeQr(String content) {
        try {
            // Side of the bitmap: 240 dp converted to pixels by UiUtils.dp.
            int size = UiUtils.dp(this, 240);
            QRCodeWriter writer = new QRCodeWriter();
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // Leaves a quiet zone two modules wide around the code.
            hints.put(EncodeHintType.MARGIN, 2);
            BitMatrix m = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int w = m.getWidth(), h = m.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) pixels[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.RGB_565);
        } catch (Exception e) { return null; }
    }

    private void pollPayment() {
        // Stops once paid or destroyed, and before any order exists.
        if (finished || tradeNo.isEmpty()) return;
        Map<String, String> params = new HashMap<>();
        params.put("trade_no", tradeNo);
        ApiClient.get(this, "check_payment", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                // Any status other than "paid" schedules the next check; finished is checked again
                // because the reply may arrive after onPaid or onDestroy.
                if ("paid".equals(data.optString("status"))) onPaid();
                else if (!finished) handler.postDelayed(pollTask, POLL_INTERVAL);
            }
            @Override public void onError(String msg) {
                // Network or server errors keep polling at the same interval instead of stopping
                // it.
                if (!finished) handler.postDelayed(pollTask, POLL_INTERVAL);
            }
        });
    }

    private void onPaid() {
        // The guard makes the success path run once even if two replies report paid.
        if (finished) return;
        finished = true;
        // Drops any poll still queued.
        handler.removeCallbacks(pollTask);
        progressPay.setVisibility(View.GONE);
        tvPayStatus.setText("支付成功！");
        UiUtils.toast(this, "充值成功，K币已到账");
        // 刷新 K 币余额
        ApiClient.get(this, "profile", null, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                // Stores the server's balance; if the profile lacks kc, the stored value is kept.
                Prefs.setKc(RechargeActivity.this, data.optDouble("kc", Prefs.getKc(RechargeActivity.this)));
                finish();
            }
            @Override public void onError(String message) {
                // Without fresh data, adds this order's coins to the local balance.
                Prefs.setKc(RechargeActivity.this, Prefs.getKc(RechargeActivity.this) + orderKc);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting finished stops a check_payment reply still in flight from queuing another poll
        // after removeCallbacks has cleared the queue.
        finished = true;
        handler.removeCallbacks(pollTask);
    }
}
