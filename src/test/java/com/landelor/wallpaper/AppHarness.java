package com.landelor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.landelor.wallpaper.api.ApiCallback;
import com.landelor.wallpaper.api.ApiClient;
import com.landelor.wallpaper.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Robolectric with the backend stand-in started in-process; helpers that drive the real screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    protected Backend backend;
    protected Context app;

    @Before public void startBackend() throws Exception {
        backend = new Backend(tmp.newFolder("data").toPath());
        backend.start(0);
        app = RuntimeEnvironment.getApplication();
        Prefs.setApiBase(app, backend.apiBase());
    }

    @After public void stopBackend() { backend.stop(); }

    /** Runs the main looper (its clock included) until done holds, for at most 15 s of real time. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    protected static void awaitToast(String text) { await(() -> text.equals(ShadowToast.getTextOfLatestToast())); }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> type) { return launch(type, new Intent(app, type)); }

    protected static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }

    protected static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    protected static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /** Waits until the activity starts another one, and returns its intent. */
    protected static Intent awaitStarted(Activity a) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static void assertStarted(Activity a, Class<?> type) {
        assertEquals(type.getName(), awaitStarted(a).getComponent().getClassName());
    }

    /** Signs up through RegisterActivity; the account is then signed in. */
    protected void signUp(String username, String email, String password) {
        RegisterActivity r = launch(RegisterActivity.class);
        type(r, R.id.etEmail, email);
        click(r, R.id.btnSendCode);
        awaitToast("验证码已发送");
        type(r, R.id.etUsername, username);
        type(r, R.id.etCode, backend.code(email));
        type(r, R.id.etPassword, password);
        type(r, R.id.etPassword2, password);
        click(r, R.id.btnRegister);
        assertStarted(r, MainActivity.class);
    }

    /** One request through the app's own ApiClient; returns its data, failing on an error reply. */
    protected static JSONObject call(Consumer<ApiCallback> request) {
        JSONObject[] out = new JSONObject[1];
        request.accept(new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) { out[0] = data; }
            @Override public void onError(String message) { fail(message); }
        });
        await(() -> out[0] != null);
        return out[0];
    }

    protected JSONObject wallpaper(int index) {
        return call(cb -> ApiClient.get(app, "wallpapers", null, cb)).optJSONArray("list").optJSONObject(index);
    }

    /** Uploads a wallpaper through ApiClient as the signed-in account. */
    protected void seed(String title, File file, File cover) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("title", title);
        fields.put("category", "static");
        fields.put("subcategory", "手机专享");
        fields.put("resolution", "1200x2400");
        call(cb -> ApiClient.upload(app, "upload_wallpaper", fields,
                Arrays.asList(new ApiClient.FilePart("cover", cover), new ApiClient.FilePart("file", file)), cb));
    }

    /** Opens the first wallpaper of the home list, as a tap does once its cover shows. */
    protected WallpaperDetailActivity tapFirst() {
        MainActivity m = launch(MainActivity.class);
        GridView grid = m.findViewById(R.id.gridHome);
        await(() -> grid.getChildCount() > 0
                && ((ImageView) grid.getChildAt(0).findViewById(R.id.ivCover)).getDrawable() != null);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        return launch(WallpaperDetailActivity.class, awaitStarted(m));
    }

    /** Opens the first wallpaper and waits for its preview. */
    protected WallpaperDetailActivity openFirst() {
        WallpaperDetailActivity d = tapFirst();
        await(() -> d.findViewById(R.id.cropBar).getVisibility() == View.VISIBLE);
        return d;
    }

    /** Logs in through LoginActivity; it is finishing when the login succeeded. */
    protected LoginActivity login(String account, String password) {
        LoginActivity l = launch(LoginActivity.class);
        type(l, R.id.etAccount, account);
        type(l, R.id.etPassword, password);
        click(l, R.id.btnLogin);
        await(() -> l.isFinishing() || l.findViewById(R.id.btnLogin).isEnabled());
        shadowOf(l).clearNextStartedActivities();
        return l;
    }

    /** Recharges through RechargeActivity, the order marked paid on the billing stand-in. */
    protected void recharge(int kc) {
        RechargeActivity r = launch(RechargeActivity.class);
        type(r, R.id.etKc, String.valueOf(kc));
        click(r, R.id.btnCreate);
        await(() -> r.findViewById(R.id.ivQr).getVisibility() == View.VISIBLE);
        backend.markPaid(text(r, R.id.tvOrderInfo).split(" ")[1]);
        await(r::isFinishing);
        shadowOf(r).clearNextStartedActivities();
    }

    /** Picks a file on the upload tab, as the system picker hands it back. */
    protected static void pick(MainActivity m, File f) {
        click(m, R.id.btnPickFile);
        Intent get = shadowOf(m).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(m).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Picks a file and takes the cover that the crop dialog offers. */
    protected static void pickWithCover(MainActivity m, File f) {
        pick(m, f);
        await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.cropOverlay).getVisibility() == View.VISIBLE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCoverDone).performClick();
    }

    /** An image file whose left half is left and right half right. */
    protected File image(String name, int w, int h, int left, int right) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(left);
        c.clipRect(w / 2, 0, w, h);
        c.drawColor(right);
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, os);
        }
        return f;
    }

    protected static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }
}
