package app.bridge;

import continuation.Continuation;
import core.Unit;
import functions.Function2;
import plugin.PendingResult;
import result.ResultKt;
import tasks.SuspendTask;

/**
 * Coroutine step that reports a duration lookup failure. invoke builds a fresh copy for the
 * continuation and runs it once, ignoring its first argument.
 */
public final class ReplyDurationError extends SuspendTask implements Function2 {

    public final Exception exception;
    public final PendingResult result;

    public ReplyDurationError(PendingResult pendingResult, Exception exc, Continuation continuation) {
        super(2, continuation);
        this.result = pendingResult;
        this.exception = exc;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ReplyDurationError task = (ReplyDurationError) create((Continuation) obj2, obj);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new ReplyDurationError(this.result, this.exception, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // Sends code DURATION_ERROR. The message may be null when the exception carries none.
        String message = this.exception.getMessage();
        this.result.error("DURATION_ERROR", message, null);
        return Unit.INSTANCE;
    }
}
