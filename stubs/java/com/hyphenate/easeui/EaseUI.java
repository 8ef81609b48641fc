/* Stand-in for the chat UI kit (not served): its entry point; the stand-in needs no set-up. */
package com.hyphenate.easeui;

import android.content.Context;

public class EaseUI {

    private static final EaseUI INSTANCE = new EaseUI();

    public static EaseUI getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context, Object options) {
        return true;
    }
}
