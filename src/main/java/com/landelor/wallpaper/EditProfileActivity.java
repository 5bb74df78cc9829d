/*
 * Lets a signed-in user edit the profile. loadProfile fills the fields from Prefs and then from
 * the "profile" request. Picking an image runs through pickAvatar, onActivityResult, decodeScaled
 * and the crop dialog, which leaves a 256x256 bitmap in avatarBitmap. save checks the fields and
 * posts them, with that bitmap as base64 JPEG, to "profile_update", then writes username and
 * avatar back to Prefs. Sending a password code starts a 60-second countdown run by tick on the
 * main-looper handler, which onDestroy cancels. Logout clears stored login data and restarts at
 * LoginActivity in a new task.
 */
package com.landelor.wallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.landelor.wallpaper.api.ApiCallback;
import com.landelor.wallpaper.api.ApiClient;
import com.landelor.wallpaper.util.CropOverlay;
import com.landelor.wallpaper.util.GestureImageView;
import com.landelor.wallpaper.util.ImageLoader;
import com.landelor.wallpaper.util.Prefs;
import com.landelor.wallpaper.util.UiUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** 修改资料：头像(裁剪)、用户名、邮箱、新密码(需邮件验证码)、退出登录。 */
public class EditProfileActivity extends AppCompatActivity {

    /**
     * Lets onActivityResult tell the gallery pick result apart from any other result delivered to
     * this activity.
     */
    private static final int REQ_PICK_AVATAR = 101;

