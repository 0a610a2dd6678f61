package app.camera

import C.C1_2
import C.f2_2
import C.i0_2
import C.t1_2
import E.e_2
import M.n_2
import androidx.camera.core.impl.Config
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class CameraControlSession(
    private val cameraImpl: y.a_2,
    private val configBinder: f2_2,
    private val sessionListener: i0_2
) : t1_2 {

    var session: C1_2? = null

    /**
     * The listener calls and the push of current options run only for a non-null session; passing
     * null just clears the stored one.
     */
    override fun c(session: C1_2?) {
        this.session = session
        if (session != null) {
            sessionListener.c(cameraImpl)
            sessionListener.b(cameraImpl, configBinder.e)
            cameraImpl.b(session, false)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun addCaptureRequestOptions(config: e_2): ListenableFuture<Void> {
        // ALWAYS_OVERRIDE means a later value for the same option replaces the earlier one.
        // Merging happens under the cameraImpl.p lock.
        synchronized(cameraImpl.p) {
            for (option in config.f()) {
                cameraImpl.r.b.z(option as Config.Option<Any>, Config.OptionPriority.ALWAYS_OVERRIDE, config.e(option))
            }
        }
        // Applies against whatever session is stored now, which may still be null.
        val future = cameraImpl.b(this.session, true)
        return Futures.nonCancellationPropagating(CallbackToFutureAdapter.getFuture(A5.c_2(future, "addCaptureRequestOptions", 15)))
    }

    override fun b() {
        // Fail any pending updates before detaching the listener.
        synchronized(cameraImpl.q) {
            val s = cameraImpl.s
            if (s != null) {
                // Each field is cleared before it is failed, under the lock, so a pending update
                // is failed only once.
                cameraImpl.s = null
                s.setException(n_2("The camera control has became inactive."))
            }
            val t = cameraImpl.t
            if (t != null) {
                cameraImpl.t = null
                t.setException(n_2("The camera control has became inactive."))
            }
        }
        sessionListener.c(cameraImpl)
    }
}
