/*
 * Stand-in for the chat UI kit's chat screen (not served): the conversation with the arguments' "user_id",
 * a text box and a send button, its views made in code. A sent text is also saved on the shop server
 * for the arguments' "to_id".
 */
package com.hyphenate.easeui.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvolin.lib.ChatService;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.util.List;

public class EaseChatFragment extends Fragment {

    public interface EaseChatFragmentHelper {

        void onSetMessageAttributes(EMMessage message);

        void onEnterToChatDetails();

        void onAvatarClick(String username);

        void onAvatarLongClick(String username);

        boolean onMessageBubbleClick(EMMessage message);

        void onMessageBubbleLongClick(EMMessage message);

        boolean onExtendMenuItemClick(int itemId, View view);

        EaseCustomChatRowProvider onSetCustomChatRowProvider();
    }

    protected EaseChatFragmentHelper chatFragmentHelper;
    protected String toChatUsername;
    protected List<EMMessage> messages;
    protected BaseAdapter adapter;
    protected EditText inputView;

    public void setChatFragmentHelper(EaseChatFragmentHelper chatFragmentHelper) {
        this.chatFragmentHelper = chatFragmentHelper;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        toChatUsername = getArguments().getString("user_id");
        messages = EMClient.getInstance().chatManager().getConversation(toChatUsername);
        final EaseCustomChatRowProvider provider =
                chatFragmentHelper == null ? null : chatFragmentHelper.onSetCustomChatRowProvider();
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return messages.size();
            }

            @Override
            public EMMessage getItem(int position) {
                return messages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getViewTypeCount() {
                // Only one built-in row type, text, is counted here, whereas the kit's adapter
                // counts one per built-in message kind before adding the provider's.
                return 1 + (provider == null ? 0 : provider.getCustomChatRowTypeCount());
            }

            @Override
            public int getItemViewType(int position) {
                return provider == null ? 0 : provider.getCustomChatRowType(getItem(position));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                EMMessage message = getItem(position);
                if (getItemViewType(position) != 0) {
                    // Each call builds a new row and ignores convertView, whereas the kit's
                    // message adapter reuses a recycled row and sets it up again for the new
                    // message.
                    return provider.getCustomChatRow(message, position, this);
                }
                return textRow(context, message);
            }
        };
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        inputView = new EditText(context);
        Button send = new Button(context);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTextMessage(inputView.getText().toString());
            }
        });
        LinearLayout input = new LinearLayout(context);
        input.addView(inputView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        input.addView(send);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(input);
        return layout;
    }

    /** A text message beside its sender's avatar: own messages on the right. */
    private View textRow(Context context, EMMessage message) {
        boolean sent = message.direct() == EMMessage.Direct.SEND;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(sent ? Gravity.END : Gravity.START);
        ImageView avatar = new ImageView(context);
        EaseUserUtils.image(avatar, sent ? EaseUserUtils.SENDER_AVATAR : EaseUserUtils.RECEIVE_AVATAR);
        TextView text = new TextView(context);
        text.setText(message.getText());
        row.addView(avatar, new LinearLayout.LayoutParams(96, 96));
        row.addView(text, sent ? 0 : 1);
        return row;
    }

    protected void sendTextMessage(String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        EMMessage message = EMMessage.createTxtSendMessage(content, toChatUsername);
        if (chatFragmentHelper != null) {
            chatFragmentHelper.onSetMessageAttributes(message);
        }
        EMClient.getInstance().chatManager().sendMessage(message);
        ChatService.chat(getActivity(), getArguments().getString(ChatService.ID), content);
        inputView.setText("");
        adapter.notifyDataSetChanged();
    }

    public void onBackPressed() {
        getActivity().finish();
    }
}
