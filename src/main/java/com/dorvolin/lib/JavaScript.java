/*
 * Bridges native code and the page in a WebActivity's X5 WebView. Native code injects JavaScript
 * strings through loadUrl or evaluateJavascript to read and write window.localStorage. The page
 * calls back through the @JavascriptInterface methods, such as getSession, which the injected
 * script calls as window.JSInterface.getSession. choose() opens a photo picker; onActivityResult()
 * then uploads the selected files one at a time, and after the last success passes the
 * comma-joined returned image values to the page's onChooseResult function.
 */
package com.dorvolin.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.dorvolin.lib.http.EClient;
import com.dorvolin.lib.http.EResponse;
import com.dorvolin.lib.http.EUrls;
import com.dorvolin.lib.ui.WebActivity;
import com.dorvolin.lib.utils.EUtils;
import com.tencent.smtt.sdk.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.iwf.photopicker.PhotoPicker;

public class JavaScript {


    private static final String TAG = "JSInterface";

    /**
     * Used to start the picker and to reach the activity's mWebView and toast().
     */
    public WebActivity activity;

    public JavaScript(WebActivity activity) {
        this.activity = activity;
    }

    /**
     * 注入JS函数监听
     * 必须使用@JavascriptInterface  注解
     */
    @JavascriptInterface
    public void getSession(String session) {
        // A value that passes isSession is stored in the HTTP client and triggers a chat relogin.
        // Anything else clears the client's session.
        if (isSession(session)) {
            EClient.with().setSession(session);
            Log.i(TAG, "获取用户Session成功");
            // 重新登录环信
            ELogin.relogin();
        } else {
            EClient.with().clearSession();
            Log.i(TAG, "获取用户Session失败：" + session);
        }
    }

    /**
     * 将JavaScript调用代码添加到WebView中
     */
    public void onPageFinished(WebView view) {
        // Builds a javascript: URL that reads session_id from localStorage and passes it to
        // getSession through the bridge.
        StringBuilder js = new StringBuilder();
        js.append("javascript:(function(){");
        js.append("var localStorage = window.localStorage;");
        js.append("window.JSInterface.getSession(localStorage.getItem('");
        js.append("session_id").append("'))})()");
        Log.i(TAG, js.toString());
        view.loadUrl(js.toString());
    }

