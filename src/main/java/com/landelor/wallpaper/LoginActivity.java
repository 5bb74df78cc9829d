/*
 * Signs the user in. doLogin posts account and password to "login", stores the returned token,
 * username and Kc in Prefs, opens MainActivity and closes itself. The screen also shows a cached
 * background image and the announcement for the "login" slot, and links to registration and
 * password recovery.
 */
package com.landelor.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landelor.wallpaper.api.ApiCallback;
import com.landelor.wallpaper.api.ApiClient;
import com.landelor.wallpaper.util.ImageLoader;
import com.landelor.wallpaper.util.Prefs;
import com.landelor.wallpaper.util.UiUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** 登录页：账号+密码，并展示 login 位公告与背景图。 */
public class LoginActivity extends AppCompatActivity {

    private EditText etAccount, etPassword;
    private TextView btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 背景图：使用缓存的地址
        ImageView ivLoginBg = findViewById(R.id.ivLoginBg);
        // Only the cached address is used and nothing here fetches a new one. An empty value
        // leaves the layout's own background.
        String cachedBg = Prefs.getLoginBg(this);
        if (!cachedBg.isEmpty()) ImageLoader.get(this).load(cachedBg, ivLoginBg, 720);

        etAccount = findViewById(R.id.etAccount);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        TextView tvRegister = findViewById(R.id.tvRegister);
        TextView tvForgot = findViewById(R.id.tvForgot);

        btnLogin.setOnClickListener(v -> doLogin());
        tvRegister.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));
        tvForgot.setOnClickListener(v -> startActivity(new Intent(this, ForgotPasswordActivity.class)));

        // 公告
        UiUtils.loadAnnouncement(this, "login",
                findViewById(R.id.announceCard),
                findViewById(R.id.tvAnnounce));
    }

    private void doLogin() {
        String account = etAccount.getText().toString().trim();
        String password = etPassword.getText().toString();
        // The account is trimmed but the password is not, so surrounding spaces in a password are
        // sent as typed.
        if (account.isEmpty() || password.isEmpty()) {
            UiUtils.toast(this, "请输入账号和密码");
            return;
        }
        // Disabled with progress text to block repeat taps; onError restores the button and its
        // label.
        btnLogin.setEnabled(false);
        btnLogin.setText("登录中…");
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("account", account);
        fields.put("password", password);
        ApiClient.post(this, "login", fields, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject data, String message) {
                Prefs.setToken(LoginActivity.this, data.optString("token"));
                // Falls back to the typed account when the response has no username, and stores Kc
                // as 0 when it is missing.
                Prefs.setUsername(LoginActivity.this, data.optString("username", account));
                Prefs.setKc(LoginActivity.this, data.optDouble("kc", 0));
                UiUtils.toast(LoginActivity.this, message);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes login from the back stack, so back from MainActivity does not
                // return here.
                finish();
            }

            @Override
            public void onError(String message) {
                btnLogin.setEnabled(true);
                btnLogin.setText("登 录");
                UiUtils.toast(LoginActivity.this, message);
            }
        });
    }
}
