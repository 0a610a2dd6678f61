/*
 * Runnable that passes a stored result to the success method of a PendingResult callback.
 */
package app.bridge;

import plugin.PendingResult;

public final class ResultCallbackRunner implements java.lang.Runnable {
    public final int kind;
    public final java.lang.Object result;
    public final PendingResult callback;

    public ResultCallbackRunner(PendingResult callback, Object result, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // With kind 0, any exception from success, including IllegalStateException,
                // reaches whoever runs this; every other kind swallows only IllegalStateException.
                callback.success(result);
                return;
            default:
                try {
                    callback.success(result);
                } catch (IllegalStateException e) {
                    // Ignored: the callback no longer accepts a result.
                }
                return;
        }
    }
}
