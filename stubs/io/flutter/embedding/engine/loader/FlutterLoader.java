// Stand-in for the Flutter embedding: FlutterLoader. The native library is not loaded; it only
// keeps the started and initialised states that the app checks.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public class FlutterLoader {
    private boolean started;
    private boolean initialized;

    public synchronized void startInitialization(Context applicationContext) {
        // Only records the call; Flutter starts loading native resources in the background.
        started = true;
    }

    public synchronized void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) {
            throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        }
        initialized = true;
    }

    public synchronized boolean initialized() {
        return initialized;
    }
}
