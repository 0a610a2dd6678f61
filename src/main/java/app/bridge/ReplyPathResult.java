/*
 * Coroutine block that answers a pending channel call with a stored path string as its success
 * value. invoke creates a copy for the continuation and runs its body immediately.
 */
package app.bridge;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import plugin.PendingResult;

public final class ReplyPathResult extends SuspendLambda implements Function2<Object, Object, Object> {

    public final PendingResult result;
    public final String path;

    public ReplyPathResult(PendingResult pendingResult, String str, Continuation continuation) {
        super(2, continuation);
        this.result = pendingResult;
        this.path = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ReplyPathResult task = (ReplyPathResult) create(obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        // No suspension happens in the body, so the reply is sent within this call.
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReplyPathResult(this.result, this.path, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume value is thrown before the reply is sent.
        ResultKt.throwOnFailure(obj);
        this.result.success(this.path);
        return Unit.INSTANCE;
    }
}
