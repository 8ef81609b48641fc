/* Stand-in for the chat UI kit (not served): the view of one message in the chat list. */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.hyphenate.chat.EMMessage;

public abstract class EaseChatRow extends LinearLayout {

    protected final Context context;
    protected final EMMessage message;

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.message = message;
        onSetUpView();
    }

    /** Builds the row's views for the message. */
    protected abstract void onSetUpView();
}
