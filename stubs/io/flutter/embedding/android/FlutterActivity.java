// Stand-in for the Flutter embedding: FlutterActivity, which takes or makes an engine and lets the
// subclass configure it. No Flutter view is shown.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlutterEngine engine = provideFlutterEngine(this);
        if (engine == null) {
            engine = new FlutterEngine(this);
        }
        configureFlutterEngine(engine);
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    /**
     * Empty here; Flutter's FlutterActivity registers the app's generated plugins by default.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
