/*
 * Coroutine block that sends a stored Long as the successful reply of a pending channel call.
 * invoke creates a copy bound to the continuation and runs its body at once.
 */
package app.bridge;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import plugin.PendingResult;

public final class ReplyLongResult extends SuspendLambda implements Function2<Object, Object, Object> {

    public final PendingResult result;
    public final Long value;

    public ReplyLongResult(PendingResult pendingResult, Long l, Continuation continuation) {
        super(2, continuation);
        this.result = pendingResult;
        this.value = l;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ReplyLongResult task = (ReplyLongResult) create(obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        // invokeSuspend returns without suspending, so success is sent before invoke returns Unit.
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyLongResult(this.result, this.value, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failure resume value is thrown before the reply, so a failed resume sends nothing.
        ResultKt.throwOnFailure(obj);
        this.result.success(this.value);
        return Unit.INSTANCE;
    }
}
