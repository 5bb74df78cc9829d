package com.landelor.wallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.landelor.wallpaper.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Starts the app the way its host runs it: MainActivity under Robolectric, printing the texts on
 * screen and saving target/app-main.png. With -Dapi.base=URL it talks to a backend stand-in started
 * alone; without, it starts one itself and first signs up and uploads a wallpaper through the
 * app's own register and upload screens.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun extends AppHarness {
    @Test public void run() throws Exception {
        String base = System.getProperty("api.base", "");
        if (!base.isEmpty()) {
            Prefs.setApiBase(app, base);
        } else {
            signUp("demo", "demo@example.com", "secret1");
            MainActivity up = launch(MainActivity.class);
            click(up, R.id.tabUpload);
            pickWithCover(up, image("wallpaper.png", 1920, 1080, Color.rgb(0, 120, 200), Color.rgb(250, 180, 0)));
            type(up, R.id.etTitle, "海边日落");
            click(up, R.id.btnSubmit);
            awaitToast("上传成功");
        }
        MainActivity m = launch(MainActivity.class);
        GridView grid = m.findViewById(R.id.gridHome);
        long end = System.currentTimeMillis() + 5000;
        await(() -> grid.getChildCount() > 0 && ((android.widget.ImageView) grid.getChildAt(0)
                .findViewById(R.id.ivCover)).getDrawable() != null || System.currentTimeMillis() > end);
        View root = m.getWindow().getDecorView();
        print(root);
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/app-main.png");
        try (FileOutputStream os = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, os); }
        System.out.println("screen saved to " + png.getAbsolutePath());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
