// Stand-in for the camera library's resolver that hands a future's outcome to a completer.
package androidx.camera.core.impl;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public final class FutureResolver implements CallbackToFutureAdapter.Resolver<Void> {
    private final ListenableFuture<Void> future;
    private final String tag;

    /** kind picks the caller's resolver; this stand-in has the one kind that hands on an outcome. */
    public FutureResolver(ListenableFuture<Void> future, String tag, int kind) {
        this.future = future;
        this.tag = tag;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer<Void> completer) {
        future.addListener(() -> {
            try {
                completer.set(future.get());
            } catch (ExecutionException e) {
                completer.setException(e.getCause());
            } catch (CancellationException | InterruptedException e) {
                completer.setCancelled();
            }
        }, MoreExecutors.directExecutor());
        return tag;
    }
}
