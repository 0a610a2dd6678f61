package dispatch;

import channel.MethodCall;
import channel.MethodCallHandler;

import java.util.TimeZone;

import plugin.PendingResult;

/**
 * Call handler whose index picks the channel it serves, as MediaMethodHandler's type does. Index 6
 * serves mikey/time; every other method or index answers notImplemented.
 */
public final class IndexedCallHandler implements MethodCallHandler {
    public final int index;

    public IndexedCallHandler(int index) {
        this.index = index;
    }

    @Override
    public final void onMethodCall(MethodCall call, PendingResult result) {
        switch (index) {
            case 6:
                if ("getLocalTimezone".equals(call.method)) {
                    result.success(TimeZone.getDefault().getID());
                    return;
                }
                result.notImplemented();
                return;
            default:
                result.notImplemented();
                return;
        }
    }
}
