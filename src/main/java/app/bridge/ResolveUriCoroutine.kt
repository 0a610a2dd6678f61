package app.bridge

import android.net.Uri
import com.torleria.mikey.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun resolveUriCoroutine(
    activity: MainActivity,
    uriString: String,
    completion: r5.k_2
) {
    // On success the cached copy's path is returned. Any failure goes to ReplyCopyError on the
    // main thread.
    try {
        val uri = Uri.parse(uriString)
        val path = activity.copyUriToCache(uri)
        withContext(Dispatchers.Main, ReplyPathResult(completion, path, null))
    } catch (e: Exception) {
        withContext(Dispatchers.Main, ReplyCopyError(completion, e, null))
    }
}
