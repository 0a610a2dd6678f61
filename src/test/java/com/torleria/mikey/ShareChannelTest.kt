/*
 * Checks the share channel. Files arriving by SEND_MULTIPLE, SEND or VIEW intents are reported
 * through getPendingMetadata and then cleared. Content URIs are copied into the cache's incoming
 * folder, and audio duration is read from the retriever. Every shared URI comes from
 * Start.SharedFiles, so its name, size, type and bytes are those of a real temp file.
 */
package com.torleria.mikey

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Start.Host::class)
class ShareChannelTest {
    val share = "com.torleria.mikey/share"
    /**
     * "hello" is 5 bytes and "jpg" is 3, the sizes expected in the metadata.
     */
    val text = File.createTempFile("note", ".txt").apply { writeText("hello") }
    val image = File.createTempFile("photo", ".jpg").apply { writeText("jpg") }

    @Test
    fun sharedFilesSurviveTheGateAndAreTakenOnce() {
        // The share string follows Start.shareIntent's format: the action, then the files.
        val start = launched("SEND_MULTIPLE ${text.path} ${image.path}")
        val reply = start.call(share, "getPendingMetadata", null)
        assertTrue(reply, reply.contains("name=${text.name}, size=5, mime=text/plain, action=android.intent.action.SEND_MULTIPLE}"))
        assertTrue(reply, reply.contains("name=${image.name}, size=3, mime=image/jpeg, action=android.intent.action.SEND_MULTIPLE}]"))
        // The first call takes the pending list, so a second call gets it empty.
        assertEquals("reply $share getPendingMetadata: success []", start.call(share, "getPendingMetadata", null))
    }

    @Test
    fun viewIsTakenAndSendWithoutTypeIsNot() {
        val start = launched()
        // A SEND with an EXTRA_STREAM but no type set is not taken.
        start.main.onNewIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Start.SharedFiles.share(text)))
        assertEquals("reply $share getPendingMetadata: success []", start.call(share, "getPendingMetadata", null))
        // A VIEW carries its URI as data and is taken.
        start.main.onNewIntent(Intent(Intent.ACTION_VIEW, Start.SharedFiles.share(image)))
        assertTrue(start.call(share, "getPendingMetadata", null).endsWith("mime=image/jpeg, action=android.intent.action.VIEW}]"))
    }

    @Test
    fun copyContentUriToFileCopiesIntoIncoming() {
        val start = launched()
        val reply = start.call(share, "copyContentUriToFile", mapOf("uri" to Start.SharedFiles.share(text).toString()))
        // The text after "success " is the copy's path.
        val copy = File(reply.substringAfter("success "))
        assertEquals(File(start.main.cacheDir, "incoming"), copy.parentFile)
        // The copy keeps the .txt extension of the shared name.
        assertTrue(copy.name.endsWith(".txt"))
        assertEquals("hello", copy.readText())
        // An authority that no provider answers gives COPY_ERROR.
        assertTrue(start.call(share, "copyContentUriToFile", mapOf("uri" to "content://nobody/1")).contains("error COPY_ERROR"))
        assertEquals("reply $share copyContentUriToFile: error ARGS_ERROR uri is required", start.call(share, "copyContentUriToFile", null))
    }

    @Test
    fun audioDurationComesFromTheRetriever() {
        val start = launched()
        Start.media("/a.m4a", arrayOf("duration:5230"))
        Start.media("/b.m4a", arrayOf("duration:0"))
        assertEquals("reply $share getAudioDuration: success 5230", start.call(share, "getAudioDuration", mapOf("path" to "/a.m4a")))
        // A duration of 0 is answered as null, not 0.
        assertEquals("reply $share getAudioDuration: success null", start.call(share, "getAudioDuration", mapOf("path" to "/b.m4a")))
        // An empty path counts as missing.
        assertEquals("reply $share getAudioDuration: error ARGS_ERROR path is required", start.call(share, "getAudioDuration", mapOf("path" to "")))
    }
}
