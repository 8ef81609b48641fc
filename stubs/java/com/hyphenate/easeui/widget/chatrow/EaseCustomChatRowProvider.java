/* Stand-in for the chat UI kit (not served): the app's own rows for messages of its own types. */
package com.hyphenate.easeui.widget.chatrow;

import android.widget.BaseAdapter;

import com.hyphenate.chat.EMMessage;

public interface EaseCustomChatRowProvider {

    /** How many own row types there are. */
    int getCustomChatRowTypeCount();

    /** 1 to the count for an own row, 0 for the kit's text row. */
    int getCustomChatRowType(EMMessage message);

    EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);
}
