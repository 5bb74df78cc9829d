package com.landelor.wallpaper;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.landelor.wallpaper.util.Prefs;
import com.landelor.wallpaper.util.RatioImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1, 2 and 11: the start, the home list and the me tab of MainActivity. */
public class HomeTest extends AppHarness {
    @Test public void startOpensHomeListAndCachesLoginBackground() throws Exception {
        signUp("alice", "alice@example.com", "secret1");
        seed("山", image("a.jpg", 1200, 2400, Color.RED, Color.BLUE), null);
        MainActivity m = launch(MainActivity.class);
        GridView grid = m.findViewById(R.id.gridHome);
        await(() -> grid.getChildCount() == 1 && !Prefs.getLoginBg(app).isEmpty());
        assertEquals(Prefs.siteUrl(app) + "/uploads/login_bg.png", Prefs.getLoginBg(app));
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.pageUpload).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.pageMe).getVisibility());
    }

    @Test public void listShowsCoversAndTitlesAndTapOpensDetail() throws Exception {
        signUp("alice", "alice@example.com", "secret1");
        seed("山", image("a.jpg", 1200, 2400, Color.RED, Color.BLUE), image("c.jpg", 300, 400, Color.GREEN, Color.GREEN));
        seed("海", image("b.png", 1200, 2400, Color.BLUE, Color.BLUE), null);
        MainActivity m = launch(MainActivity.class);
        GridView grid = m.findViewById(R.id.gridHome);
        await(() -> grid.getChildCount() == 2);
        assertEquals("海", ((TextView) grid.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("山", ((TextView) grid.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());
        RatioImageView cover = grid.getChildAt(1).findViewById(R.id.ivCover);
        await(() -> cover.getDrawable() != null);
        Bitmap b = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        assertEquals(300, b.getWidth());
        assertEquals(true, near(b.getPixel(150, 200), Color.GREEN));
        // RatioImageView keeps the 3:4 cover shape
        assertEquals(cover.getWidth() * 4 / 3f, cover.getHeight(), 1f);

        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        Intent i = awaitStarted(m);
        assertEquals(WallpaperDetailActivity.class.getName(), i.getComponent().getClassName());
        String site = Prefs.siteUrl(app);
        assertEquals("[1, 山, alice, 1200x2400, " + site + "/uploads/covers/1.jpg, " + site
                        + "/uploads/wallpapers/1.jpg, 10.0, static, 手机专享, 0]",
                java.util.Arrays.asList(i.getLongExtra("id", 0), i.getStringExtra("title"), i.getStringExtra("author"),
                        i.getStringExtra("resolution"), i.getStringExtra("cover"), i.getStringExtra("file"),
                        i.getDoubleExtra("price", 0), i.getStringExtra("category"), i.getStringExtra("subcategory"),
                        i.getIntExtra("downloads", -1)).toString());
    }

    @Test public void meTabShowsAccountOrLogin() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        click(m, R.id.tabMe);
        assertEquals(View.VISIBLE, m.findViewById(R.id.pageMe).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.gridHome).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.groupSignedIn).getVisibility());
        click(m, R.id.btnLogin);
        assertStarted(m, LoginActivity.class);

        signUp("bob", "bob@example.com", "secret2");
        recharge(85);
        c.pause().resume();
        assertEquals(View.VISIBLE, m.findViewById(R.id.groupSignedIn).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.btnLogin).getVisibility());
        assertEquals("bob", text(m, R.id.tvUsername));
        assertEquals("K币余额：85", text(m, R.id.tvKc));
        click(m, R.id.btnEditProfile);
        assertStarted(m, EditProfileActivity.class);
        click(m, R.id.btnRecharge);
        assertStarted(m, RechargeActivity.class);
    }
}
