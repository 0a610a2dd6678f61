/*
 * Coroutine block that answers a pending channel call with a stored path string as a success
 * value. invoke builds a copy tied to the continuation and runs it directly.
 */
package app.bridge;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import plugin.PendingResult;

public final class ReplyStopResult extends SuspendLambda implements Function2<Object, Object, Object> {

    public final PendingResult result;
    public final String path;

    public ReplyStopResult(PendingResult pendingResult, String str, Continuation continuation) {
        super(2, continuation);
        this.result = pendingResult;
        this.path = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ReplyStopResult task = (ReplyStopResult) create(obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        // The body returns without suspending, so the reply is sent before invoke returns Unit.
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyStopResult(this.result, this.path, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // If the resume value is a failure, it is thrown here and no reply is sent.
        ResultKt.throwOnFailure(obj);
        this.result.success(this.path);
        return Unit.INSTANCE;
    }
}
