/*
 * Filters directory creation by path keywords and sets a few flutter.* System properties, once per
 * process. init runs under the class lock and is guarded by sInitialized. It looks up File.mkdir
 * and File.mkdirs by reflection, checks that static handlers interceptMkdir and interceptMkdirs
 * taking a File exist, makes the targets accessible and records their signatures; the File methods
 * themselves are not replaced. Both handlers share isFlutterRelatedPath and the sUnsafePathsCache
 * map. They return false for a blocked path and otherwise delegate to the real File call.
 */
package com.pelmetia.zhekou;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.AccessibleObject;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件方法拦截器，防止Flutter引擎在不安全路径创建目录
 */
public class FileMethodInterceptor {
    private static final String TAG = "FileInterceptor";

    // 使用静态标志确保只初始化一次
    private static boolean sInitialized = false;

    // 全局应用上下文引用
    private static Context sAppContext;

    // 记录已拦截过的方法签名，避免重复拦截
    private static final Set<String> sInterceptedMethods = new HashSet<>();

    // 路径缓存，记录已知的不安全路径
    private static final ConcurrentHashMap<String, Boolean> sUnsafePathsCache = new ConcurrentHashMap<>();

    /**
     * 初始化文件方法拦截器
     */
    public static synchronized void init(Context context) {
        // Checked under the class lock, so two concurrent callers cannot both get past it before
        // the flag is set.
        if (sInitialized) {
            return;
        }

        try {
            Log.d(TAG, "初始化文件方法拦截器");
            // Keeping the application context rather than the one passed in means the static field
            // never holds an Activity alive.
            sAppContext = context.getApplicationContext();

            // 尝试拦截文件操作
            interceptFileMethods();

            // 设置系统属性
            setupSystemProperties();

            // Both steps above catch their own exceptions, so only a throw from
            // getApplicationContext (for example on a null context) skips this line. That leaves
            // the flag false, and a later call retries.
            sInitialized = true;
            Log.d(TAG, "文件方法拦截器初始化成功");
        } catch (Exception e) {
            Log.e(TAG, "初始化文件方法拦截器失败", e);
        }
    }

    /**
     * 尝试拦截文件操作方法
     */
    private static void interceptFileMethods() {
        try {
            // 拦截File.mkdir方法
            interceptMethod(File.class, "mkdir",
                    new Class<?>[0], "interceptMkdir");

            // 拦截File.mkdirs方法
            interceptMethod(File.class, "mkdirs",
                    new Class<?>[0], "interceptMkdirs");

            Log.d(TAG, "成功拦截File类方法");
        } catch (Exception e) {
            Log.e(TAG, "拦截File类方法失败", e);
        }
    }

    /**
     * 拦截方法的辅助函数
     */
    private static void interceptMethod(Class<?> clazz, String methodName,
            Class<?>[] parameterTypes, String interceptorMethodName) {
        // Both lookups throw NoSuchMethodException on a name or parameter mismatch; the catch logs
        // it and nothing is recorded. The second lookup only checks that the interceptor exists,
        // and every interceptor must take exactly one File parameter.
        try {
            // 获取目标方法
            AccessibleObject targetMethod = clazz.getDeclaredMethod(methodName, parameterTypes);

            // 确认拦截器方法存在
            FileMethodInterceptor.class.getDeclaredMethod(interceptorMethodName, File.class);

            // For File.class and "mkdir" this gives "java.io.File.mkdir", the key used to detect a
            // repeat registration.
            String methodSignature = clazz.getName() + "." + methodName;

            // Returning here skips setAccessible, so a second registration adds nothing beyond the
            // log line.
            if (sInterceptedMethods.contains(methodSignature)) {
                Log.d(TAG, "方法已被拦截: " + methodSignature);
                return;
            }

            // 确保方法可访问
            targetMethod.setAccessible(true);

            // 此处仅记录方法，并未替换其实现
            Log.d(TAG, "已拦截方法: " + methodSignature);
            // A plain HashSet is enough because this method runs only inside the synchronized
            // init.
            sInterceptedMethods.add(methodSignature);

        } catch (Exception e) {
            Log.e(TAG, "拦截方法失败: " + clazz.getName() + "." + methodName, e);
        }
    }

