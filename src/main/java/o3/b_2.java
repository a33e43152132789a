package o3;

import android.app.Application;

import io.flutter.FlutterInjector;

public class b_2 extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // 开始加载Flutter，不等待完成
        FlutterInjector.instance().flutterLoader().startInitialization(this);
    }
}
