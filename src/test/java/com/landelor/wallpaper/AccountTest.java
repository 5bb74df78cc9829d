package com.landelor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.landelor.wallpaper.util.ImageLoader;
import com.landelor.wallpaper.util.Prefs;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 3 to 6: log in, register, reset the password, edit the profile. */
public class AccountTest extends AppHarness {
    @Test public void loginShowsBackgroundAndAnnouncementAndStoresSession() {
        signUp("alice", "alice@example.com", "secret1");
        Prefs.setToken(app, null);
        MainActivity m = launch(MainActivity.class);
        await(() -> !Prefs.getLoginBg(app).isEmpty());
        click(m, R.id.tabMe);
        click(m, R.id.btnLogin);
        LoginActivity l = launch(LoginActivity.class, awaitStarted(m));
        await(() -> l.findViewById(R.id.announceCard).getVisibility() == View.VISIBLE
                && ((ImageView) l.findViewById(R.id.ivLoginBg)).getDrawable() != null);
        assertEquals("欢迎使用4K壁纸，注册即可上传与下载高清壁纸", text(l, R.id.tvAnnounce));

        click(l, R.id.btnLogin);
        awaitToast("请输入账号和密码");
        type(l, R.id.etAccount, "alice");
        type(l, R.id.etPassword, "wrong!");
        click(l, R.id.btnLogin);
        assertFalse(l.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("登录中…", text(l, R.id.btnLogin));
        awaitToast("账号或密码错误");
        assertTrue(l.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("登 录", text(l, R.id.btnLogin));

        type(l, R.id.etAccount, " alice@example.com ");
        type(l, R.id.etPassword, "secret1");
        click(l, R.id.btnLogin);
        assertStarted(l, MainActivity.class);
        assertTrue(l.isFinishing());
        assertEquals("alice", Prefs.getUsername(app));
        assertEquals(0, Prefs.getKc(app), 0);
        assertTrue(Prefs.isLoggedIn(app));
    }

    @Test public void registerChecksFormAndCountsDownBeforeSignIn() {
        RegisterActivity r = launch(RegisterActivity.class);
        await(() -> r.findViewById(R.id.announceCard).getVisibility() == View.VISIBLE);
        click(r, R.id.btnSendCode);
        awaitToast("请输入邮箱");
        type(r, R.id.etEmail, "carol@example.com");
        click(r, R.id.btnSendCode);
        awaitToast("验证码已发送");
        assertFalse(r.findViewById(R.id.btnSendCode).isEnabled());
        assertTrue(text(r, R.id.btnSendCode).matches("\\d+s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(r.findViewById(R.id.btnSendCode).isEnabled());
        assertEquals("发送验证码", text(r, R.id.btnSendCode));

        type(r, R.id.etUsername, "carol");
        click(r, R.id.btnRegister);
        awaitToast("请填写完整信息");
        type(r, R.id.etCode, backend.code("carol@example.com"));
        type(r, R.id.etPassword, "12345");
        click(r, R.id.btnRegister);
        awaitToast("密码至少6位");
        type(r, R.id.etPassword, "123456");
        type(r, R.id.etPassword2, "123457");
        click(r, R.id.btnRegister);
        awaitToast("两次密码不一致");
        type(r, R.id.etPassword2, "123456");
        click(r, R.id.btnRegister);
        assertStarted(r, MainActivity.class);
        assertEquals("carol", Prefs.getUsername(app));
        assertTrue(Prefs.isLoggedIn(app));
    }

    @Test public void resetPasswordReplacesTheOldOne() {
        signUp("alice", "alice@example.com", "secret1");
        ForgotPasswordActivity f = launch(ForgotPasswordActivity.class);
        type(f, R.id.etEmail, "alice@example.com");
        click(f, R.id.btnReset);
        awaitToast("请填写完整，新密码至少6位");
        click(f, R.id.btnSendCode);
        awaitToast("验证码已发送");
        assertFalse(f.findViewById(R.id.btnSendCode).isEnabled());
        type(f, R.id.etCode, backend.code("alice@example.com"));
        type(f, R.id.etPassword, "secret9");
        click(f, R.id.btnReset);
        awaitToast("密码已重置，请重新登录");
        assertTrue(f.isFinishing());

        assertFalse(login("alice", "secret1").isFinishing());
        assertTrue(login("alice", "secret9").isFinishing());
    }

    @Test public void editProfileCropsAvatarChangesPasswordAndLogsOut() throws Exception {
        signUp("alice", "alice@example.com", "secret1");
        EditProfileActivity e = launch(EditProfileActivity.class);
        await(() -> text(e, R.id.etEmail).equals("alice@example.com"));
        assertEquals("alice", text(e, R.id.etUsername));

        // 800x400, red | blue: the centred 1:1 avatar is red on the left, blue on the right
        click(e, R.id.ivAvatar);
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image("p.png", 800, 400, Color.RED, Color.BLUE))));
        AlertDialog crop = (AlertDialog) ShadowDialog.getLatestDialog();
        await(() -> crop.findViewById(R.id.cropOverlay).getVisibility() == View.VISIBLE);
        assertEquals("拖动或缩放图片，截取 1:1 头像", ((android.widget.TextView) crop.findViewById(R.id.tvCropTip)).getText().toString());
        crop.findViewById(R.id.btnCoverDone).performClick();
        Bitmap avatar = ((BitmapDrawable) ((ImageView) e.findViewById(R.id.ivAvatar)).getDrawable()).getBitmap();
        assertEquals(256, avatar.getWidth());
        assertEquals(256, avatar.getHeight());
        assertTrue(near(avatar.getPixel(20, 5), Color.RED));
        assertTrue(near(avatar.getPixel(20, 128), Color.RED));
        assertTrue(near(avatar.getPixel(236, 128), Color.BLUE));

        click(e, R.id.btnSendCode);
        awaitToast("验证码已发送至登录邮箱");
        type(e, R.id.etNewPassword, "12345");
        click(e, R.id.btnSave);
        awaitToast("新密码至少6位");
        type(e, R.id.etNewPassword, "secret7");
        click(e, R.id.btnSave);
        awaitToast("修改密码需填写邮箱验证码");
        type(e, R.id.etUsername, "");
        type(e, R.id.etCode, backend.code("alice@example.com"));
        click(e, R.id.btnSave);
        awaitToast("用户名和邮箱不能为空");
        type(e, R.id.etUsername, "alice2");
        click(e, R.id.btnSave);
        awaitToast("保存成功");
        assertTrue(e.isFinishing());
        assertEquals("alice2", Prefs.getUsername(app));
        byte[] saved = ImageLoader.download(Prefs.getAvatar(app));
        assertEquals(256, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
        assertTrue(login("alice2", "secret7").isFinishing());

        EditProfileActivity e2 = launch(EditProfileActivity.class);
        click(e2, R.id.btnLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = awaitStarted(e2);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertFalse(Prefs.isLoggedIn(app));
        assertEquals("", Prefs.getUsername(app));
    }
}
