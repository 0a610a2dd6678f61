/*
 * Runs MainActivity.muxAacAudio from sourcePath to targetPath and, on success, replies with
 * targetPath itself rather than anything the call returns; any exception goes to ReportError. Both
 * replies run on the main dispatcher.
 */
package app.bridge

import com.torleria.mikey.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plugin.PendingResult

suspend fun recoverFileCoroutine(
    activity: MainActivity,
    sourcePath: String,
    targetPath: String,
    completion: PendingResult
) {
    try {
        MainActivity.muxAacAudio(activity, sourcePath, targetPath)
        withContext(Dispatchers.Main, ReplyStopResult(completion, targetPath, null) as suspend CoroutineScope.() -> Unit)
    } catch (e: Exception) {
        withContext(Dispatchers.Main, ReportError(completion, e, null) as suspend CoroutineScope.() -> Unit)
    }
}
