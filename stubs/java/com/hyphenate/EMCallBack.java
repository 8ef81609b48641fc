/* Stand-in for the chat client SDK (not served; it needs a native library and its cloud): a call's result. */
package com.hyphenate;

public interface EMCallBack {

    void onSuccess();

    void onProgress(int progress, String status);

    void onError(int code, String message);
}
