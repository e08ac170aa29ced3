// Stand-in for Flutter's messenger between the app and the Dart side. It keeps the handler of each
// channel; send is where the Dart side's stand-in calls a channel. Calls pass as they are, not
// encoded, since both ends run in this process.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // The handler runs at once on the caller's thread, unlike Flutter's asynchronous
            // platform-thread delivery.
            handler.onMethodCall(call, result);
        }
    }
}
