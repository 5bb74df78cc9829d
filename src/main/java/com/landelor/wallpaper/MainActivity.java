package com.landelor.wallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.landelor.wallpaper.api.ApiCallback;
import com.landelor.wallpaper.api.ApiClient;
import com.landelor.wallpaper.fragment.UploadFragment;
import com.landelor.wallpaper.model.WallpaperItem;
import com.landelor.wallpaper.util.ImageLoader;
import com.landelor.wallpaper.util.Prefs;
import com.landelor.wallpaper.util.RatioImageView;
import com.landelor.wallpaper.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** 首页：壁纸列表、上传、我的 三个标签页。 */
public class MainActivity extends AppCompatActivity {

    private final List<WallpaperItem> items = new ArrayList<>();
    private BaseAdapter adapter;
    private View[] pages;
    private TextView[] tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        GridView grid = findViewById(R.id.gridHome);
        pages = new View[]{grid, findViewById(R.id.pageUpload), findViewById(R.id.pageMe)};
        tabs = new TextView[]{findViewById(R.id.tabHome), findViewById(R.id.tabUpload), findViewById(R.id.tabMe)};
        for (int i = 0; i < tabs.length; i++) {
            int tab = i;
            tabs[i].setOnClickListener(v -> showTab(tab));
        }

        adapter = new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int i) { return items.get(i); }
            @Override public long getItemId(int i) { return items.get(i).id; }
            @Override public View getView(int i, View cell, ViewGroup parent) {
                if (cell == null) cell = getLayoutInflater().inflate(R.layout.item_wallpaper, parent, false);
                WallpaperItem w = items.get(i);
                RatioImageView iv = cell.findViewById(R.id.ivCover);
                iv.setImageDrawable(null);
                ImageLoader.get(MainActivity.this).load(w.coverUrl, iv, 540);
                ((TextView) cell.findViewById(R.id.tvTitle)).setText(w.title);
                return cell;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, i, id) -> openDetail(items.get(i)));

        findViewById(R.id.btnLogin).setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)));
        findViewById(R.id.btnEditProfile).setOnClickListener(v -> startActivity(new Intent(this, EditProfileActivity.class)));
        findViewById(R.id.btnRecharge).setOnClickListener(v -> startActivity(new Intent(this, RechargeActivity.class)));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.pageUpload, new UploadFragment()).commit();
        }
        loadConfig();
        showTab(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 我的：登录状态、用户名与 K币余额
        boolean in = Prefs.isLoggedIn(this);
        findViewById(R.id.groupSignedIn).setVisibility(in ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnLogin).setVisibility(in ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.tvUsername)).setText(Prefs.getUsername(this));
        ((TextView) findViewById(R.id.tvKc)).setText("K币余额：" + UiUtils.kc(Prefs.getKc(this)));
    }

    private void showTab(int tab) {
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
            tabs[i].setTextColor(getColor(i == tab ? R.color.primary : R.color.text_main));
        }
        if (tab == 0) loadWallpapers();
    }

    private void loadWallpapers() {
        ApiClient.get(this, "wallpapers", null, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                items.clear();
                JSONArray list = data.optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject o = list.optJSONObject(i);
                    if (o != null) items.add(WallpaperItem.parse(MainActivity.this, o));
                }
                adapter.notifyDataSetChanged();
            }
            @Override public void onError(String message) { UiUtils.toast(MainActivity.this, message); }
        });
    }

    /** 登录页背景地址缓存起来，LoginActivity 直接读取 */
    private void loadConfig() {
        ApiClient.get(this, "get_config", null, new ApiCallback() {
            @Override public void onSuccess(JSONObject data, String message) {
                Prefs.setLoginBg(MainActivity.this, data.optString("login_bg"));
            }
            @Override public void onError(String message) { }
        });
    }

    private void openDetail(WallpaperItem w) {
        startActivity(new Intent(this, WallpaperDetailActivity.class)
                .putExtra("id", w.id)
                .putExtra("title", w.title)
                .putExtra("author", w.username)
                .putExtra("resolution", w.resolution)
                .putExtra("cover", w.coverUrl)
                .putExtra("file", w.fileUrl)
                .putExtra("price", w.priceKc)
                .putExtra("category", w.category)
                .putExtra("subcategory", w.subcategory)
                .putExtra("downloads", w.downloads));
    }
}
