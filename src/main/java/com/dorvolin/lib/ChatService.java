/*
 * Sends a chat message to the server off the main thread. chat() packs a recipient id and text
 * into an Intent and starts this service, and onHandleIntent() reads them back and posts them to
 * the chat endpoint. The response callbacks are empty, so callers get no result.
 */
package com.dorvolin.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.dorvolin.lib.http.EClient;
import com.dorvolin.lib.http.EResponse;
import com.dorvolin.lib.http.EUrls;

import java.util.HashMap;
import java.util.Map;

public class ChatService extends IntentService {

    public static final String ID = "to_id";

    public static final String CONTENT = "content";


    /**
     * The extra keys ID and CONTENT must match what onHandleIntent reads. A null id or content is
     * carried through unchanged into the request parameters.
     */
    public static void chat(Context context, String id, String content) {
        Intent intent = new Intent(context, ChatService.class);
        intent.putExtra(ID, id);
        intent.putExtra(CONTENT, content);
        context.startService(intent);
    }

    public ChatService() {
        super("ChatService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String to_id = intent.getStringExtra(ID);
        String content = intent.getStringExtra(CONTENT);

        Map<String, String> params = new HashMap<>(2);
        params.put("to_id", to_id);
        params.put("content", content);

        EClient.with().post(EUrls.CHAT, params, new EClient.OnResponse() {
            @Override
            public void successful(EResponse response) {
            }

            @Override
            public void failure(String error) {
            }
        });
    }


}
