// Stand-in for the Flutter engine's plugin binding.
package plugin;

import messaging.BinaryMessenger;

public final class FlutterPluginBinding {
    public final BinaryMessenger binaryMessenger;

    public FlutterPluginBinding(BinaryMessenger messenger) {
        this.binaryMessenger = messenger;
    }
}
