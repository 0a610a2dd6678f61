/*
 * Copies the content at a URI string into the cache through MainActivity.copyUriToCache and
 * returns the resulting path to completion on the main dispatcher; exceptions thrown while parsing
 * or copying are reported through ReplyCopyError.
 */
package app.bridge

import android.net.Uri
import com.torleria.mikey.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plugin.PendingResult

suspend fun resolveUriCoroutine(
    activity: MainActivity,
    uriString: String,
    completion: PendingResult
) {
    try {
        val uri = Uri.parse(uriString)
        val path = MainActivity.copyUriToCache(activity, uri)
        withContext(Dispatchers.Main, ReplyPathResult(completion, path, null) as suspend CoroutineScope.() -> Unit)
    } catch (e: Exception) {
        withContext(Dispatchers.Main, ReplyCopyError(completion, e, null) as suspend CoroutineScope.() -> Unit)
    }
}
