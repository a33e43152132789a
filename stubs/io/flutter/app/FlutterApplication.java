// Stand-in for the Flutter embedding: FlutterApplication, which starts the loader in onCreate.
package io.flutter.app;

import android.app.Application;

import io.flutter.FlutterInjector;

public class FlutterApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // 开始加载Flutter，不等待完成
        FlutterInjector.instance().flutterLoader().startInitialization(this);
    }
}
