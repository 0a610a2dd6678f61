// Stand-in for the Flutter engine's Dart executor.
package executor;

import messaging.WriteResult;

public final class CodeExecutor {
    public final WriteResult messenger;

    public CodeExecutor(WriteResult messenger) {
        this.messenger = messenger;
    }
}
