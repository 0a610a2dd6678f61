// Stand-in for the Flutter engine's method channel.
package channels;

import channel.MethodCall;
import channel.MethodCallHandler;
import messaging.BinaryMessenger;
import plugin.PendingResult;

public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMethodCallHandler(name, handler);
    }

    /** Sends a call to the Dart side; no Dart code answers here, so the callback is never called. */
    public void invokeMethod(String method, Object arguments, PendingResult callback) {
        messenger.dart.accept(name, new MethodCall(method, arguments));
    }
}
