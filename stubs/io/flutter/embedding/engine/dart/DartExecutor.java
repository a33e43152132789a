// Stand-in for the Flutter embedding: DartExecutor. No Dart runs; it records that an entrypoint
// was started and owns the messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private boolean executingDart;

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    public void executeDartEntrypoint(DartEntrypoint dartEntrypoint) {
        // Only sets a flag; Flutter runs the entrypoint in a Dart isolate.
        executingDart = true;
    }

    public boolean isExecutingDart() {
        return executingDart;
    }

    public void stop() {
        executingDart = false;
    }

    public static class DartEntrypoint {
        public static DartEntrypoint createDefault() {
            return new DartEntrypoint();
        }
    }
}
