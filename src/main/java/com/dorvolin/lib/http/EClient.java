/*
 * Wraps one Volley RequestQueue behind a lazily created singleton and turns relative API paths
 * into requests with a shared session and uniform callbacks. init must be called with a Context
 * before any request, since post, get and request all add to mRequestQueue. Each request builds
 * its URL from EUrls.HOST plus "/Shop", adds the stored session id to the parameters, and wraps
 * the listener so the reply's status chooses successful or failure while Volley errors become
 * readable messages. The static session is read when sending and replaced by any non-empty session
 * a reply carries.
 */
package com.dorvolin.lib.http;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.Map;

/**
 * 客户端Client.
 */
public class EClient {
    /**
     * volatile so the double-checked locking in with() publishes a fully constructed instance to
     * other threads.
     */
    private volatile static EClient client;
    private RequestQueue mRequestQueue;
    /**
     * Shared by all requests; set from replies or setSession and removed by clearSession.
     */
    public static String session;

    private static final String TAG = "Response";

    private EClient(){}

    public static EClient with() {
        if (client == null) {
            synchronized (EClient.class) {
                if (client == null) {
                    client = new EClient();
                }
            }
        }
        return client;
    }

    public void init(Context context) {
        // The application context keeps the queue from holding on to an activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }

    public void cancleRequest(Object tag) {
        // Only requests given this tag through the tag-taking overloads can match.
        mRequestQueue.cancelAll(tag);
    }

    public void post(String url, Map<String, String> params, OnResponse listener) {
        request(Request.Method.POST, url, params, listener);
    }

    public void post(String url, Map<String, String> params, OnResponse listener, Object tag) {
        request(Request.Method.POST, url, params, listener, tag);
    }

    public void get(String path, OnResponse listener) {
        // With null params no session_id is attached to this request.
        request(Request.Method.GET, path, null, listener);
    }

    public void get(String path, Map<String, String> params, OnResponse listener) {
        request(Request.Method.GET, path, params, listener);
    }

    public void get(String path, Map<String, String> params, OnResponse listener, Object tag) {
        request(Request.Method.GET, path, params, listener, tag);
    }

    public void request(int method, String url, Map<String, String> params, OnResponse listener) {
        StringBuilder str = new StringBuilder(EUrls.HOST);
        // E.g. url "/Public/checkUpdates" becomes HOST + "/Shop/Public/checkUpdates".
        str.append("/Shop").append(url);
        ERequest request = doHttp(method, str.toString(), params, listener);
        addToRequestQueue(request);
    }

    public void request(int method, String url, Map<String, String> params, OnResponse listener, Object tag) {
        StringBuilder str = new StringBuilder(EUrls.HOST);
        str.append("/Shop").append(url);
        ERequest request = doHttp(method, str.toString(), params, listener);
        request.setTag(tag);
        addToRequestQueue(request);
    }

    private ERequest doHttp(int method, String url, Map<String, String> params, final OnResponse listener) {
        // Writes into the caller's map; nothing is added when params is null or no session is
        // stored.
        if (params != null && !TextUtils.isEmpty(session)) {
            params.put("session_id", session);
        }
        // 聊天保存接口不走 /Saler 路径
        if (url.endsWith("saveChat") && url.contains("/Saler")) {
            // E.g. HOST + "/Shop/Saler/Chat/saveChat" becomes HOST + "/Shop/Chat/saveChat".
            url = url.replace("/Saler", "");
        }
        ERequest request = new ERequest(method, url, params, new Response.Listener<EResponse>() {
            @Override
            public void onResponse(EResponse response) {
                try {
                    // A non-empty session in the reply replaces the stored one before the listener
                    // runs.
                    if (!TextUtils.isEmpty(response.session)) {
                        session = response.session;
                    }
                    if (listener != null) {
                        // A parsed HTTP reply can still be a failure: only status 200000 counts as
                        // success, otherwise the server's message goes to failure.
                        if (response.successful()) {
                            listener.successful(response);
                        } else {
                            listener.failure(response.message);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions thrown by the listener's callbacks are caught here and only
                    // printed.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    listener.failure(onError(error));
                }
            }
        });
        // 10-second timeout, one retry, backoff multiplier 1.0, so the retry also waits up to 10
        // seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 1, 1.0f));
        return request;
    }

    /**
     * ServerError, and a NetworkError that carries a response, are decided by HTTP status in
     * onServiceError; other error types map to fixed messages.
     */
    private String onError(VolleyError error) {
        String err;
        if (error instanceof TimeoutError) {
            err = "网络连接超时，请稍后重试";
        } else if (error instanceof ServerError) {
            err = onServiceError(error.networkResponse);
        } else if (error instanceof NetworkError) {
            if (error.networkResponse != null) {
                err = onServiceError(error.networkResponse);
            } else {
                err = "网络似乎已经断开连接了，请连接网络后重试";
            }
        } else if (error instanceof AuthFailureError) {
            err = "身份认证失败，请联系管理员反馈一下吧";
        } else {
            err = "系统未知异常";
        }
        return err;
    }

    private String onServiceError(NetworkResponse response) {
        String err;
        // Codes not listed, such as 500, get the generic server-problem message.
        switch (response.statusCode) {
            case 400:
                err = "错误请求或请求语法错误，请联系管理员反馈一下吧";
                break;
            case 404:
                err = "请求数据不存在，请检查请求参数或联系管理员反馈一下吧";
                break;
            case 401:
                err = "服务器未授权该请求，请联系管理员反馈一下吧";
                break;
            case 403:
                err = "服务器禁止访问";
                break;
            case 405:
                err = "服务器拒绝访问";
                break;
            default:
                err = "服务器可能出现问题了，程序猿正在抢救...";
                break;
        }
        return err;
    }

    public interface OnResponse {
        void successful(EResponse response);
        void failure(String msg);
    }

    private static final int TIMEOUT = 10000;

    public void setSession(String session) {
        EClient.session = session;
    }

    public void clearSession() {
        session = null;
    }

}
