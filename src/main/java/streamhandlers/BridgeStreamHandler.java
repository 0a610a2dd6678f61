package streamhandlers;

import app.bridge.PlatformBridge;

import events.EventChannel;

/**
 * Event stream handler backed by the bridge, chosen by kind. Kind 10 streams USB media state
 * while Dart listens.
 */
public final class BridgeStreamHandler implements EventChannel.StreamHandler {
    public final PlatformBridge bridge;
    public final int kind;

    public BridgeStreamHandler(PlatformBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink events) {
        if (kind == 10) {
            bridge.startMediaStateEvents(events);
        }
    }

    @Override
    public final void onCancel(Object arguments) {
        if (kind == 10) {
            bridge.stopMediaStateEvents();
        }
    }
}
