/*
 * Holds one Flutter engine per process in a static field, built on the first getFlutterEngine call
 * and registered in FlutterEngineCache, so a cache lookup by the id and later provider calls
 * return the same object. Dart is started separately by startDartExecution. destroyEngine clears
 * both the field and the cache entry, so the next request builds a fresh engine.
 */
package com.pelmetia.zhekou;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * 提供进程内唯一的Flutter引擎，并放入FlutterEngineCache
 */
public class FlutterEngineProvider {
    private static final String TAG = "FlutterEngineProvider";

    // 与MainActivity使用的缓存标识一致
    private static final String ENGINE_ID = "my_engine_id";

    private static FlutterEngine sEngine;

    /**
     * 获取Flutter引擎，首次调用时创建并缓存；创建失败返回null
     */
    public static synchronized FlutterEngine getFlutterEngine(Context context) {
        // Later calls return this engine whatever context they pass.
        if (sEngine != null) {
            return sEngine;
        }

        try {
            Log.d(TAG, "创建Flutter引擎");
            sEngine = new FlutterEngine(context);
            FlutterEngineCache.getInstance().put(ENGINE_ID, sEngine);
            return sEngine;
        } catch (Exception e) {
            Log.e(TAG, "创建Flutter引擎失败", e);
            // If the constructor throws, sEngine stays null and the next call tries again.
            return null;
        }
    }

    /**
     * 如果Dart尚未运行，则执行默认入口
     */
    public static void startDartExecution(FlutterEngine engine) {
        DartExecutor executor = engine.getDartExecutor();
        if (!executor.isExecutingDart()) {
            Log.d(TAG, "执行Dart入口");
            executor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }
    }

    /**
     * 从缓存移除并销毁引擎
     */
    public static synchronized void destroyEngine() {
        if (sEngine == null) {
            return;
        }

        Log.d(TAG, "销毁Flutter引擎");
        FlutterEngineCache.getInstance().remove(ENGINE_ID);
        sEngine.destroy();
        sEngine = null;
    }
}
