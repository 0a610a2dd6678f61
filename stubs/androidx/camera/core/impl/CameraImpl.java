// Stand-in for the camera library's camera implementation: keeps a pending option bundle and
// applies it to the capture session.
package androidx.camera.core.impl;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class CameraImpl {
    /** Guards the pending bundle. */
    public final Object optionsLock = new Object();
    /** Guards the pending completers. */
    public final Object completerLock = new Object();
    public final Pending pending = new Pending();
    /** Completer of option updates that wait for a session. */
    public CallbackToFutureAdapter.Completer<Void> updateCompleter;
    /** Completer of an activation that waits for a session. */
    public CallbackToFutureAdapter.Completer<Void> activationCompleter;
    private ListenableFuture<Void> waitingUpdate;
    private ListenableFuture<Void> waitingActivation;

    public static final class Pending {
        public final OptionsBundle options = new OptionsBundle();
    }

    /**
     * Applies the pending bundle to the session; the future completes once applied. Without a
     * session it answers at once with a future left pending until a session takes the bundle.
     */
    @SuppressWarnings("unchecked")
    public ListenableFuture<Void> applyOptions(CaptureSession session, boolean requested) {
        if (session == null) {
            synchronized (completerLock) {
                if (requested) {
                    if (updateCompleter == null) {
                        waitingUpdate = CallbackToFutureAdapter.getFuture(completer -> {
                            updateCompleter = completer;
                            return "pendingUpdate";
                        });
                    }
                    return waitingUpdate;
                }
                if (activationCompleter == null) {
                    waitingActivation = CallbackToFutureAdapter.getFuture(completer -> {
                        activationCompleter = completer;
                        return "pendingActivation";
                    });
                }
                return waitingActivation;
            }
        }
        synchronized (optionsLock) {
            for (Config.Option<?> option : pending.options.listOptions()) {
                session.options.insertOption((Config.Option<Object>) option, Config.OptionPriority.ALWAYS_OVERRIDE, pending.options.retrieveOption(option));
            }
        }
        synchronized (completerLock) {
            if (updateCompleter != null) {
                updateCompleter.set(null);
                updateCompleter = null;
            }
            if (activationCompleter != null) {
                activationCompleter.set(null);
                activationCompleter = null;
            }
        }
        return Futures.immediateVoidFuture();
    }
}
