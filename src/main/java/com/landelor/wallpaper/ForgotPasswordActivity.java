/*
 * Resets a forgotten password with an email code, in two steps. sendCode asks "send_code" for a
 * "reset" code for the typed email, and doReset posts email, code and new password to
 * "reset_password", closing the screen on success. A successful send starts a 60-second countdown
 * through tick on a main-looper handler, which onDestroy cancels.
 */
package com.landelor.wallpaper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landelor.wallpaper.api.ApiCallback;
import com.landelor.wallpaper.api.ApiClient;
import com.landelor.wallpaper.util.UiUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** 忘记密码：邮件验证码找回密码。 */
public class ForgotPasswordActivity extends AppCompatActivity {

    private EditText etEmail, etCode, etPassword;
    private TextView btnSendCode, btnReset;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds left before another code may be sent. tick shows the value, then decrements it, so
     * 60 displays "60s" through "1s" before the button returns.
     */
    private int countdown = 0;

    /**
     * Re-posts itself every 1000 ms until countdown reaches zero, then re-enables the button and
     * restores its label.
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
        setContentView(R.layout.activity_forgot);

        ImageButton btnBack = findViewById(R.id.btnBack);
        etEmail = findViewById(R.id.etEmail);
        etCode = findViewById(R.id.etCode);
        etPassword = findViewById(R.id.etPassword);
        btnSendCode = findViewById(R.id.btnSendCode);
        btnReset = findViewById(R.id.btnReset);

        btnBack.setOnClickListener(v -> finish());
        btnSendCode.setOnClickListener(v -> sendCode());
        btnReset.setOnClickListener(v -> doReset());
    }

    private void sendCode() {
        String email = etEmail.getText().toString().trim();
        if (email.isEmpty()) { UiUtils.toast(this, "请输入注册邮箱"); return; }
        // Disabled during the request so repeat taps do not send twice; an error re-enables it.
        btnSendCode.setEnabled(false);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("email", email);
        fields.put("type", "reset");
        ApiClient.post(this, "send_code", fields, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                // Shows the server's own message rather than fixed text.
                UiUtils.toast(ForgotPasswordActivity.this, message);
                countdown = 60;
                // Keeps the button disabled through the countdown; only tick re-enables it, at
                // zero.
                btnSendCode.setEnabled(false);
                handler.post(tick);
            }
            @Override public void onError(String message) {
                btnSendCode.setEnabled(true);
                UiUtils.toast(ForgotPasswordActivity.this, message);
            }
        });
    }

    /**
     * Needs an email, a code and a password of at least 6 characters. The password is not trimmed,
     * so spaces count. The button is disabled during the request and re-enabled only on error,
     * since success closes the screen.
     */
    private void doReset() {
        String email = etEmail.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        String password = etPassword.getText().toString();
        if (email.isEmpty() || code.isEmpty() || password.length() < 6) {
            UiUtils.toast(this, "请填写完整，新密码至少6位");
            return;
        }
        btnReset.setEnabled(false);
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("email", email);
        fields.put("code", code);
        fields.put("password", password);
        ApiClient.post(this, "reset_password", fields, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                UiUtils.toast(ForgotPasswordActivity.this, message);
                finish();
            }
            @Override public void onError(String message) {
                btnReset.setEnabled(true);
                UiUtils.toast(ForgotPasswordActivity.this, message);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending tick so it cannot run after the activity is gone.
        handler.removeCallbacks(tick);
    }
}
