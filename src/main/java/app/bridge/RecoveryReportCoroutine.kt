/*
 * Stops the running recovery recorder service, if one exists, and sends its report map to
 * completion on the main dispatcher.
 */
package app.bridge

import com.torleria.mikey.AndroidRecoveryRecorderService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plugin.PendingResult

suspend fun recoveryReportCoroutine(completion: PendingResult) {
    try {
        // Stays empty when sInstance is null, so the caller still gets a successful empty map.
        var report = mapOf<String, Any>()
        AndroidRecoveryRecorderService.sInstance?.let {
            report = it.stopRecording()
        }
        withContext(Dispatchers.Main, ReplyMapResult(completion, report, null) as suspend CoroutineScope.() -> Unit)
    } catch (e: Exception) {
        withContext(Dispatchers.Main, ReplyRecorderStopError(completion, e, null) as suspend CoroutineScope.() -> Unit)
    }
}
