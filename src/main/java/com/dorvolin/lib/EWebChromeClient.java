/*
 * Serves a web page's file input with the system picker. onShowFileChooser keeps the page's
 * callback and starts a chooser for any openable file type. The host activity must forward its
 * onActivityResult here, which answers the callback with the picked Uri, or null when cancelled,
 * and then drops it.
 */
package com.dorvolin.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * 网页中的文件选择：打开系统文件选择，选中的文件交回网页
 */
public class EWebChromeClient extends WebChromeClient {

    public static final int FILE_CHOOSER = 100;

    protected Activity activity;
    /**
     * Held only between launching the picker and its result; null means no pick is pending, so
     * results arriving without one are ignored.
     */
    private ValueCallback<Uri[]> mFileCallback;

    public EWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        mFileCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), FILE_CHOOSER);
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER || mFileCallback == null) {
            return;
        }
        Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
        mFileCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        // Cleared so that a repeated result under the same code cannot answer the page twice.
        mFileCallback = null;
    }

}
