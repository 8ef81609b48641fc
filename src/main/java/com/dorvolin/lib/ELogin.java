/*
 * Logs in in two stages. login() posts credentials to a platform URL and copies the user id,
 * nickname, avatar and session from the response into the caller's params map; ease() then signs
 * in to the Hyphenate chat service with a name derived from that user id. Every outcome goes
 * through sendMessage() to a main-looper Handler, which calls the registered OnLogin listener on
 * the main thread. On chat success the chat username is saved in shared preferences under
 * "user_id", and relogin() later reuses it when the chat client is no longer logged in.
 */
package com.dorvolin.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dorvolin.lib.http.EClient;
import com.dorvolin.lib.http.EResponse;
import com.dorvolin.lib.utils.ESPUtils;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import java.util.Map;

import org.json.JSONObject;

public class ELogin {

    public static final String TAG = "Login";

    protected static final int MSG_SUCCESS = 1;

    protected static final int MSG_FAILURE = 2;

    protected static final int MSG_REGISTER = 3;


    /**
     * The listener is read on the main thread as each message is handled. A listener set or
     * cleared after a request has started therefore decides who receives that result.
     */
    private OnLogin listener;

    /**
     * Bound to the main looper, so results from network and chat SDK callbacks reach the listener
     * on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (listener != null) {
                if (msg.what == MSG_SUCCESS) {
                    // This cast is unchecked: a MSG_SUCCESS message must carry the Map<String,
                    // String> of login params.
                    Map<String, String> params = (Map<String, String>) msg.obj;
                    listener.successful(params);
                } else if (msg.what == MSG_FAILURE) {
                    if (msg.obj != null) {
                        listener.failure(msg.obj.toString());
                    } else {
                        listener.failure("登录失败");
                    }
                } else if (msg.what == MSG_REGISTER) {
                    Map<String, String> params = (Map<String, String>) msg.obj;
                    listener.register(params);
                }
            }
        }
    };

    public void setListener(OnLogin listener) {
        this.listener = listener;
    }

    /**
     * 第三方登录
     *
     * @param params
     */
    public void onThirdLogin(Map<String, String> params) {
    }

    /**
     * 平台登录
     *
     * @param url    登录接口地址
     * @param params 登录参数
     */
    protected void login(String url, final Map<String, String> params) {
        // The caller's params map is written to on success and handed back to the listener, so it
        // must be mutable. If put throws, for example on an unmodifiable map, the catch below
        // reports a failure.
        EClient.with().post(url, params, new EClient.OnResponse() {

            @Override
            public void successful(EResponse response) {
                try {
                    String session = response.session;
                    JSONObject data = response.data;
                    // getJSONObject and getString throw when a key is missing. The catch turns
                    // that, or a null data object, into a failure message.
                    JSONObject user = data.getJSONObject("user");

                    String user_id = user.getString("id");
                    String nickname = user.getString("nickname");
                    String headimgurl = user.getString("headimgurl");

                    // Login continues only when both the user id and the session are non-empty.
                    // For example, an empty session fails even when the id is valid.
                    if (!(TextUtils.isEmpty(user_id) || TextUtils.isEmpty(session))) {
                        params.put("user_id", user_id);
                        params.put("session_id", session);
                        params.put("headimgurl", headimgurl);
                        params.put("nickname", nickname);

                        // 登录环信
                        ease(params);

                    } else {
                        sendMessage(MSG_FAILURE, "登录数据异常，请稍后重试");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    sendMessage(MSG_FAILURE, "登录数据异常，请稍后重试");
                }
            }

            @Override
            public void failure(String error) {
                sendMessage(MSG_FAILURE, error);
            }
        });
    }


    /**
     * 登陆环信
     *
     * @param params 平台登录用户信息
     */
    public void ease(final Map<String, String> params) {
        // Any earlier chat session is logged out first, so the new user can sign in.
        if (EMClient.getInstance().isLoggedInBefore()) {
            EMClient.getInstance().logout(false, null);
        }
        String user_id = params.get("user_id");
        // The chat username is the user id with a fixed prefix from Protocol.ease, and the
        // password is the same string.
        final String username = Protocol.ease(user_id);
        final String password = username;
        Log.i(TAG, "username=" + username);
        EMClient.getInstance().login(username, password, new EMCallBack() {

            @Override
            public void onSuccess() {
                Log.i(TAG, "登录环信成功");
                // 环信登录成功，持久化记录当前登录的环信用户名
                onLoginSuccess(username);
                // Success is reported only after the chat login. By then params holds user_id,
                // session_id, headimgurl and nickname.
                sendMessage(MSG_SUCCESS, params);
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                Log.i(TAG, "登录环信失败:ErrorCode = " + code + ";reason = " + message);
                sendMessage(MSG_FAILURE, "登录环信失败");
            }
        });
    }

    /**
     * 发送消息，切换到主线程
     *
     * @param msg  what
     * @param data 数据
     */
    protected void sendMessage(int msg, Object data) {
        // obtainMessage takes a pooled Message. The handler delivers messages on the main thread
        // in the order they were sent.
        Message message = handler.obtainMessage(msg);
        message.obj = data;
        handler.sendMessage(message);
    }


    /**
     * 登录成功，持久化登录用户的 user_id
     *
     * @param user_id 用户 ID
     */
    public static void onLoginSuccess(String user_id) {
        // Depends on EApp.app(), which is null outside the main process and before EApp.onCreate
        // runs.
        ESPUtils.setString(EApp.app(), "user_id", user_id);
    }

    /**
     * 获取当前登录的用户ID
     *
     * @return user_id
     */
    public static String userId() {
        return ESPUtils.getString(EApp.app(), "user_id");
    }

    /**
     * 重新登录环信，如果之前登陆过
     *
     * @return 当环信已经登录时或者未登录过返回 false，没有登录时返回 true
     */
    public static boolean relogin() {
        // Starts a login only when the chat client reports no login and a stored name exists. It
        // returns true as soon as the asynchronous login starts, not when it succeeds. The stored
        // value is used as both username and password, matching what ease() uses.
        if (!EMClient.getInstance().isLoggedInBefore() && !TextUtils.isEmpty(userId())) {
            final String user_id = userId();
            Log.i(TAG, "环信已退出登录，重新登录");
            EMClient.getInstance().login(user_id, user_id, new EMCallBack() {
                @Override
                public void onSuccess() {
                    Log.i(TAG, "环信已退出登录，重新登录成功");
                }

                @Override
                public void onProgress(int i, String s) {

                }

                @Override
                public void onError(int code, String message) {
                    Log.i(TAG, "重新登录环信失败:ErrorCode = " + code + ";reason = " + message);
                }
            });
            return true;
        }
        return false;
    }


    public interface OnLogin {

        /**
         * 登录成功
         * <p>params 登录数据返回
         * user_id 用户ID
         * session_id session_id</p>
         *
         * @param params 登录数据返回
         */
        void successful(Map<String, String> params);

        /**
         * 登录失败
         *
         * @param error 错误信息
         */
        void failure(String error);

        /**
         * 注册，走下注册流程
         */
        void register(Map<String, String> params);
    }


}
