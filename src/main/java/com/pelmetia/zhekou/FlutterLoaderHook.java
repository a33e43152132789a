/*
 * Logs, once per process, whether the shared FlutterLoader has finished initialising; it reads the
 * loader and changes none of its state.
 */
package com.pelmetia.zhekou;

import android.content.Context;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;

/**
 * 在Flutter加载器启动前检查其状态
 */
public class FlutterLoaderHook {
    private static final String TAG = "FlutterLoaderHook";

    // 防止重复初始化
    private static boolean sInitialized = false;

    /**
     * 初始化FlutterLoader钩子
     */
    public static synchronized void init(Context context) {
        if (sInitialized) {
            return;
        }

        try {
            Log.d(TAG, "初始化FlutterLoader钩子");
            FlutterLoader loader = FlutterInjector.instance().flutterLoader();
            Log.d(TAG, "FlutterLoader是否已初始化: " + loader.initialized());
            // Set only after the lookup succeeds, so a failed attempt is retried by the next init
            // call.
            sInitialized = true;
        } catch (Exception e) {
            Log.e(TAG, "初始化FlutterLoader钩子失败", e);
        }
    }
}
