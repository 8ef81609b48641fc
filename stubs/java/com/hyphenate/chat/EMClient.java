/*
 * Stand-in for the chat client SDK's client (not served; it needs a native library and its cloud).
 * In process: login (an empty name or password fails through onError), logout, the current user,
 * connection listeners and one chat manager.
 */
package com.hyphenate.chat;

import android.text.TextUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMClient {

    /** Error code of a login with an empty user name or password. */
    public static final int INVALID_USER_NAME_OR_PASSWORD = 101;

    private static final EMClient INSTANCE = new EMClient();

    private final List<EMConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final EMChatManager chatManager = new EMChatManager();
    private String currentUser;

    public static EMClient getInstance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean debug) {
    }

    public void addConnectionListener(EMConnectionListener listener) {
        listeners.add(listener);
    }

    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public void login(String username, String password, EMCallBack callback) {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            callback.onError(INVALID_USER_NAME_OR_PASSWORD, "user name or password is empty");
            return;
        }
        currentUser = username;
        callback.onSuccess();
    }

    public void logout(boolean unbindToken, EMCallBack callback) {
        currentUser = null;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    /** What the chat cloud reports when the connection ends, e.g. 206: the account logged in on another device. */
    public void disconnect(int error) {
        for (EMConnectionListener listener : listeners) {
            listener.onDisconnected(error);
        }
    }
}
