/*
 * Runnable that delivers one progress report chosen by kind. Kinds 0 and 1 send readProgress or
 * copyProgress events through the channel of a PlatformBridge target, with the String argument as
 * the progress id. Any other kind calls onProgress on a ProgressListener target with a Transfer
 * argument. The counts are fixed at construction, so each instance reports one snapshot.
 */
package app.bridge;

import channels.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import transfer.ProgressListener;
import transfer.Transfer;

public final class ProgressNotifier implements java.lang.Runnable {
    public final int kind;
    public final long completed;
    public final long total;
    public final java.lang.Object target;
    public final java.lang.Object argument;

    public ProgressNotifier(Object target, Object argument, long completed, long total, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
        this.completed = completed;
        this.total = total;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    // A null channel drops the report silently; target must be a PlatformBridge
                    // and argument a String, or the casts throw ClassCastException.
                    MethodChannel channel = (MethodChannel) ((PlatformBridge) target).channel;
                    if (channel != null) {
                        Pair[] pairs = new Pair[3];
                        pairs[0] = new Pair("readProgressId", (java.lang.String) argument);
                        // The long counts are boxed to Long so they can serve as map values.
                        Long completedBytes = this.completed;
                        pairs[1] = new Pair("completedBytes", completedBytes);
                        Long totalBytes = this.total;
                        pairs[2] = new Pair("totalBytes", totalBytes);
                        channel.invokeMethod("readProgress", MapsKt.mapOf(pairs), null);
                    }
                    return;
                }
            case 1:
                {
                    MethodChannel channel = (MethodChannel) ((PlatformBridge) target).channel;
                    if (channel != null) {
                        Pair[] pairs = new Pair[3];
                        pairs[0] = new Pair("copyProgressId", (java.lang.String) argument);
                        Long completedBytes = this.completed;
                        pairs[1] = new Pair("completedBytes", completedBytes);
                        Long totalBytes = this.total;
                        pairs[2] = new Pair("totalBytes", totalBytes);
                        channel.invokeMethod("copyProgress", MapsKt.mapOf(pairs), null);
                    }
                    return;
                }
            default:
                ((ProgressListener) target).onProgress((Transfer) argument, completed, total);
                return;
        }
    }
}
