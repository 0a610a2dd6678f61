// Stand-in for the Flutter engine's Dart executor.
package executor;

import messaging.BinaryMessenger;

public final class DartExecutor {
    public final BinaryMessenger messenger;

    public DartExecutor(BinaryMessenger messenger) {
        this.messenger = messenger;
    }
}
