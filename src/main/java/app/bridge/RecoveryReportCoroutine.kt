package app.bridge

import com.torleria.mikey.AndroidRecoveryRecorderService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun recoveryReportCoroutine(completion: r5.k_2) {
    try {
        var report = mapOf<String, Any>()
        // With no running service instance, an empty map is replied, not an error.
        AndroidRecoveryRecorderService.sInstance?.let {
            report = it.stopRecording()
        }
        withContext(Dispatchers.Main, ReplyRecoveryReportResult(completion, report, null))
    } catch (e: Exception) {
        withContext(Dispatchers.Main, ReplyRecorderStopError(completion, e, null))
    }
}
