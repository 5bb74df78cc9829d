package com.landelor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.landelor.wallpaper.model.WallpaperItem;
import com.landelor.wallpaper.util.CropOverlay;
import com.landelor.wallpaper.util.GestureImageView;
import com.landelor.wallpaper.util.ImageLoader;
import com.landelor.wallpaper.util.Prefs;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: the wallpaper model, the stored session, the crop frame and image views. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static void drag(View v, float x0, float y0, float x1, float y1) {
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** One touch event with a pointer at each x, y pair. */
    private static void touch(View v, int action, float... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test public void wallpaperItemParsesFieldsAndBuildsUploadUrls() throws Exception {
        Prefs.setApiBase(app, "http://host.test/site/api.php");
        WallpaperItem w = WallpaperItem.parse(app, new JSONObject("{id:7,title:'t',author:'au',cover_url:'null',"
                + "cover_path:'../uploads/c.jpg',file_url:'https://cdn.test/f.MP4',preview_path:'p/x.jpg',"
                + "price_kc:'2.5',is_deleted:1}"));
        assertEquals("au", w.username);
        assertEquals("http://host.test/site/uploads/c.jpg", w.coverUrl);
        assertEquals("https://cdn.test/f.MP4", w.fileUrl);
        assertEquals("http://host.test/site/uploads/p/x.jpg", w.previewUrl);
        assertEquals(2.5, w.priceKc, 0);
        assertTrue(w.deleted);
        assertTrue(w.isVideo());
        assertFalse(w.isFree());

        WallpaperItem e = WallpaperItem.parse(app, new JSONObject("{username:'',author:'x',category:'dynamic',price_kc:-1}"));
        assertEquals("", e.username);
        assertEquals("", e.coverUrl);
        assertTrue(e.isVideo());
        assertTrue(e.isFree());
    }

    @Test public void aspectReadsWidthOverHeightOrFallsBackTo16by9() {
        WallpaperItem w = new WallpaperItem();
        w.resolution = "1080 X 1920";
        assertEquals(0.5625f, w.aspect(), 1e-6f);
        for (String bad : new String[]{"x1920", "0x1920", "wide", ""}) {
            w.resolution = bad;
            assertEquals(16f / 9f, w.aspect(), 1e-6f);
        }
    }

    @Test public void prefsKeepKcPurchasesAndSiteUrl() {
        assertEquals(0, Prefs.getKc(app), 0);
        Prefs.setKc(app, 12.75);
        assertEquals(12.75, Prefs.getKc(app), 0);
        Prefs.addPurchased(app, "a");
        Prefs.addPurchased(app, "");
        Prefs.addPurchased(app, null);
        Prefs.getPurchased(app).add("b");
        assertEquals(Collections.singleton("a"), Prefs.getPurchased(app));
        assertFalse(Prefs.isPurchased(app, null));
        Prefs.setApiBase(app, "http://h.test/x/api.php");
        assertEquals("http://h.test/x", Prefs.siteUrl(app));
        Prefs.setApiBase(app, null);
        assertEquals("https://www.wallpaper-host.example", Prefs.siteUrl(app));
        Prefs.setToken(app, null);
        assertFalse(Prefs.isLoggedIn(app));
    }

    @Test public void cropOverlayFitsItsRatioInsideTheBounds() {
        CropOverlay o = new CropOverlay(app);
        o.layout(0, 0, 1000, 2000);
        o.setRatio(0.5f, 0.85f);
        assertEquals(new RectF(75, 150, 925, 1850), o.getRect());
        o.setRatio(2f, 5f);
        assertEquals(new RectF(0, 750, 1000, 1250), o.getRect());
        o.setRatio(0f);
        assertEquals(new RectF(0, 750, 1000, 1250), o.getRect());
        // too small a frame grows to 80dp, then stays inside the limit
        o.setLimit(new RectF(100, 100, 300, 300));
        o.setRatio(1f, 0.1f);
        assertEquals(new RectF(220, 220, 300, 300), o.getRect());
    }

    @Test public void cropOverlayDragsMoveOrResizeTheFrame() {
        CropOverlay o = new CropOverlay(app);
        o.layout(0, 0, 1000, 1000);
        o.setRect(new RectF(200, 200, 600, 600));
        drag(o, 400, 400, 1000, 450);
        assertEquals(new RectF(600, 250, 1000, 650), o.getRect());
        drag(o, 1000, 650, 700, 300);
        assertEquals(new RectF(600, 250, 700, 330), o.getRect());

        o.setRatio(0.5f);
        o.setRect(new RectF(200, 200, 400, 600));
        drag(o, 400, 600, 450, 900);
        assertEquals(new RectF(200, 200, 550, 900), o.getRect());
        drag(o, 200, 200, 190, 150);
        assertEquals(new RectF(175, 150, 550, 900), o.getRect());
        o.setFrameInteractive(false);
        drag(o, 300, 300, 350, 350);
        assertEquals(new RectF(175, 150, 550, 900), o.getRect());
    }

    @Test public void gestureImageFitsThenKeepsCoveringItsFrame() {
        GestureImageView v = new GestureImageView(app);
        v.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        v.layout(0, 0, 400, 400);
        assertEquals(new RectF(0, 100, 400, 300), v.getDisplayRect());
        v.setFrameConstraint(new RectF(50, 50, 350, 350));
        v.fillFrame();
        assertEquals(new RectF(-100, 50, 500, 350), v.getDisplayRect());
        drag(v, 200, 200, 500, 260);
        assertEquals(new RectF(50, 50, 650, 350), v.getDisplayRect());
        v.setGestureEnabled(false);
        drag(v, 200, 200, 100, 200);
        assertEquals(new RectF(50, 50, 650, 350), v.getDisplayRect());
        // the first finger of a pinch lifts: the one left drags on from where it is
        v.setGestureEnabled(true);
        touch(v, MotionEvent.ACTION_DOWN, 300, 200);
        touch(v, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 200, 100, 200);
        touch(v, MotionEvent.ACTION_POINTER_UP, 300, 200, 100, 200);
        touch(v, MotionEvent.ACTION_MOVE, 90, 200);
        assertEquals(new RectF(40, 50, 640, 350), v.getDisplayRect());
    }

    @Test public void imageLoaderSamplesDownToTheTargetWidth() {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = 4000;
        assertEquals(4, ImageLoader.sampleFor(o, 1000));
        assertEquals(2, ImageLoader.sampleFor(o, 0));
        o.outWidth = 1000;
        assertEquals(1, ImageLoader.sampleFor(o, 1080));
    }
}
