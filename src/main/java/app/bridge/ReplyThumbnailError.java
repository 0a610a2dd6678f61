package app.bridge;

import continuation.Continuation;
import core.Unit;
import functions.Function2;
import plugin.PendingResult;
import result.ResultKt;
import tasks.SuspendTask;

/**
 * Coroutine step that reports a thumbnail failure. invoke builds a fresh copy for the continuation
 * and runs it once, ignoring its first argument.
 */
public final class ReplyThumbnailError extends SuspendTask implements Function2 {

    public final Exception exception;
    public final PendingResult result;

    public ReplyThumbnailError(PendingResult pendingResult, Exception exc, Continuation continuation) {
        super(2, continuation);
        this.result = pendingResult;
        this.exception = exc;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ReplyThumbnailError task = (ReplyThumbnailError) create((Continuation) obj2, obj);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new ReplyThumbnailError(this.result, this.exception, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // Sends code THUMB_ERROR. The message may be null when the exception carries none.
        String message = this.exception.getMessage();
        this.result.error("THUMB_ERROR", message, null);
        return Unit.INSTANCE;
    }
}
