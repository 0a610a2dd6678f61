// Stand-in for the Flutter engine's method call handler.
package channel;

import java.io.IOException;

import plugin.PendingResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, PendingResult result) throws IOException;
}
