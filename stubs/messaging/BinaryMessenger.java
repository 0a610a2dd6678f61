// Stand-in for the Flutter engine's binary messenger. Messages stay Java objects: the Dart side
// sends calls and listens to event channels through it, and gets what the app sends in `dart`.
package messaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import channel.MethodCall;
import channel.MethodCallHandler;
import events.EventChannel;
import plugin.PendingResult;

public final class BinaryMessenger {
    private final Map<String, MethodCallHandler> callHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    /** The Dart side: gets each method call (a MethodCall) and each event that the app sends, by channel. */
    public BiConsumer<String, Object> dart = (channel, message) -> { };

    public void setMethodCallHandler(String channel, MethodCallHandler handler) {
        if (handler == null) callHandlers.remove(channel); else callHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    /** A call from Dart: a channel with no handler answers notImplemented, a throwing handler an error. */
    public void send(String channel, String method, Object arguments, PendingResult reply) {
        MethodCallHandler handler = callHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (IOException | RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
    }

    public void listen(String channel, Object arguments) {
        streamHandlers.get(channel).onListen(arguments, event -> dart.accept(channel, event));
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
