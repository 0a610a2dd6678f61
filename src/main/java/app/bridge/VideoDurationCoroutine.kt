package app.bridge

import android.media.MediaMetadataRetriever
import com.torleria.mikey.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun videoDurationCoroutine(
    activity: MainActivity,
    videoPath: String,
    completion: r5.k_2
) {
    try {
        var duration: Long? = null
        MediaMetadataRetriever().also {
            try {
                it.setDataSource(videoPath)
                // A missing, unparsable, zero or negative duration becomes null, never 0.
                duration = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.takeIf { d -> d > 0 }
            } finally {
                try { it.release() } catch (e: Exception) {}
            }
        }
        withContext(Dispatchers.Main, ReplyLongResult(completion, duration, null))
    } catch (e: Exception) {
        withContext(Dispatchers.Main, ReplyDurationError(completion, e, null))
    }
}
