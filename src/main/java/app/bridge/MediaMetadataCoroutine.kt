/*
 * Gathers metadata for one media file into a map that is always sent to completion on the main
 * dispatcher, never as an error. Videos go through MediaMetadataRetriever, other files through
 * ExifInterface; each branch swallows its own exceptions, keeping any keys filled before the
 * failure.
 */
package app.bridge

import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import com.torleria.mikey.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import plugin.PendingResult
import java.util.LinkedHashMap

suspend fun mediaMetadataCoroutine(
    activity: MainActivity,
    filePath: String,
    isVideo: Boolean,
    completion: PendingResult
) {
    val mediaInfo = LinkedHashMap<String, Any?>()

    if (isVideo) {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(filePath)
            val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // Unlike mime and shotAt, durationMs, width and height are stored even when null, so
            // the key exists with a null value when the tag is missing or not numeric.
            mediaInfo["durationMs"] = durationStr?.toLongOrNull()
            val widthStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            mediaInfo["width"] = widthStr?.toIntOrNull()
            val heightStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            mediaInfo["height"] = heightStr?.toIntOrNull()
            val mime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            if (mime != null) mediaInfo["mime"] = mime
            val dateStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
            if (dateStr != null) {
                val date = dateStr.toLongOrNull()
                if (date != null) mediaInfo["shotAt"] = date
            }
        } catch (e: Exception) {
        } finally {
            // Released in finally so the retriever is freed even after a failed setDataSource; a
            // failing release is ignored.
            try { mmr.release() } catch (e: Exception) {}
        }
    } else {
        try {
            val exif = ExifInterface(filePath)
            val dateTimeOriginal = exif.getAttribute("DateTimeOriginal")
            if (dateTimeOriginal != null && dateTimeOriginal.isNotEmpty()) {
                mediaInfo["rawDate"] = dateTimeOriginal
                try {
                    // Only the first two colons become dashes: YYYY:MM:DD hh:mm:ss turns into
                    // YYYY-MM-DD hh:mm:ss, which the pattern below parses in the default time zone
                    // to epoch milliseconds.
                    val rawDate = dateTimeOriginal.replaceFirst(":", "-").replaceFirst(":", "-")
                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    val parsed = sdf.parse(rawDate)?.time
                    if (parsed != null) mediaInfo["shotAt"] = parsed
                } catch (e: Exception) {}
            }
            // getLatLong fills the array and returns true on success; otherwise takeIf yields null
            // and no location key is written.
            val latLng = FloatArray(2).takeIf { exif.getLatLong(it) }
            if (latLng != null) {
                mediaInfo["location"] = "${latLng[0].toFloat()},${latLng[1].toFloat()}"
            }
            // A default of 0 marks a missing tag, so only positive sizes are stored.
            val w = exif.getAttributeInt("ImageWidth", 0)
            val h = exif.getAttributeInt("ImageLength", 0)
            if (w > 0) mediaInfo["width"] = w
            if (h > 0) mediaInfo["height"] = h
            exif.getAttribute("Make")?.let { mediaInfo["make"] = it }
            exif.getAttribute("Model")?.let { mediaInfo["model"] = it }
            exif.getAttribute("LensModel")?.let { mediaInfo["lens"] = it }
            val mime = exif.getAttribute("MIMEType")
            if (mime != null && mime.isNotEmpty()) mediaInfo["mime"] = mime
        } catch (e: Exception) {}
    }

    withContext(Dispatchers.Main, ReplyMapResult(completion, mediaInfo, null) as suspend CoroutineScope.() -> Unit)
}