    /**
     * 拦截mkdir方法的实现
     * 静态方法，可以被反射调用
     */
    public static boolean interceptMkdir(File file) {
        if (file == null) {
            return false;
        }

        // A relative File is resolved against the working directory first, so it shares a cache
        // entry with its absolute form.
        String path = file.getAbsolutePath();

        // 快速路径检查 - 如果已知是不安全路径
        Boolean isUnsafe = sUnsafePathsCache.get(path);
        // A cached false skips the keyword check and goes straight to File.mkdir; only an unseen
        // path reaches isFlutterRelatedPath.
        if (isUnsafe != null) {
            if (isUnsafe) {
                Log.d(TAG, "阻止创建已知不安全路径: " + path);
                return false;
            } else {
                // 已知安全路径，放行
                return file.mkdir();
            }
        }

        // 未知路径，进行安全检查
        if (isFlutterRelatedPath(path)) {
            // Example: "/a/flutter_assets" is blocked and cached as true. "/a/flutter_temp"
            // passes, because the temp check in isFlutterRelatedPath runs before the keyword loop.
            Log.d(TAG, "拦截Flutter相关目录创建: " + path);
            // 缓存结果
            sUnsafePathsCache.put(path, true);
            return false;
        }

        // 安全路径，放行并缓存结果
        sUnsafePathsCache.put(path, false);
        // The cache is a ConcurrentHashMap because these handlers are public statics callable from
        // any thread without the init lock; no entry is ever removed.
        return file.mkdir();
    }

    /**
     * 拦截mkdirs方法的实现
     * 静态方法，可以被反射调用
     */
    public static boolean interceptMkdirs(File file) {
        if (file == null) {
            return false;
        }

        // Unlike interceptMkdir, no cached verdict is read here. The path is checked on every call
        // and its cache entry is overwritten with the fresh result.
        String path = file.getAbsolutePath();

        // 判断是否为Flutter相关路径
        if (isFlutterRelatedPath(path)) {
            Log.d(TAG, "拦截Flutter相关目录树创建: " + path);
            sUnsafePathsCache.put(path, true);
            return false;
        }

        // 安全路径，放行并缓存结果
        sUnsafePathsCache.put(path, false);
        return file.mkdirs();
    }

    /**
     * 判断是否为Flutter相关路径
     */
    private static boolean isFlutterRelatedPath(String path) {
        if (path == null) {
            return false;
        }

        // Matching is by substring on the lower-cased path, so any segment containing a keyword
        // counts; for example "/x/Engines/y" matches "engine".
        String lowerPath = path.toLowerCase();

        // 允许临时目录操作
        if (lowerPath.contains("temp") || lowerPath.contains("tmp")) {
            // This exemption overrides every keyword: "/x/dart/tmp" is allowed even though it
            // contains "dart".
            Log.d(TAG, "允许临时文件操作: " + path);
            return false;
        }

        // 拦截Flutter相关路径
        String[] flutterKeywords = {"flutter", "dart", "isolate", "engine"};
        for (String keyword : flutterKeywords) {
            if (lowerPath.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 设置系统属性
     */
    private static void setupSystemProperties() {
        // Each call writes a process-wide System property. flutter.io.safe_mode gets the same
        // value NativeMethodHook writes, so the order of the two inits does not change it.
        try {
            // 设置安全模式属性
            System.setProperty("flutter.io.safe_mode", "true");

            // 允许使用临时目录
            System.setProperty("flutter.allow_temp_dir", "true");

            // 不使用内存文件系统
            System.setProperty("flutter.use_memory_filesystem", "false");

            // 标记数据目录已存在
            System.setProperty("flutter.data_dir_exists", "true");

            Log.d(TAG, "系统属性设置成功");
        } catch (Exception e) {
            Log.e(TAG, "设置系统属性失败", e);
        }
    }
}
