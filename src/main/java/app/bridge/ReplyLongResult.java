package app.bridge;

import continuation.Continuation;
import core.Unit;
import functions.Function2;
import plugin.PendingResult;
import result.ResultKt;
import tasks.SuspendTask;

/**
 * Coroutine step that sends a Long as the success value, which may be null. invoke builds a fresh
 * copy for the continuation and runs it once, ignoring its first argument.
 */
public final class ReplyLongResult extends SuspendTask implements Function2 {

    public final PendingResult result;
    public final Long value;

    public ReplyLongResult(PendingResult pendingResult, Long l, Continuation continuation) {
        super(2, continuation);
        this.result = pendingResult;
        this.value = l;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ReplyLongResult task = (ReplyLongResult) create((Continuation) obj2, obj);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new ReplyLongResult(this.result, this.value, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resumption is rethrown before any reply is sent.
        ResultKt.throwOnFailure(obj);
        this.result.success(this.value);
        return Unit.INSTANCE;
    }
}
