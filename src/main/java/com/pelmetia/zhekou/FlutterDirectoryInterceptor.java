/*
 * Prepares app-private directories before the Flutter engine loads and can start the engine's
 * loader early. init runs once under the class lock. It first points java.io.tmpdir at a
 * flutter_temp folder inside the cache directory, then writes the cache, files and a not-created
 * root path into static fields of PathUtils by reflection. fixFlutterInitialization is called
 * separately and has no guard: it reaches the FlutterLoader through FlutterInjector by reflection
 * and starts it only when the loader reports it is not yet initialized. Every step catches its own
 * exceptions and only logs them.
 */
package com.pelmetia.zhekou;

import android.content.Context;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.util.PathUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 拦截和修复Flutter引擎初始化过程中的目录创建问题
 */
public class FlutterDirectoryInterceptor {
    private static final String TAG = "FlutterDirInterceptor";
    
    // 防止重复初始化
    private static boolean sInitialized = false;
    
    /**
     * 初始化Flutter目录拦截器
     */
    public static synchronized void init(Context context) {
        if (sInitialized) {
            return;
        }
        
        try {
            Log.d(TAG, "初始化Flutter目录拦截器");
            
            // 确保在Flutter引擎初始化前就设置好安全目录
            redirectTempDirectory(context);
            
            // 通过注入机制让Flutter引擎使用安全路径
            injectPathInterceptor(context);
            
            // Both helpers catch their own exceptions, so a failed redirect or injection still
            // marks the class initialized and is never retried.
            sInitialized = true;
            Log.d(TAG, "Flutter目录拦截器初始化成功");
        } catch (Exception e) {
            Log.e(TAG, "初始化Flutter目录拦截器失败", e);
        }
    }
    
    /**
     * 注入路径拦截器
     */
    private static void injectPathInterceptor(Context context) {
        try {
            // 设置应用缓存目录 - 使用应用程序私有目录
            File cacheDir = context.getCacheDir();
            Log.d(TAG, "缓存目录路径: " + cacheDir.getAbsolutePath());
            
            // 设置数据目录 - 使用应用程序私有目录
            File dataDir = context.getFilesDir();
            Log.d(TAG, "文件目录路径: " + dataDir.getAbsolutePath());
            
            // 尝试设置PathUtils中的静态field
            try {
                // 设置PathUtils中的静态路径变量
                File flutterRoot = new File(cacheDir, "flutter_root_no_create");
                // flutterRoot is only a File object; nothing here creates that directory on disk.
                // Each injection is independent: injectPathField logs a missing field and the next
                // one still runs, so the catch below never sees field failures.
                injectPathField(PathUtils.class, "sFlutterRoot", flutterRoot);
                injectPathField(PathUtils.class, "sCacheDirectory", cacheDir);
                injectPathField(PathUtils.class, "sDataDirectory", dataDir);
                Log.d(TAG, "静态路径变量注入成功");
            } catch (Exception e) {
                Log.e(TAG, "静态路径变量注入失败", e);
            }
        } catch (Exception e) {
            Log.e(TAG, "注入路径拦截器失败", e);
        }
    }
    
    /**
     * 注入字段值
     */
    private static void injectPathField(Class<?> clazz, String fieldName, File value) {
        try {
            // getDeclaredField sees only fields declared in PathUtils itself, not inherited ones.
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            // A null receiver works only for a static field. An instance field, a final field or a
            // type mismatch raises an exception that is logged at debug level and otherwise
            // ignored.
            field.set(null, value);
            Log.d(TAG, "注入字段 " + fieldName + " 为: " + value.getAbsolutePath());
        } catch (Exception e) {
            Log.d(TAG, "注入字段 " + fieldName + " 失败: " + e.getMessage());
        }
    }
    
    /**
     * 重定向临时目录到安全位置
     */
    private static void redirectTempDirectory(Context context) {
        try {
            // 创建内部临时目录
            File cacheDir = context.getCacheDir();
            // The folder name contains "temp", which both path filters in this package treat as
            // allowed; the mkdirs below is the plain File call.
            File tempDir = new File(cacheDir, "flutter_temp");
            
            // 确保目录存在
            if (!tempDir.exists()) {
                boolean created = tempDir.mkdirs();
                // A false result is only logged; java.io.tmpdir is redirected to this folder even
                // if creation failed.
                Log.d(TAG, "创建临时目录: " + tempDir.getAbsolutePath() + ", 结果: " + created);
            }
            
            // 设置临时目录
            System.setProperty("java.io.tmpdir", tempDir.getAbsolutePath());
            
            Log.d(TAG, "设置临时目录路径: " + tempDir.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "重定向临时目录失败", e);
        }
    }
    
    /**
     * 修复Flutter引擎初始化过程
     */
    public static void fixFlutterInitialization(Context context) {
        try {
            Log.d(TAG, "修复Flutter初始化过程");
            
            // 获取FlutterInjector实例
            Method instance = FlutterInjector.class.getDeclaredMethod("instance");
            // getDeclaredMethod plus setAccessible reaches each method whatever its visibility. If
            // any name or signature is absent, NoSuchMethodException ends the whole fix in the
            // catch below.
            instance.setAccessible(true);
            // instance is static, so invoke gets a null target.
            Object injector = instance.invoke(null);
            
            // 获取FlutterLoader
            Method flutterLoader = FlutterInjector.class.getDeclaredMethod("flutterLoader");
            flutterLoader.setAccessible(true);
            Object loader = flutterLoader.invoke(injector);
            
            Log.d(TAG, "获取了FlutterLoader实例");
            
            // 确保Flutter引擎初始化在安全上下文中进行
            Method initialized = FlutterLoader.class.getDeclaredMethod("initialized");
            initialized.setAccessible(true);
            // invoke boxes the primitive result and the cast unboxes it.
            boolean isInitialized = (boolean) initialized.invoke(loader);
            
            if (!isInitialized) {
                Log.d(TAG, "Flutter引擎尚未初始化，尝试安全初始化");
                // 开始初始化，但不等待完成
                Method startInitialization = FlutterLoader.class.getDeclaredMethod(
                    "startInitialization", Context.class);
                startInitialization.setAccessible(true);
                // Returns without waiting for the loader. Code that needs it ready must still
                // wait, as MainActivity does with ensureInitializationComplete.
                startInitialization.invoke(loader, context);
                
                Log.d(TAG, "Flutter引擎初始化已开始但未完成");
            } else {
                Log.d(TAG, "Flutter引擎已初始化");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "修复Flutter初始化过程失败", e);
        }
    }
    
    /**
     * 清理资源
     */
    public static void cleanup() {
        // Only logs; java.io.tmpdir, the injected PathUtils fields and sInitialized all stay as
        // they are.
        Log.d(TAG, "清理资源");
        // 不做任何清理
    }
}
