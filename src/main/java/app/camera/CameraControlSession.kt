/*
 * Adapts a CameraImpl to CameraControl: activate attaches a capture session and pushes options,
 * addCaptureRequestOptions merges options into cameraImpl.pending and reapplies them, and
 * deactivate fails any outstanding completers. Each option update returns a future whose
 * cancellation does not reach the underlying apply.
 */
package app.camera

import androidx.camera.core.impl.CameraControl
import androidx.camera.core.impl.CameraImpl
import androidx.camera.core.impl.CaptureSession
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.FutureResolver
import androidx.camera.core.impl.OperationCanceledException
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.SessionListener
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class CameraControlSession(
    private val cameraImpl: CameraImpl,
    private val configBinder: SessionConfig,
    private val sessionListener: SessionListener
) : CameraControl {

    /**
     * Last session passed to activate, possibly null; addCaptureRequestOptions applies options to
     * it.
     */
    var session: CaptureSession? = null

    override fun activate(session: CaptureSession?) {
        this.session = session
        // A null session only clears the field; c, b and applyOptions run just for a real session.
        if (session != null) {
            sessionListener.c(cameraImpl)
            sessionListener.b(cameraImpl, configBinder.options)
            cameraImpl.applyOptions(session, false)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun addCaptureRequestOptions(config: OptionsBundle): ListenableFuture<Void> {
        // ALWAYS_OVERRIDE means a later value for the same option replaces the earlier one.
        // Merging happens under cameraImpl.optionsLock.
        synchronized(cameraImpl.optionsLock) {
            // The cast is unchecked, hence the suppression above; each value is reinserted under
            // the same option it was read from.
            for (option in config.listOptions()) {
                cameraImpl.pending.options.insertOption(option as Config.Option<Any>, Config.OptionPriority.ALWAYS_OVERRIDE, config.retrieveOption(option))
            }
        }
        // Called after leaving optionsLock, with whatever session is current, which may be null.
        val future = cameraImpl.applyOptions(this.session, true)
        return Futures.nonCancellationPropagating(CallbackToFutureAdapter.getFuture(FutureResolver(future, "addCaptureRequestOptions", 15)))
    }

    override fun deactivate() {
        // Fail any pending updates before detaching the listener.
        synchronized(cameraImpl.completerLock) {
            val s = cameraImpl.updateCompleter
            if (s != null) {
                // Each field is cleared before its completer fails, so a later deactivate finds
                // nothing to fail again.
                cameraImpl.updateCompleter = null
                s.setException(OperationCanceledException("The camera control has became inactive."))
            }
            val t = cameraImpl.activationCompleter
            if (t != null) {
                cameraImpl.activationCompleter = null
                t.setException(OperationCanceledException("The camera control has became inactive."))
            }
        }
        sessionListener.c(cameraImpl)
    }
}