    private ImageView ivAvatar;
    private EditText etUsername, etEmail, etCode, etNewPassword;
    private TextView btnSendCode, btnSave, btnLogout;
    /**
     * Holds the cropped 256x256 avatar and stays null until the user confirms a crop. save uploads
     * an avatar only when it is non-null, and loadProfile uses it to keep a server avatar from
     * replacing a fresh crop.
     */
    private Bitmap avatarBitmap;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds left before another code may be requested. tick shows the value, then decrements it.
     */
    private int countdown = 0;
    /**
     * Blocks a second save while one is in flight. It is cleared only on error, because success
     * finishes the activity.
     */
    private boolean saving = false;
    /**
     * Re-posts itself every 1000 ms while countdown is above zero. From 60 it shows "60s" down to
     * "1s", and the 61st run restores the button.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (countdown <= 0) {
                btnSendCode.setEnabled(true);
                btnSendCode.setText("发送验证码");
                return;
            }
            btnSendCode.setText(countdown + "s");
            countdown--;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        ImageButton btnBack = findViewById(R.id.btnBack);
        ivAvatar = findViewById(R.id.ivAvatar);
        etUsername = findViewById(R.id.etUsername);
        etEmail = findViewById(R.id.etEmail);
        etCode = findViewById(R.id.etCode);
        etNewPassword = findViewById(R.id.etNewPassword);
        btnSendCode = findViewById(R.id.btnSendCode);
        btnSave = findViewById(R.id.btnSave);
        btnLogout = findViewById(R.id.btnLogout);

        btnBack.setOnClickListener(v -> finish());
        ivAvatar.setOnClickListener(v -> pickAvatar());
        btnSendCode.setOnClickListener(v -> sendCode());
        btnSave.setOnClickListener(v -> save());
        btnLogout.setOnClickListener(v -> logout());

        loadProfile();
    }

    /**
     * Shows the cached username and avatar at once, then overwrites them with server values when
     * the profile request succeeds.
     */
    private void loadProfile() {
        etUsername.setText(Prefs.getUsername(this));
        String cachedAvatar = Prefs.getAvatar(this);
        if (!cachedAvatar.isEmpty()) ImageLoader.get(this).load(cachedAvatar, ivAvatar, 256);
        ApiClient.get(this, "profile", null, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                etUsername.setText(data.optString("username"));
                etEmail.setText(data.optString("email"));
                String avatar = data.optString("avatar");
                // The URL is cached even when empty, so an account with no avatar also clears a
                // stale cached one.
                Prefs.setAvatar(EditProfileActivity.this, avatar);
                // If the user cropped a new avatar before the response arrived, this skip keeps
                // the pending choice on screen.
                if (avatarBitmap == null && !avatar.isEmpty()) {
                    ImageLoader.get(EditProfileActivity.this).load(avatar, ivAvatar, 256);
                }
            }
            @Override public void onError(String message) { UiUtils.toast(EditProfileActivity.this, message); }
        });
    }

    private void pickAvatar() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, REQ_PICK_AVATAR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without a content URI.
        if (requestCode != REQ_PICK_AVATAR || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        // Caps the longer side at 1024 px before cropping, to limit bitmap memory.
        Bitmap src = decodeScaled(data.getData(), 1024);
        if (src == null) { UiUtils.toast(this, "图片读取失败"); return; }
        showAvatarCropDialog(src);
    }

    /**
     * Reads the stream twice: first bounds only, then a subsampled decode, then an exact
     * scale-down. For 4000x3000 and max 1024, the sample size is 3, which the decoder may round
     * down to 2, giving 2000x1500. Scaling by 0.512 then gives 1024x768. Any exception, or an
     * undecodable stream, returns null.
     */
    private Bitmap decodeScaled(Uri uri, int max) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(is, null, bounds);
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Uses integer division, so images no larger than max get 1 and decode at full size.
            opts.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / max);
            Bitmap decoded;
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                decoded = BitmapFactory.decodeStream(is, null, opts);
            }
            if (decoded == null) return null;
            int w = decoded.getWidth(), h = decoded.getHeight();
            int big = Math.max(w, h);
            if (big > max) {
                float s = (float) max / big;
                Bitmap scaled = Bitmap.createScaledBitmap(decoded, Math.round(w * s), Math.round(h * s), true);
                // createScaledBitmap can return the same instance, so the original is recycled
                // only when a new bitmap was made.
                if (scaled != decoded) decoded.recycle();
                return scaled;
            }
            return decoded;
        } catch (Exception e) { return null; }
    }

    /** 裁剪对话框（1:1） */
    private void showAvatarCropDialog(final Bitmap src) {
        // Reuses the cover-crop layout for a square avatar. The user pans and zooms the image
        // under a fixed frame, and the done button maps that frame from view coordinates back to
        // source pixels.
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_cover_crop, null);
        TextView tip = v.findViewById(R.id.tvCropTip);
        tip.setText("拖动或缩放图片，截取 1:1 头像");
        final GestureImageView cropImg = v.findViewById(R.id.ivCropImg);
        final CropOverlay overlay = v.findViewById(R.id.cropOverlay);
        cropImg.setImageBitmap(src);
        // Fits once before layout; this is repeated in the layout listener once the view has a
        // real size.
        cropImg.fitCenter();

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(v).setCancelable(false).create();
        // Sizes the window to full width and 85% of screen height. For example, a 2400 px screen
        // gives 2040 px.
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.85f);
            dialog.getWindow().setAttributes(lp);
        }
        final TextView btnDone = v.findViewById(R.id.btnCoverDone);
        btnDone.setText("确定");
        // Cancel only dismisses; avatarBitmap keeps its previous value.
        v.findViewById(R.id.btnCoverCancel).setOnClickListener(x -> dialog.dismiss());
        btnDone.setOnClickListener(x -> {
            // The display rect is where the image is drawn in view coordinates. A null rect or
            // zero width means layout has not happened yet.
            RectF dr = cropImg.getDisplayRect();
            if (dr == null || dr.width() <= 0) { UiUtils.toast(this, "画面未就绪"); return; }
            RectF sel = overlay.getRect();
            // sx and sy convert view pixels to source pixels. For example, a 1024 px wide source
            // shown 512 px wide gives sx 2. A frame left of 100 over an image left of 50 then maps
            // to source x (100-50)*2 = 100.
            float sx = src.getWidth() / dr.width();
            float sy = src.getHeight() / dr.height();
            float left = (sel.left - dr.left) * sx;
            float top = (sel.top - dr.top) * sy;
            float w = sel.width() * sx, h = sel.height() * sy;
            // Rejects selections smaller than 8 source pixels on either side.
            if (w < 8 || h < 8) { UiUtils.toast(this, "选区太小"); return; }
            btnDone.setEnabled(false); btnDone.setText("处理中…");
            // 输出固定 256x256
            Bitmap outBmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outBmp);
            // Black fill, so any part of the selection lying outside the source stays black.
            canvas.drawColor(0xFF000000);
            // Clips the selection to the source bounds and shifts dst by the same amount, so the
            // visible part keeps its place. With left -20 and w 200, cl is 0 and dst left is
            // 20*256/200 = 25.6.
            float cl = Math.max(0, left), ct = Math.max(0, top);
            float cr = Math.min(src.getWidth(), left + w), cb = Math.min(src.getHeight(), top + h);
            // A selection that misses the source entirely yields a plain black avatar.
            if (cr > cl && cb > ct) {
                Rect srcRect = new Rect((int) cl, (int) ct, (int) cr, (int) cb);
                RectF dst = new RectF((cl - left) * 256f / w, (ct - top) * 256f / h,
                        (cr - left) * 256f / w, (cb - top) * 256f / h);
                canvas.drawBitmap(src, srcRect, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            // Frees the bitmap from any earlier crop before it is replaced.
            if (avatarBitmap != null && !avatarBitmap.isRecycled() && avatarBitmap != outBmp) {
                avatarBitmap.recycle();
            }
            avatarBitmap = outBmp;
            ivAvatar.setImageBitmap(avatarBitmap);
            dialog.dismiss();
        });

        // The listener is attached after show, so it fires once the dialog views have sizes. It
        // removes itself on the first call, so the setup runs once.
        dialog.show();
        cropImg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                cropImg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                cropImg.fitCenter();
                // Limits the overlay to the image view and fixes its frame, so the user moves only
                // the image. setFrameConstraint lets the image view keep the image over that
                // frame.
                overlay.setLimit(new RectF(0, 0, cropImg.getWidth(), cropImg.getHeight()));
                overlay.setRatio(1f, 0.92f);
                overlay.setFrameInteractive(false);
                RectF frame = overlay.getRect();
                cropImg.setFrameConstraint(frame);
                RectF dr = cropImg.getDisplayRect();
                if (dr != null && dr.width() > 0 && frame.width() > 0) {
                    // The zoom factor makes the image cover the frame in both directions. A
                    // 600x600 frame over an image shown at 800x450 gives max(0.75, 1.33) = 1.33,
                    // so the height reaches 600.
                    float need = Math.max(frame.width() / dr.width(), frame.height() / dr.height());
                    cropImg.zoomBy(need, frame.centerX(), frame.centerY());
                }
                cropImg.clampToFrame();
                // The overlay is revealed only after the frame and zoom are set.
                overlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Only the type is sent, so the server picks the address. The button stays disabled during the
     * request, an error re-enables it, and success starts the countdown.
     */
    private void sendCode() {
        btnSendCode.setEnabled(false);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("type", "change_password");
        ApiClient.post(this, "send_code", fields, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                UiUtils.toast(EditProfileActivity.this, "验证码已发送至登录邮箱");
                countdown = 60;
                btnSendCode.setEnabled(false);
                // Runs tick at once, so "60s" appears without a one-second gap.
                handler.post(tick);
            }
            @Override public void onError(String message) {
                btnSendCode.setEnabled(true);
                UiUtils.toast(EditProfileActivity.this, message);
            }
        });
    }

    /**
     * Username and email are required. A new password is optional, but if given it needs at least
     * 6 characters and a code. An empty password and code are still sent as empty strings. The
     * password is not trimmed, so its spaces count.
     */
    private void save() {
        if (saving) return;
        final String username = etUsername.getText().toString().trim();
        final String email = etEmail.getText().toString().trim();
        final String code = etCode.getText().toString().trim();
        final String newPwd = etNewPassword.getText().toString();
        if (username.isEmpty() || email.isEmpty()) { UiUtils.toast(this, "用户名和邮箱不能为空"); return; }
        if (!newPwd.isEmpty() && newPwd.length() < 6) { UiUtils.toast(this, "新密码至少6位"); return; }
        if (!newPwd.isEmpty() && code.isEmpty()) { UiUtils.toast(this, "修改密码需填写邮箱验证码"); return; }

        saving = true;
        btnSave.setEnabled(false);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("username", username);
        fields.put("email", email);
        fields.put("new_password", newPwd);
        fields.put("code", code);
        // Attaches an avatar only when one was cropped on this screen, as JPEG at quality 85,
        // base64 without line breaks.
        if (avatarBitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            fields.put("avatar", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
        }
        ApiClient.post(this, "profile_update", fields, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                // Falls back to the submitted username if the response has none. The avatar is
                // stored exactly as returned, even when empty.
                Prefs.setUsername(EditProfileActivity.this, data.optString("username", username));
                Prefs.setAvatar(EditProfileActivity.this, data.optString("avatar"));
                UiUtils.toast(EditProfileActivity.this, "保存成功");
                finish();
            }
            @Override public void onError(String message) {
                saving = false;
                btnSave.setEnabled(true);
                UiUtils.toast(EditProfileActivity.this, message);
            }
        });
    }

    private void logout() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录").setMessage("确定要退出当前账号吗？")
                .setPositiveButton("退出", (d, w) -> {
                    // Clears the token, username, avatar and Kc. CLEAR_TASK then removes every
                    // activity in the task, so back cannot return to signed-in screens.
                    Prefs.setToken(this, "");
                    Prefs.setUsername(this, "");
                    Prefs.setAvatar(this, "");
                    Prefs.setKc(this, 0);
                    Intent i = new Intent(this, LoginActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    finish();
                })
                .setNegativeButton("取消", null).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so it cannot touch the button after destroy.
        handler.removeCallbacks(tick);
    }
}
