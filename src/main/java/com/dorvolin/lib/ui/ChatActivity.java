/*
 * Opens a Hyphenate EaseUI chat with one user, given a parameter map from the web bridge. toChat
 * checks the chat login and the parameters, copies them into a Bundle and sets the static host and
 * avatar fields on EaseUserUtils before starting this screen. onActivityCreated reads the chat
 * partner from the extras and hosts an EaseChatFragment with a ChatHelper. That helper attaches
 * the current user's JSON profile to each outgoing message. It also supplies a GoodsRowProvider,
 * which draws messages that Goods.goods recognises as goods rows.
 */
package com.dorvolin.lib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dorvolin.lib.ELogin;
import com.dorvolin.lib.Protocol;
import com.dorvolin.lib.R;
import com.dorvolin.lib.utils.ESPUtils;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.Goods;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.chatrow.EaseChatRow;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.easeui.widget.chatrow.GoodsRow;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 环信聊天界面
 */
public class ChatActivity extends EActivity {

    private EaseChatFragment chatFragment;
    public String toChatUsername;
    public JSONObject user;

    /**
     * Relogin is tried only when the client was never logged in before. A failed login or a null
     * or empty map shows a toast, and a map without user_id returns silently without opening
     * anything.
     */
    public static void toChat(EActivity activity, Map<String, String> params) {
        if (!EMClient.getInstance().isLoggedInBefore() && !ELogin.relogin()) {
            Toast.makeText(activity, "环信登录失败", Toast.LENGTH_SHORT).show();
        } else if (params == null || params.isEmpty()) {
            Toast.makeText(activity, "参数错误", Toast.LENGTH_SHORT).show();
        } else if (params.containsKey("user_id")) {
            Bundle bundle = new Bundle();
            Set<String> keys = params.keySet();

            // The raw user_id goes under to_id and the Protocol.ease form goes under user_id,
            // while other keys are copied unchanged. For example {user_id: "42"} gives to_id "42"
            // and user_id Protocol.ease("42"), so toChatUsername later holds the converted form.
            for (String key : keys) {
                String value = params.get(key);
                if (TextUtils.equals("user_id", key)) {
                    bundle.putString("to_id", value);
                    value = Protocol.ease(value);
                }

                bundle.putString(key, value);
            }

            String receive = params.get("headimgurl");
            // The sender avatar comes from stored preferences and falls back to the receiver's
            // avatar when none is stored.
            String sender = ESPUtils.getString(activity, "headimgurl", receive);
            // These are static fields shared by every chat screen, set before launch so the rows
            // can read them; a later toChat call overwrites them.
            EaseUserUtils.HOST = "http://app.example";
            EaseUserUtils.RECEIVE_AVATAR = receive;
            EaseUserUtils.SENDER_AVATAR = sender;
            activity.toActivity(ChatActivity.class, bundle);
        }
    }

    protected int layout() {
        return R.layout.activity_chat;
    }

    protected void onActivityCreated(Bundle bundle) {
        // Assumes non-null extras, which toChat always supplies.
        toChatUsername = getIntent().getExtras().getString("user_id");
        chatFragment = new EaseChatFragment();
        chatFragment.setChatFragmentHelper(new ChatHelper());
        chatFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.fl_fragment, chatFragment).commit();
    }

    protected void onNewIntent(Intent intent) {
        String username = intent.getStringExtra("user_id");
        // The same partner keeps this screen. A different or missing user_id finishes it and
        // restarts with the new intent, so a fresh fragment is built for the new partner.
        if (toChatUsername.equals(username)) {
            super.onNewIntent(intent);
        } else {
            finish();
            startActivity(intent);
        }
    }

    public void onBackPressed() {
        // Back is handed entirely to the fragment without calling super.
        chatFragment.onBackPressed();
    }

    /**
     * The profile JSON is built once per screen from stored preferences and reused, so later
     * preference changes are not picked up. Any exception is printed, and the message then goes
     * out without the attribute.
     */
    private void putUser(EMMessage message) {
        try {
            if (user == null) {
                user = new JSONObject();
                user.put("id", ESPUtils.getString(this, "user_id"));
                user.put("headimgurl", ESPUtils.getString(this, "headimgurl"));
                user.put("nickname", ESPUtils.getString(this, "nickname"));
            }

            message.setAttribute("user", user);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class GoodsRowProvider implements EaseCustomChatRowProvider {

        public int getCustomChatRowTypeCount() {
            return 1;
        }

        /**
         * A non-null Goods parse marks the goods row type; every other message reports 0.
         */
        public int getCustomChatRowType(EMMessage message) {
            Goods goods = Goods.goods(message);
            return goods != null ? 1 : 0;
        }

        public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
            Goods goods = Goods.goods(message);
            // A null row leaves non-goods messages to the fragment's default rows.
            return goods != null ? new GoodsRow(ChatActivity.this, message, position, adapter) : null;
        }
    }

    private class ChatHelper implements EaseChatFragment.EaseChatFragmentHelper {

        /**
         * Called for each outgoing message so the receiver gets the sender's id, avatar and
         * nickname.
         */
        public void onSetMessageAttributes(EMMessage message) {
            putUser(message);
        }

        public void onEnterToChatDetails() {
        }

        public void onAvatarClick(String username) {
        }

        public void onAvatarLongClick(String username) {
        }

        public boolean onMessageBubbleClick(EMMessage message) {
            return false;
        }

        public void onMessageBubbleLongClick(EMMessage message) {
        }

        public boolean onExtendMenuItemClick(int itemId, View view) {
            return false;
        }

        public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
            return new GoodsRowProvider();
        }
    }
}
