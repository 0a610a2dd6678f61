// Stand-in for the camera library's camera implementation: keeps a pending option bundle and
// applies it to the capture session.
package y;

import androidx.camera.core.impl.Config;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import C.C1_2;

public final class a_2 {
    /** Guards the pending bundle. */
    public final Object p = new Object();
    /** Guards the pending completers. */
    public final Object q = new Object();
    public final Pending r = new Pending();
    /** Completer of option updates that wait for a session. */
    public CallbackToFutureAdapter.Completer<Void> s;
    /** Completer of an activation that waits for a session. */
    public CallbackToFutureAdapter.Completer<Void> t;
    private ListenableFuture<Void> waitingUpdate;
    private ListenableFuture<Void> waitingActivation;

    public static final class Pending {
        public final E.e_2 b = new E.e_2();
    }

    /**
     * Applies the pending bundle to the session; the future completes once applied. Without a
     * session it answers at once with a future left pending until a session takes the bundle.
     */
    @SuppressWarnings("unchecked")
    public ListenableFuture<Void> b(C1_2 session, boolean requested) {
        if (session == null) {
            synchronized (q) {
                if (requested) {
                    if (s == null) {
                        waitingUpdate = CallbackToFutureAdapter.getFuture(completer -> {
                            s = completer;
                            return "pendingUpdate";
                        });
                    }
                    return waitingUpdate;
                }
                if (t == null) {
                    waitingActivation = CallbackToFutureAdapter.getFuture(completer -> {
                        t = completer;
                        return "pendingActivation";
                    });
                }
                return waitingActivation;
            }
        }
        synchronized (p) {
            for (Config.Option<?> option : r.b.f()) {
                session.options.z((Config.Option<Object>) option, Config.OptionPriority.ALWAYS_OVERRIDE, r.b.e(option));
            }
        }
        synchronized (q) {
            if (s != null) {
                s.set(null);
                s = null;
            }
            if (t != null) {
                t.set(null);
                t = null;
            }
        }
        return Futures.immediateVoidFuture();
    }
}
