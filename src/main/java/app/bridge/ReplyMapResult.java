/*
 * Coroutine block that sends a stored map as the successful reply of a pending channel call.
 * invoke makes a copy bound to the continuation and runs it straight through.
 */
package app.bridge;

import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import plugin.PendingResult;

public final class ReplyMapResult extends SuspendLambda implements Function2<Object, Object, Object> {

    public final Map map;
    public final PendingResult result;

    public ReplyMapResult(PendingResult pendingResult, Map map, Continuation continuation) {
        super(2, continuation);
        this.result = pendingResult;
        this.map = map;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ReplyMapResult task = (ReplyMapResult) create(obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        // The body never suspends, so success is called before invoke returns Unit.
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyMapResult(this.result, this.map, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume value is rethrown here, and then no reply is sent.
        ResultKt.throwOnFailure(obj);
        this.result.success(this.map);
        return Unit.INSTANCE;
    }
}
