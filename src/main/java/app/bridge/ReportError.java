package app.bridge;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import plugin.PendingResult;

/**
 * Coroutine step that reports an audio mux failure. invoke builds a fresh copy for the continuation and
 * runs it once, ignoring its first argument.
 */
public final class ReportError extends SuspendLambda implements Function2<Object, Object, Object> {

    public final Exception exception;
    public final PendingResult result;

    public ReportError(PendingResult pendingResult, Exception exc, Continuation continuation) {
        super(2, continuation);
        this.result = pendingResult;
        this.exception = exc;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ReportError task = (ReportError) create(obj, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ReportError(this.result, this.exception, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // Sends code MUX_ERROR. The message may be null when the exception carries none.
        String message = this.exception.getMessage();
        this.result.error("MUX_ERROR", message, null);
        return Unit.INSTANCE;
    }
}
