/*
 * Extracts a frame from the video at sourcePath through MainActivity.extractVideoThumbnail, using
 * destName, startTime, width and height, then hands the returned path to completion on the main
 * dispatcher; any exception is reported through ReplyThumbnailError instead.
 */
package app.bridge

import com.torleria.mikey.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plugin.PendingResult

suspend fun exportMediaCoroutine(
    activity: MainActivity,
    sourcePath: String,
    destName: String,
    startTime: Long,
    width: Int,
    height: Int,
    completion: PendingResult
) {
    try {
        val path = MainActivity.extractVideoThumbnail(activity, sourcePath, destName, startTime, width, height)
        withContext(Dispatchers.Main, ReplyAudioPathResult(completion, path, null) as suspend CoroutineScope.() -> Unit)
    } catch (e: Exception) {
        withContext(Dispatchers.Main, ReplyThumbnailError(completion, e, null) as suspend CoroutineScope.() -> Unit)
    }
}
