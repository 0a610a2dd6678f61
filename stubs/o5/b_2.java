// Stand-in for the Flutter engine's plugin binding; b is the messenger.
package o5;

import messaging.WriteResult;

public final class b_2 {
    public final WriteResult b;

    public b_2(WriteResult messenger) {
        this.b = messenger;
    }
}
