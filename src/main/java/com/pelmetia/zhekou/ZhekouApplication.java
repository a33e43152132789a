/*
 * Installs the path filters and System properties while the process starts, then kicks off Flutter
 * loading. attachBaseContext runs NativeMethodHook and FileMethodInterceptor before the superclass
 * call and the Flutter-specific hooks after it. onCreate then starts the loader once through
 * FlutterDirectoryInterceptor, and onTerminate tears the engine down.
 */
package com.pelmetia.zhekou;

import android.content.Context;
import android.util.Log;

import io.flutter.app.FlutterApplication;

public class ZhekouApplication extends FlutterApplication {
    private static final String TAG = "ZhekouApplication";

    // 防止重复初始化
    private static boolean sFlutterInitAttempted = false;

    /**
     * 安全初始化Flutter，避免访问不安全路径
     */
    private void safeInitializeFlutter() {
        if (sFlutterInitAttempted) {
            return;
        }

        // Set before the attempt, so a failed start is never retried in this process.
        sFlutterInitAttempted = true;

        try {
            // fixFlutterInitialization needs getApplicationContext, which works only after
            // attachBaseContext; that is why the call comes from onCreate.
            Log.d(TAG, "安全初始化Flutter");

            // 使用我们的拦截器来安全初始化
            FlutterDirectoryInterceptor.fixFlutterInitialization(getApplicationContext());

            Log.d(TAG, "Flutter初始化准备完成");
        } catch (Exception e) {
            Log.e(TAG, "安全初始化Flutter失败", e);
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        // The first two inits receive base directly because the Application's own context is not
        // attached yet; FileMethodInterceptor calls getApplicationContext on it.
        Log.d(TAG, "ZhekouApplication.attachBaseContext开始");

        // 在attachBaseContext阶段就安装我们的拦截器
        try {
            // 1. 初始化NativeMethodHook，提供基本的安全检查
            NativeMethodHook.init();

            // 2. 初始化FileMethodInterceptor，拦截Java文件操作
            FileMethodInterceptor.init(base);
        } catch (Exception e) {
            Log.e(TAG, "初始化系统拦截器失败", e);
        }

        // 调用父类方法
        super.attachBaseContext(base);

        // 在调用super后，安装拦截器防止Flutter创建目录
        try {
            // 3. 最后初始化FlutterLoaderHook和FlutterDirectoryInterceptor
            FlutterLoaderHook.init(base);
            // Shares a try with FlutterLoaderHook.init just above, so an exception there skips
            // this call.
            FlutterDirectoryInterceptor.init(base);

        } catch (Exception e) {
            Log.e(TAG, "初始化Flutter拦截器失败", e);
        }

        Log.d(TAG, "ZhekouApplication.attachBaseContext完成");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "ZhekouApplication.onCreate开始");
        super.onCreate();

        try {
            safeInitializeFlutter();
            Log.d(TAG, "Application初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "Application初始化失败", e);
        }
    }

    @Override
    public void onTerminate() {
        try {
            // 清理资源
            FlutterDirectoryInterceptor.cleanup();
            // Runs after cleanup, which only logs. A failure here is caught so super.onTerminate
            // still runs.
            FlutterEngineProvider.destroyEngine();
        } catch (Exception e) {
            Log.e(TAG, "清理资源失败", e);
        }

        super.onTerminate();
    }
}
