/*
 * Reads a video's duration with MediaMetadataRetriever and sends it to completion on the main
 * dispatcher; ReplyDurationError gets any thrown exception.
 */
package app.bridge

import android.media.MediaMetadataRetriever
import com.torleria.mikey.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plugin.PendingResult

suspend fun videoDurationCoroutine(
    activity: MainActivity,
    videoPath: String,
    completion: PendingResult
) {
    try {
        var duration: Long? = null
        MediaMetadataRetriever().also {
            try {
                it.setDataSource(videoPath)
                // A missing, non-numeric, zero or negative duration becomes null, which is still
                // sent as a success.
                duration = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.takeIf { d -> d > 0 }
            } finally {
                try { it.release() } catch (e: Exception) {}
            }
        }
        withContext(Dispatchers.Main, ReplyLongResult(completion, duration, null) as suspend CoroutineScope.() -> Unit)
    } catch (e: Exception) {
        withContext(Dispatchers.Main, ReplyDurationError(completion, e, null) as suspend CoroutineScope.() -> Unit)
    }
}
