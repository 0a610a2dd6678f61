package callhandlers;

import app.bridge.PlatformBridge;

import channel.MethodCall;
import channel.MethodCallHandler;

import plugin.PendingResult;

/**
 * Call handler that hands the calls of one channel to the bridge, chosen by kind. Kind 4 serves
 * the USB storage channel; unknown methods and kinds answer notImplemented.
 */
public final class BridgeCallHandler implements MethodCallHandler {
    public final PlatformBridge bridge;
    public final int kind;

    public BridgeCallHandler(PlatformBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public final void onMethodCall(MethodCall call, PendingResult result) {
        switch (kind) {
            case 4:
                if ("pickRoot".equals(call.method)) {
                    bridge.pickRoot(result);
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
