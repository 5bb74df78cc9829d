package com.landelor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.landelor.wallpaper.util.Prefs;

import org.junit.Test;

/** Job 7: recharge K币. */
public class RechargeTest extends AppHarness {
    @Test public void orderShowsPayQrAndIsCreditedOnceBillingPaysIt() throws Exception {
        signUp("bob", "bob@example.com", "secret2");
        RechargeActivity r = launch(RechargeActivity.class);
        await(() -> text(r, R.id.chip20).equals("800 K币\n≈ ¥80.00"));
        click(r, R.id.btnCreate);
        awaitToast("请输入有效的K币数量");
        click(r, R.id.chip10);
        assertEquals("500 K币 ≈ ¥50.00", text(r, R.id.tvPriceHint));
        type(r, R.id.etKc, "85");
        assertEquals("85 K币 ≈ ¥8.50", text(r, R.id.tvPriceHint));
        click(r, R.id.btnCreate);
        ImageView qr = r.findViewById(R.id.ivQr);
        await(() -> qr.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, r.findViewById(R.id.panelCreate).getVisibility());
        String tradeNo = text(r, R.id.tvOrderInfo).split(" ")[1];
        assertEquals("订单 " + tradeNo + " · 85 K币 · ¥8.50", text(r, R.id.tvOrderInfo));
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertEquals("weixin://wxpay/bizpayurl?pr=" + tradeNo, link);
        Intent pay = shadowOf(r).getNextStartedActivity();
        assertEquals(link, pay.getDataString());
        assertEquals("com.tencent.mm", pay.getPackage());

        click(r, R.id.btnSaveQr);
        assertTrue(text(r, R.id.tvPayStatus).startsWith("二维码已保存到相册"));
        ContentValues cv = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("4kpay_" + tradeNo + ".png", cv.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("Pictures/4KWallpaper", cv.getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        // polling goes on while the order stays unpaid
        long later = SystemClock.uptimeMillis() + 7000;
        await(() -> SystemClock.uptimeMillis() > later);
        assertFalse(r.isFinishing());
        assertEquals(0, Prefs.getKc(app), 0);
        backend.markPaid(tradeNo);
        backend.markPaid(tradeNo);
        awaitToast("充值成功，K币已到账");
        await(r::isFinishing);
        assertEquals("支付成功！", text(r, R.id.tvPayStatus));
        assertEquals(85, Prefs.getKc(app), 0);
    }
}
