package app.bridge

import com.torleria.mikey.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportMediaCoroutine(
    activity: MainActivity,
    sourcePath: String,
    destName: String,
    startTime: Long,
    width: Int,
    height: Int,
    completion: r5.k_2
) {
    try {
        // startTime, width and height pass through unchanged. Any failure is replied through
        // ReplyThumbnailError on the main thread.
        val path = activity.extractVideoThumbnail(sourcePath, destName, startTime, width, height)
        withContext(Dispatchers.Main, ReplyAudioPathResult(completion, path, null))
    } catch (e: Exception) {
        withContext(Dispatchers.Main, ReplyThumbnailError(completion, e, null))
    }
}
