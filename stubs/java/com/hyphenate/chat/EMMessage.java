/* Stand-in for the chat client SDK's message (not served): a text message, its direction and attributes. */
package com.hyphenate.chat;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {

    public enum Direct { SEND, RECEIVE }

    private final Direct direct;
    private final String from;
    private final String to;
    private final String text;
    private final Map<String, Object> ext = new HashMap<>();

    private EMMessage(Direct direct, String from, String to, String text) {
        this.direct = direct;
        this.from = from;
        this.to = to;
        this.text = text;
    }

    public static EMMessage createTxtSendMessage(String content, String username) {
        return new EMMessage(Direct.SEND, EMClient.getInstance().getCurrentUser(), username, content);
    }

    /** A text message from another user, as the chat cloud would deliver it. */
    public static EMMessage createTxtReceiveMessage(String content, String from) {
        return new EMMessage(Direct.RECEIVE, from, EMClient.getInstance().getCurrentUser(), content);
    }

    public Direct direct() {
        return direct;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getText() {
        return text;
    }

    public void setAttribute(String name, JSONObject value) {
        ext.put(name, value);
    }

    /**
     * A name that was never set gives null here, whereas the SDK's attribute getters throw
     * HyphenateException.
     */
    public JSONObject getJSONObjectAttribute(String name) {
        return (JSONObject) ext.get(name);
    }

    public Map<String, Object> ext() {
        return ext;
    }
}