    /**
     * 持久化存储 JavaScript
     *
     * @param view
     */
    public void setSession(WebView view, String session) {
        // From KITKAT onward, evaluateJavascript runs the script in place. Older versions run it
        // as a javascript: URL and then reload the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StringBuilder js = new StringBuilder();
            js.append("window.localStorage.setItem('");
            js.append("session_id").append("','");
            js.append(escape(session)).append("');");
            Log.i(TAG, "写入用户Session");
            view.evaluateJavascript(js.toString(), null);
        } else {
            StringBuilder js = new StringBuilder();
            js.append("javascript:(function(){");
            js.append("var localStorage = window.localStorage;");
            js.append("localStorage.setItem('");
            js.append("session_id").append("','");
            js.append(escape(session)).append("')})()");
            Log.i(TAG, "写入用户Session");
            view.loadUrl(js.toString());
            view.reload();
        }
    }

    /**
     * 持久化存储 JavaScript
     *
     * @param view
     */
    public void set(WebView view, String key, String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StringBuilder js = new StringBuilder();
            js.append("window.localStorage.setItem('");
            js.append(escape(key)).append("','");
            js.append(escape(value)).append("');");
            Log.i(TAG, js.toString());
            view.evaluateJavascript(js.toString(), null);
        } else {
            StringBuilder js = new StringBuilder();
            js.append("javascript:(function(){");
            js.append("var localStorage = window.localStorage;");
            js.append("localStorage.setItem('");
            js.append(escape(key)).append("','");
            js.append(escape(value)).append("')})()");
            Log.i(TAG, js.toString());
            view.loadUrl(js.toString());
            view.reload();
        }
    }

    /**
     * The method name goes into the script unescaped, so it must be a plain identifier of a method
     * exposed on window.JSInterface. Only the key is escaped.
     */
    public void get(WebView view, String method, String key) {
        StringBuilder js = new StringBuilder();
        js.append("javascript:(function(){");
        js.append("var localStorage = window.localStorage;");
        js.append("window.JSInterface.").append(method);
        js.append("(localStorage.getItem('");
        js.append(escape(key)).append("'))})()");
        Log.i(TAG, js.toString());
        view.loadUrl(js.toString());
    }

    /**
     * 转义放入单引号 JS 字符串中的文本
     */
    private static String escape(String value) {
        // Backslashes are escaped first, so the backslashes added for quotes and newlines are not
        // doubled: it'\s becomes it\'\\s. A null input returns null, which StringBuilder.append
        // writes as the text "null".
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }


    /**
     * 判断当前session是正确
     *
     * @param session
     * @return
     */
    public static boolean isSession(String session) {
        // For example, "abc123" passes, while "", null, "null" and "undefined" fail.
        return !TextUtils.isEmpty(session) && !TextUtils.equals("null", session) && !TextUtils.equals("undefined", session);
    }


    /**
     * 选择图片，最多 3 张
     */
    @JavascriptInterface
    public void choose() {
        choosePhoto(3);
    }

    /**
     * @param max 最大图片数量
     */
    @JavascriptInterface
    public void choose(String max) {
        // The default of 3 applies when max is empty or not an integer: "five" gives 3, while "5"
        // gives 5.
        int maxNum = 3;
        if (!TextUtils.isEmpty(max)) {
            try {
                maxNum = Integer.parseInt(max);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        choosePhoto(maxNum);
    }

    /**
     * Request code 233 must match the check in onActivityResult.
     */
    private void choosePhoto(int num) {
        PhotoPicker.builder()
                .setPhotoCount(num)//最多选择的图片数量
                .setShowCamera(true)//是否显示拍照按钮
                .setShowGif(false)//是否显示动态图
                .setPreviewEnabled(true)//是否可预览
                .start(activity, 233);
    }

    /**
     * Shared upload state. The pending list holds local paths still to send, and the uploaded list
     * holds the server's image values in upload order.
     */
    private List<String> mPendingImages = new ArrayList<>(3);
    private List<String> mUploadedImages = new ArrayList<>(3);

    public void onActivityResult(WebView webView, int requestCode, int resultCode, Intent data) {
        if (requestCode == 233 && resultCode == Activity.RESULT_OK) {
            List<String> photos = data.getStringArrayListExtra(PhotoPicker.KEY_SELECTED_PHOTOS);
            // Clearing both lists before queuing the new paths starts the upload sequence afresh.
            mPendingImages.clear();
            mUploadedImages.clear();
            mPendingImages.addAll(photos);
            upload();
        }
    }

    private void onUploaded() {
        // Joins the values with commas and no leading comma, so ["a","b"] becomes "a,b".
        StringBuilder images = new StringBuilder();
        boolean skip = false;
        for (String img : mUploadedImages) {
            images.append(skip ? "," : "").append(img);
            skip = true;
        }
        StringBuilder js = new StringBuilder();
        js.append("javascript:onChooseResult('").append(escape(images.toString())).append("')");
        activity.mWebView.loadUrl(js.toString());
        // 清除
        mPendingImages.clear();
        mUploadedImages.clear();
    }

    private void upload() {
        // Only the head of the queue is sent. The success callback removes it and calls upload()
        // again, so files go up in order, one request at a time. On failure the queue is left as
        // it is and only a toast shows, so onChooseResult is not called.
        if (!mPendingImages.isEmpty()) {
            String file = mPendingImages.get(0);

            // Each request sends the file as Base64 under "image", with dir set to "Comment".
            String base64 = EUtils.toBase64(file);

            Map<String, String> params = new HashMap<>(3);
            params.put("image", base64);
            params.put("dir", "Comment");
            EClient.with().post(EUrls.UPLOAD, params, new EClient.OnResponse() {
                @Override
                public void successful(EResponse response) {
                    String image = response.string("image");
                    mUploadedImages.add(image);
                    mPendingImages.remove(0);
                    Log.i(TAG, image);
                    if (mPendingImages.isEmpty()) {
                        onUploaded();
                    } else {
                        upload();
                    }
                }

                @Override
                public void failure(String error) {
                    activity.toast(error);
                }
            });
        }
    }


}
