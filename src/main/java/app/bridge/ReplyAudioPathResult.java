package app.bridge;

import continuation.Continuation;
import core.Unit;
import functions.Function2;
import plugin.PendingResult;
import result.ResultKt;
import tasks.SuspendTask;

/**
 * Coroutine step that sends an audio output path as the success value. invoke builds a fresh copy
 * for the continuation and runs it once, ignoring its first argument.
 */
public final class ReplyAudioPathResult extends SuspendTask implements Function2 {

    public final PendingResult result;
    public final String path;

    public ReplyAudioPathResult(PendingResult pendingResult, String str, Continuation continuation) {
        super(2, continuation);
        this.result = pendingResult;
        this.path = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        ReplyAudioPathResult task = (ReplyAudioPathResult) create((Continuation) obj2, obj);
        Unit unit = Unit.INSTANCE;
        task.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new ReplyAudioPathResult(this.result, this.path, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resumption is rethrown before any reply is sent.
        ResultKt.throwOnFailure(obj);
        this.result.success(this.path);
        return Unit.INSTANCE;
    }
}
