/*
 * Reads a whole file into memory and returns it as Base64 without line breaks, or an empty string
 * on any failure.
 */
package com.dorvolin.lib.utils;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 工具类
 */
public final class EUtils {

    /**
     * 读取文件，转为 Base64 字符串；读取失败返回空字符串
     */
    public static String toBase64(String path) {
        File file = new File(path);
        // The buffer is sized from length(), which is 0 for a missing file; opening that file then
        // throws, and the empty string is returned.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

}
