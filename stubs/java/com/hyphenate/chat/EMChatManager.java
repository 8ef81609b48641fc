/* Stand-in for the chat client SDK's chat manager (not served): messages kept per conversation, in process. */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    private final Map<String, List<EMMessage>> conversations = new HashMap<>();

    /** The messages with one user, oldest first. */
    public synchronized List<EMMessage> getConversation(String username) {
        List<EMMessage> messages = conversations.get(username);
        if (messages == null) {
            messages = new ArrayList<>();
            conversations.put(username, messages);
        }
        return messages;
    }

    public void sendMessage(EMMessage message) {
        saveMessage(message);
    }

    /** Stores a message, sent or received, in its conversation. */
    public void saveMessage(EMMessage message) {
        getConversation(message.direct() == EMMessage.Direct.SEND ? message.getTo() : message.getFrom()).add(message);
    }
}
