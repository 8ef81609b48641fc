/*
 * Holds constants that name link actions and the custom scheme prefix, plus three helpers. parse()
 * turns the query part of such a link into a map of URL-decoded values, and ease() derives the
 * chat account name from a user id. decode() URL-decodes UTF-8 text and returns the input
 * unchanged if decoding fails.
 */
package com.dorvolin.lib;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class Protocol {


    public static final String SHARE = "share";

    public static final String LOGIN_THIRD = "third_login";

    public static final String LOGIN_PLATFORM = "login";

    public static final String PROTOCOL = "mitchell://";

    public static final String UPGRADE = "upgrade";

    public static final String CHAT = "chat";

    public static final String NAVIGATION = "navigation";

    /**
     * 充值页
     */
    public static final String RECHARGE = "myWallet";

    /**
     * 支付
     */
    public static final String PAY = "pay";

    /**
     * 解析协议头中的数据
     */
    public static Map<String, String> parse(String protocol) {
        Map<String, String> params = new HashMap<>(3);
        try {
            // Without a "?", indexOf gives -1, so the whole string is parsed as the query. For
            // example, "a=1&b" yields {a=1}: pairs without "=" are skipped, and the split limit of
            // 2 keeps any further "=" inside the value. A null input ends in the catch, and an
            // empty map is returned.
            final int at = protocol.indexOf("?");
            String args = protocol.substring(at + 1);
            String[] array = args.split("&");
            for (String arg : array) {
                String[] parts = arg.split("=", 2);
                if (parts.length == 2) {
                    params.put(parts[0], decode(parts[1]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }



    /**
     * 根据 user_id 得到 环信的ID和密码
     */
    public static String ease(String user_id) {
        // ELogin uses the same string as both the chat username and the password.
        return "yjwy" + user_id;
    }

    /**
     * 解码
     */
    public static String decode(String string) {
        try {
            string = URLDecoder.decode(string, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return string;
    }

}
