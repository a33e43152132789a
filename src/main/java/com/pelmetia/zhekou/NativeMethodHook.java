/*
 * Sets three flutter.* System properties once per process and offers a keyword path check plus a
 * mkdir wrapper built on it. init runs under the class lock; isSafePath and safeMkdir keep no
 * state and work without init.
 */
package com.pelmetia.zhekou;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * 通过系统属性配置来阻止Flutter在非安全路径创建目录
 */
public class NativeMethodHook {
    private static final String TAG = "NativeMethodHook";

    // 初始化标志，防止重复初始化
    private static boolean sInitialized = false;

    // 危险路径列表，包含这些字符串的路径可能导致问题
    private static final String[] DANGEROUS_PATHS = {
            "flutter", "engine", "dart", "isolate"
    };

    /**
     * 通过系统属性设置来防止Flutter引擎创建不安全的目录
     */
    private static void hookFileMkdir() {
        // The values are only stored; nothing in this class reads them back.
        try {
            // 设置系统属性以避免目录创建问题
            System.setProperty("flutter.disable.mkdir", "false");
            System.setProperty("flutter.io.safe_mode", "true");
            System.setProperty("flutter.allow_temp_files", "true");

            Log.d(TAG, "已设置系统属性以允许临时文件创建");
        } catch (Exception e) {
            Log.e(TAG, "设置系统属性失败", e);
        }
    }

    /**
     * 初始化钩子
     */
    public static synchronized void init() {
        if (sInitialized) {
            return;
        }

        try {
            Log.d(TAG, "初始化文件系统钩子");
            hookFileMkdir();
            // hookFileMkdir catches its own exceptions, so this flag is set even if a property
            // could not be written.
            sInitialized = true;
            Log.d(TAG, "文件系统钩子初始化成功");
        } catch (Exception e) {
            Log.e(TAG, "初始化文件系统钩子失败", e);
        }
    }

    /**
     * 判断指定路径是否安全
     */
    public static boolean isSafePath(String path) {
        // Null counts as unsafe here. FileMethodInterceptor's check does the opposite: it treats
        // null as not Flutter-related.
        if (path == null) {
            return false;
        }

        String lowerPath = path.toLowerCase();

        // 允许临时目录
        if (lowerPath.contains("temp") || lowerPath.contains("tmp")) {
            // The exemption comes first: "/x/engine/tmp" is safe, while "/x/engine/data" is not.
            Log.d(TAG, "允许临时路径: " + path);
            return true;
        }

        // 检查危险路径
        for (String dangerous : DANGEROUS_PATHS) {
            // Holds the same keywords as FileMethodInterceptor's filter; their order is irrelevant
            // because any single match makes the path unsafe.
            if (lowerPath.contains(dangerous)) {
                Log.d(TAG, "检测到危险路径: " + path);
                return false;
            }
        }

        return true;
    }

    /**
     * 安全地创建目录
     */
    public static boolean safeMkdir(File file, Context context) {
        // Returns false for a null file or context. Otherwise a safe path goes to a single-level
        // File.mkdir, which also returns false if the directory already exists or its parent is
        // missing.
        if (file == null || context == null) {
            return false;
        }

        String path = file.getAbsolutePath();
        if (isSafePath(path)) {
            Log.d(TAG, "允许创建安全路径: " + path);
            return file.mkdir();
        } else {
            Log.d(TAG, "阻止创建不安全路径: " + path);
            return false;
        }
    }
}
