/*
 * Holds the chat avatar paths and an image host in static fields. It turns relative image paths
 * into full URLs and loads them through EClient's Volley queue into an ImageView.
 */
package com.hyphenate.easeui.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.dorvolin.lib.http.EClient;

/**
 * 聊天头像与图片地址
 */
public class EaseUserUtils {

    /** 图片服务器地址，相对路径前加上 */
    public static String HOST;

    /** 对方头像 */
    public static String RECEIVE_AVATAR;

    /** 自己的头像 */
    public static String SENDER_AVATAR;

    /**
     * 相对路径补全为完整地址
     */
    public static String url(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http") || TextUtils.isEmpty(HOST)) {
            return path;
        }
        return HOST + path;
    }

    /**
     * 通过网络请求队列加载图片
     */
    public static void image(final ImageView view, String path) {
        String url = url(path);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Max sizes of 0 keep the bitmap at full size; with no error listener, a failed load
        // leaves the view unchanged.
        EClient.with().addToRequestQueue(new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, null));
    }

}
