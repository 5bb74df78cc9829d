package com.landelor.wallpaper.api;

import org.json.JSONObject;

/** 接口回调，总在主线程执行。 */
public interface ApiCallback {
    void onSuccess(JSONObject data, String message);

    void onError(String message);
}
