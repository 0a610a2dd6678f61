package app.bridge;

import java.util.Map;

import continuation.Continuation;
import core.Unit;
import functions.Function2;
import plugin.PendingResult;
import result.ResultKt;
import tasks.SuspendTask;

/**
 * Coroutine step that sends a map as the success value. invoke builds a fresh copy for the
 * continuation and runs it once, ignoring its first argument.
 */
public final class ReplyMapResult extends SuspendTask implements Function2 {

    public final Map map;
    public final PendingResult result;

    public ReplyMapResult(PendingResult pendingResult, Map map, Continuation continuation) {
        super(2, continuation);
        this.result = pendingResult;
        this.map = map;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ReplyMapResult task = (ReplyMapResult) create((Continuation) obj2, obj);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new ReplyMapResult(this.result, this.map, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resumption is rethrown before any reply is sent.
        ResultKt.throwOnFailure(obj);
        this.result.success(this.map);
        return Unit.INSTANCE;
    }
}
