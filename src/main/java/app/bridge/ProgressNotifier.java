package app.bridge;

import L5.f_2;
import M5.v_2;
import s5.q_2;
import transfer.ProgressListener;
import transfer.Transfer;

/**
 * Runs one of three progress events, chosen by kind. 0 and 1 post read or copy progress over the
 * bridge channel, and any other value forwards to a ProgressListener. target and argument must
 * have the types that kind expects, or the casts throw ClassCastException.
 */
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
                    q_2 channel = (q_2) ((PlatformBridge) target).channel;
                    // With no channel set, the update is dropped without notice.
                    if (channel != null) {
                        f_2[] pairs = new f_2[3];
                        pairs[0] = new f_2("readProgressId", (java.lang.String) argument);
                        Long completedBytes = this.completed;
                        pairs[1] = new f_2("completedBytes", completedBytes);
                        Long totalBytes = this.total;
                        pairs[2] = new f_2("totalBytes", totalBytes);
                        channel.a("readProgress", v_2.x(pairs), null);
                    }
                    return;
                }
            case 1:
                {
                    q_2 channel = (q_2) ((PlatformBridge) target).channel;
                    if (channel != null) {
                        f_2[] pairs = new f_2[3];
                        pairs[0] = new f_2("copyProgressId", (java.lang.String) argument);
                        Long completedBytes = this.completed;
                        pairs[1] = new f_2("completedBytes", completedBytes);
                        Long totalBytes = this.total;
                        pairs[2] = new f_2("totalBytes", totalBytes);
                        channel.a("copyProgress", v_2.x(pairs), null);
                    }
                    return;
                }
            default:
                ((ProgressListener) target).onProgress((Transfer) argument, completed, total);
                return;
        }
    }
}
