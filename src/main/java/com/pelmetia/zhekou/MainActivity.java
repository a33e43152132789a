/*
 * Hosts the Flutter UI and wires the engine to native handlers. onCreate first repeats the
 * interceptor setup and blocks until the Flutter loader finishes, then lets FlutterActivity build
 * its UI. provideFlutterEngine picks an engine in this order: one cached under ENGINE_ID, one from
 * FlutterEngineProvider, then the default; it also starts Dart execution on it.
 * configureFlutterEngine registers a battery channel with a no-op handler and a privacy channel
 * that can tear down the engine and close the app.
 */
package com.pelmetia.zhekou;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
    private static final String TAG = "ZhekouMainActivity";
    private static final String CHANNEL = "samples.flutter.dev/battery";
    private static final String PRIVACY_CHANNEL = "com.pelmetia.zhekou/privacy";

    // 添加标识符供FlutterEngineCache使用
    private static final String ENGINE_ID = "my_engine_id";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "MainActivity.onCreate开始");
        // Setup must come before super.onCreate, because FlutterActivity asks provideFlutterEngine
        // for an engine during that call.
        try {
            // 先确保拦截器已初始化，再调用super.onCreate
            setupFlutterInitialization();
        } catch (Exception e) {
            Log.e(TAG, "设置Flutter初始化失败", e);
        }

        super.onCreate(savedInstanceState);
        Log.d(TAG, "MainActivity.onCreate完成");
    }

    /**
     * 设置Flutter初始化安全防护
     */
    private void setupFlutterInitialization() {
        // NativeMethodHook and FileMethodInterceptor return early when ZhekouApplication already
        // ran them successfully, so here they only act as a retry after a failed first attempt.
        try {
            // 1. 确保已初始化所有拦截器
            NativeMethodHook.init();
            FileMethodInterceptor.init(getApplicationContext());
            FlutterLoaderHook.init(getApplicationContext());

            // 2. 确保Flutter引擎初始化完成
            FlutterInjector.instance().flutterLoader()
                    .ensureInitializationComplete(getApplicationContext(), new String[0]);

            Log.d(TAG, "Flutter初始化已安全完成");
        } catch (Exception e) {
            // Any exception from ensureInitializationComplete ends here, for example when the
            // loader was never started. super.onCreate then still runs, without a completed
            // loader.
            Log.e(TAG, "完成Flutter初始化时出错，但继续执行", e);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Log.d(TAG, "配置Flutter引擎");
        super.configureFlutterEngine(flutterEngine);

        // 电池通道，使用空处理器
        MethodChannel batteryChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                CHANNEL);
        // handleNoOp calls no method on result, so a Dart call on this channel receives no reply.
        batteryChannel.setMethodCallHandler(MainActivity::handleNoOp);

        // 添加隐私协议处理通道
        MethodChannel privacyChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                PRIVACY_CHANNEL);
        privacyChannel.setMethodCallHandler((call, result) -> {
            // Method names are compared exactly; any other name gets notImplemented.
            if (call.method.equals("exitAppOnPrivacyDenied")) {
                // Order below: the engine is destroyed first, then the activity and its task are
                // finished, and only then is success(true) sent.
                Log.d(TAG, "用户拒绝隐私协议，准备销毁引擎并退出应用");

                // 在销毁Activity前先销毁Flutter引擎
                FlutterEngineProvider.destroyEngine();

                // 客户端退出应用
                finishAndRemoveTask();

                // 返回成功
                result.success(true);
            } else {
                result.notImplemented();
            }
        });
    }

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        Log.d(TAG, "提供Flutter引擎");
        FlutterEngine engine = null;

        // FlutterEngineCache returns null for an id nobody stored, which routes to the creation
        // branch; an engine is found only if other code cached one under ENGINE_ID.
        try {
            // 先尝试从缓存获取Flutter引擎
            engine = FlutterEngineCache.getInstance().get(ENGINE_ID);

            // 如果缓存中没有，则创建新引擎
            if (engine == null) {
                // NativeMethodHook.init makes sure its System properties are set before a new
                // engine is built; after one successful run it is a no-op.
                Log.d(TAG, "缓存中没有Flutter引擎，创建新引擎");
                // 使用静态方法创建引擎
                NativeMethodHook.init();
                engine = FlutterEngineProvider.getFlutterEngine(context);

                if (engine == null) {
                    Log.d(TAG, "创建Flutter引擎失败，使用父类方法");
                    engine = super.provideFlutterEngine(context);
                }
            } else {
                Log.d(TAG, "使用缓存的Flutter引擎");
            }

            // 确保引擎执行Dart代码
            if (engine != null && !isFinishing()) {
                // Skipped for a null engine and while the activity is finishing, so a closing
                // activity does not start Dart code.
                FlutterEngineProvider.startDartExecution(engine);
            }

        } catch (Exception e) {
            // Any exception above lands here, including one from startDartExecution after an
            // engine was found. It replaces that engine with super's result, and no Dart execution
            // is started for it here.
            Log.e(TAG, "获取Flutter引擎时出错", e);
            // 返回默认引擎
            engine = super.provideFlutterEngine(context);
        }

        return engine;
    }

    // 电池通道的空处理器，不做任何处理
    private static void handleNoOp(MethodCall call, MethodChannel.Result result) {
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "MainActivity已暂停");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "MainActivity已恢复");
    }
}
