/*
 * Handles sign-up. sendCode posts the email to send_code and, on success, starts a 60-second
 * countdown that keeps the send button disabled. doRegister checks the form locally, posts it to
 * register, and on success stores the returned token and the username before opening MainActivity.
 * The countdown runs through the tick Runnable on the main-thread handler, which onDestroy
 * cancels.
 */
package com.landelor.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landelor.wallpaper.api.ApiCallback;
import com.landelor.wallpaper.api.ApiClient;
import com.landelor.wallpaper.util.Prefs;
import com.landelor.wallpaper.util.UiUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** 注册：邮箱验证码 + 用户名 + 密码，成功后自动登录并进入首页 */
public class RegisterActivity extends AppCompatActivity {

    private EditText etUsername, etEmail, etCode, etPassword, etPassword2;
    private TextView btnSendCode, btnRegister;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Seconds left before another code can be requested; 0 means the button can be used.
     */
    private int countdown = 0;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // At zero the button is restored, and the chain stops because nothing is reposted.
            if (countdown <= 0) {
                btnSendCode.setEnabled(true);
                btnSendCode.setText("发送验证码");
                return;
            }
            // Shows the value and then decrements it, so starting at 60 displays 60s down to 1s,
            // one step per second, before the button comes back at 0.
            btnSendCode.setText(countdown + "s");
            countdown--;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        ImageButton btnBack = findViewById(R.id.btnBack);
        etUsername = findViewById(R.id.etUsername);
        etEmail = findViewById(R.id.etEmail);
        etCode = findViewById(R.id.etCode);
        etPassword = findViewById(R.id.etPassword);
        etPassword2 = findViewById(R.id.etPassword2);
        btnSendCode = findViewById(R.id.btnSendCode);
        btnRegister = findViewById(R.id.btnRegister);

        btnBack.setOnClickListener(v -> finish());
        btnSendCode.setOnClickListener(v -> sendCode());
        btnRegister.setOnClickListener(v -> doRegister());

        // Fills the announcement card using the "login" key.
        UiUtils.loadAnnouncement(this, "login",
                findViewById(R.id.announceCard), findViewById(R.id.tvAnnounce));
    }

    private void sendCode() {
        String email = etEmail.getText().toString().trim();
        // Only emptiness of the trimmed email is checked here.
        if (email.isEmpty()) { UiUtils.toast(this, "请输入邮箱"); return; }
        // Disabled during the request so repeat taps do not send twice; an error re-enables it.
        btnSendCode.setEnabled(false);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("email", email);
        params.put("type", "register");
        ApiClient.post(this, "send_code", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                UiUtils.toast(RegisterActivity.this, message);
                // Restarts the countdown at 60; the button is already disabled from the request.
                countdown = 60;
                btnSendCode.setEnabled(false);
                // post runs the first tick at once, so 60s appears immediately.
                handler.post(tick);
            }
            @Override public void onError(String msg) {
                btnSendCode.setEnabled(true);
                UiUtils.toast(RegisterActivity.this, msg);
            }
        });
    }

    private void doRegister() {
        String username = etUsername.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        // Passwords are not trimmed, so leading or trailing spaces count toward both the length
        // and the match.
        String password = etPassword.getText().toString();
        String password2 = etPassword2.getText().toString();
        // Checks run in order: every field filled, at least 6 characters, both entries equal; the
        // first failure shows its toast and stops.
        if (username.isEmpty() || email.isEmpty() || code.isEmpty() || password.isEmpty()) {
            UiUtils.toast(this, "请填写完整信息"); return;
        }
        if (password.length() < 6) { UiUtils.toast(this, "密码至少6位"); return; }
        if (!password.equals(password2)) { UiUtils.toast(this, "两次密码不一致"); return; }

        // Disabled while the request is pending; only onError enables it again.
        btnRegister.setEnabled(false);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("username", username);
        params.put("email", email);
        params.put("password", password);
        params.put("code", code);
        ApiClient.post(this, "register", params, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                // Token and the typed username are stored before MainActivity starts, and finish
                // removes this screen from the back stack.
                Prefs.setToken(RegisterActivity.this, data.optString("token"));
                Prefs.setUsername(RegisterActivity.this, username);
                UiUtils.toast(RegisterActivity.this, message);
                startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                finish();
            }
            @Override public void onError(String msg) {
                btnRegister.setEnabled(true);
                UiUtils.toast(RegisterActivity.this, msg);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending tick so it no longer updates the button after destruction.
        handler.removeCallbacks(tick);
    }
}
