/*
 * Parses one API reply string as JSON and exposes its fields, reading mostly from the nested
 * "data" object. The constructor pulls status, message, paging and session; the accessors return
 * the given default, an empty list or null when data is absent. EClient uses successful() to
 * decide which listener callback gets the reply.
 */
package com.dorvolin.lib.http;

import com.dorvolin.lib.utils.EGsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口请求的返回值.
 */
public class EResponse {
    public String json;
    public JSONObject object;
    public JSONObject data;
    public String message;
    public String session;
    public int status;
    public int page;
    public int page_limit;

    /**
     * If the text is not valid JSON, object and data stay null, status stays 0 and message gets
     * the parse-failure text, so successful() returns false.
     */
    public EResponse(String json) {
        this.json = json;
        try {
            object = new JSONObject(json);
            data = object.optJSONObject("data");
            message = object.optString("message", "");
            status = object.optInt("status", -1);
            page = object.optInt("page", 0);
            page_limit = object.optInt("page_limit", 0);
            if (data != null) {
                session = data.optString("session_id", "");
                // When data exists, its paging values replace the top-level ones read just above.
                page = data.optInt("page", 0);
                page_limit = data.optInt("page_limit", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            message = "数据解析异常，请稍后重试";
        }
    }

    public boolean successful() {
        // 200000 is the success code; expire() checks 400009 instead.
        return status == 200000;
    }

    public boolean expire() {
        return status == 400009;
    }

    public <T> T object(String name, Class<T> clazz) {
        if (data == null) {
            return null;
        }
        // The named value is read as a string, empty if absent, and passed to EGsonUtils for
        // conversion into clazz.
        String o = data.optString(name, "");
        return EGsonUtils.toObject(o, clazz);
    }

    public <T> List<T> list(Class<T> clazz) {
       // Uses "list" as the default key.
       return list("list", clazz);
    }

    public <T> List<T> list(String key, Class<T> clazz) {
        if (data == null) {
            return new ArrayList<>(0);
        }
        String str = data.optString(key, "");
        return EGsonUtils.toList(str, clazz);
    }

    public String string(String name) {
        return string(name, "");
    }

    public String string(String name, String def) {
        if (data != null) {
            return data.optString(name, def);
        }
        return def;
    }

    public int integer(String name, int def) {
        if (data != null) {
            return data.optInt(name, def);
        }
        return def;
    }

    public double optDouble(String key, double def) {
        if (data != null) {
            return data.optDouble(key, def);
        }
        return def;
    }

    public long optLong(String key, long def) {
        if (data != null) {
            return data.optLong(key, def);
        }
        return def;
    }

    public boolean optBoolean(String key, boolean def) {
        if (data != null) {
            return data.optBoolean(key, def);
        }
        return def;
    }

    public int status() {
        return status;
    }

    public String message() {
        return message;
    }

    public JSONObject data() {
        return data;
    }

}
