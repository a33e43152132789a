// Stand-in for the Flutter embedding: FlutterEngine. No native engine runs; it holds the Dart
// executor whose messenger carries the channel calls.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    /**
     * Context ignored here; Flutter's constructor starts a native engine.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public void destroy() {
        dartExecutor.stop();
    }
}
