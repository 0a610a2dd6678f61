package app.bridge;

import continuation.Continuation;
import core.Unit;
import functions.Function2;
import plugin.PendingResult;
import result.ResultKt;
import tasks.SuspendTask;

/**
 * Coroutine step that reports a copy failure. invoke builds a fresh copy for the continuation and
 * runs it once, ignoring its first argument.
 */
public final class ReplyCopyError extends SuspendTask implements Function2 {

    public final Exception exception;
    public final PendingResult result;

    public ReplyCopyError(PendingResult pendingResult, Exception exc, Continuation continuation) {
        super(2, continuation);
        this.result = pendingResult;
        this.exception = exc;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ReplyCopyError task = (ReplyCopyError) create((Continuation) obj2, obj);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new ReplyCopyError(this.result, this.exception, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // Sends code COPY_ERROR. The message may be null when the exception carries none.
        String message = this.exception.getMessage();
        this.result.error("COPY_ERROR", message, null);
        return Unit.INSTANCE;
    }
}
