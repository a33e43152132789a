// Stand-in for the Flutter embedding: the messenger between the app and the Flutter UI. It keeps
// each channel's handler; invokeMethod is the UI's side and hands a call to that handler.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        // Unhandled channel: NullPointerException here, an empty reply in Flutter.
        handlers.get(channel).onMethodCall(call, result);
    }
}
