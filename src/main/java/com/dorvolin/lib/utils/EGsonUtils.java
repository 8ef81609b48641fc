/*
 * Wraps one shared Gson instance for turning JSON into a single object or into a List of a given
 * element type.
 */
package com.dorvolin.lib.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson 转换
 */
public final class EGsonUtils {

    private static final Gson GSON = new Gson();

    public static <T> T toObject(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> List<T> toList(String json, Class<T> clazz) {
        // A parameterized type is needed, because List.class alone would give Gson no element type
        // to build T from.
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }

}
