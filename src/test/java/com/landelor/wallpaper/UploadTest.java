package com.landelor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.landelor.wallpaper.util.ImageLoader;
import com.landelor.wallpaper.util.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: upload from MainActivity's upload tab. */
public class UploadTest extends AppHarness {
    @Test public void pickedFileGetsCroppedCoverAndUploadShowsInHomeList() throws Exception {
        signUp("alice", "alice@example.com", "secret1");
        MainActivity m = launch(MainActivity.class);
        click(m, R.id.tabUpload);
        assertEquals(View.VISIBLE, m.findViewById(R.id.pageUpload).getVisibility());
        Spinner sub2 = m.findViewById(R.id.spSub2);
        await(() -> sub2.getCount() == 3);
        assertEquals("风景", sub2.getSelectedItem());

        pick(m, image("small.jpg", 1280, 720, Color.RED, Color.BLUE));
        awaitToast("壁纸尺寸不足：宽需≥1920像素、高需≥1080像素（当前 1280x720）");
        click(m, R.id.btnSubmit);
        awaitToast("请输入壁纸标题");
        type(m, R.id.etTitle, "海边");
        click(m, R.id.btnSubmit);
        awaitToast("请选择壁纸文件");

        // a second pick before the first one's cover is decoded: only the second one's crop is offered
        pick(m, image("first.png", 1920, 1080, Color.GREEN, Color.GREEN));
        pickWithCover(m, image("big.png", 1920, 1080, Color.RED, Color.BLUE));
        assertTrue(text(m, R.id.tvFileInfo).endsWith("1920x1080  ·  封面已生成"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        type(m, R.id.etKw1, "海");
        type(m, R.id.etKw3, " 蓝色 ");
        click(m, R.id.btnSubmit);
        assertEquals("上传中…", text(m, R.id.btnSubmit));
        awaitToast("上传成功");
        assertEquals("", text(m, R.id.etTitle));
        JSONObject w = wallpaper(0);
        assertEquals("[海边, alice, 手机专享, 风景, 海，蓝色, 1920x1080]", java.util.Arrays.asList(w.optString("title"),
                w.optString("username"), w.optString("subcategory"), w.optString("sub2"), w.optString("keywords"),
                w.optString("resolution")).toString());
        byte[] cover = ImageLoader.download(Prefs.siteUrl(app) + "/uploads/" + w.optString("cover_path"));
        Bitmap c = BitmapFactory.decodeByteArray(cover, 0, cover.length);
        assertEquals(1080, c.getWidth());
        assertEquals(1440, c.getHeight());
        // the centred 3:4 frame straddles the red | blue border
        assertTrue(near(c.getPixel(100, 720), Color.RED));
        assertTrue(near(c.getPixel(980, 720), Color.BLUE));

        click(m, R.id.tabHome);
        GridView grid = m.findViewById(R.id.gridHome);
        await(() -> grid.getChildCount() == 1);
        assertEquals("海边", ((TextView) grid.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
    }
}
