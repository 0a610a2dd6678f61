/*
 * Runs the app's media channels through a Start host and compares whole reply lines: video
 * thumbnails, photo and video metadata, AAC to M4A muxing, and the private trimming of a partial
 * last ADTS frame. Before each call, a test seeds what the device reports for a file, through
 * Start.media, EXIF attributes or a ShadowMediaExtractor track. The channels read those shadows
 * instead of decoding real media. Files live in a directory made fresh for each test instance. The
 * adts helper builds frames whose exact lengths the trim and mux checks count on.
 */
package com.torleria.mikey

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** An ADTS frame of the given length; crc adds the 2-byte CRC that protection_absent = 0 announces. */
fun adts(length: Int, crc: Boolean = false) = byteArrayOf(
    0xFF.toByte(), (if (crc) 0xF0 else 0xF1).toByte(), 0x50, (0x80 or (length shr 11)).toByte(),
    ((length and 0x7FF) shr 3).toByte(), (((length and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte()
) + ByteArray(length - 7) { 0x11 }

@RunWith(RobolectricTestRunner::class)
@Config(application = Start.Host::class)
class MediaChannelsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own directory, and names
     * such as rec_trim.aac or in.aac never meet across tests.
     */
    val dir = createTempDirectory()
    /**
     * createTempFile reserves a unique name, and deleting that file and making a directory under
     * the same name turns it into an empty folder.
     */
    fun createTempDirectory(): File = File.createTempFile("media", "").apply { delete(); mkdirs() }

    /**
     * The frame string is both file name and bitmap size. "1920x1080" writes v1920x1080.mp4,
     * registers a 1920x1080 frame at 1500 ms and asks for t/1920x1080.jpg at that same time, so
     * the retriever has a frame to hand back. The result is the printed reply line.
     */
    fun thumbnail(start: Start, frame: String, maxWidth: Int): String {
        // One byte makes the path exist on disk; the frame is registered separately on the next
        // line.
        val video = File(dir, "v$frame.mp4").apply { writeText("v") }
        Start.media(video.path, arrayOf("frame:$frame@1500"))
        val args = mapOf("path" to video.path, "destPath" to "$dir/t/$frame.jpg", "timeMs" to 1500, "maxWidth" to maxWidth)
        return start.call("mikey/video_thumbnail", "createVideoThumbnail", args)
    }

    /**
     * Decodes the JPEG the channel wrote and reports its real pixel size as "WxH".
     */
    fun size(path: String) = BitmapFactory.decodeFile(path).let { "${it.width}x${it.height}" }

    @Test
    fun thumbnailIsAJpegScaledToMaxWidth() {
        val start = launched()
        // Width is capped at 320 with the aspect kept: 1080 * 320 / 1920 = 180.
        assertTrue(thumbnail(start, "1920x1080", 320).endsWith("success $dir/t/1920x1080.jpg"))
        assertEquals("320x180", size("$dir/t/1920x1080.jpg"))
        // A frame already narrower than maxWidth is expected at its own size, not enlarged.
        thumbnail(start, "200x100", 320)
        assertEquals("200x100", size("$dir/t/200x100.jpg"))
        // 4000x2 at width 100 gives a height of 2 * 100 / 4000 = 0.05, and the expected 1 shows
        // the height is held at one pixel.
        thumbnail(start, "4000x2", 100)
        assertEquals("100x1", size("$dir/t/4000x2.jpg"))
        // With no file and no registered frame, the failure comes back as THUMB_ERROR.
        val none = mapOf("path" to "$dir/none.mp4", "destPath" to "$dir/t/none.jpg")
        assertEquals("reply mikey/video_thumbnail createVideoThumbnail: error THUMB_ERROR Failed to get video frame", start.call("mikey/video_thumbnail", "createVideoThumbnail", none))
        // Without destPath the call fails on its arguments with ARGS_ERROR.
        assertEquals("reply mikey/video_thumbnail createVideoThumbnail: error ARGS_ERROR path and destPath are required", start.call("mikey/video_thumbnail", "createVideoThumbnail", mapOf("path" to "x")))
    }

    @Test
    fun metadataOfAPhotoAndAVideo() {
        val start = launched()
        val photo = File(dir, "p.jpg")
        // A real 40x30 JPEG gives ExifInterface a file to write into and gives the channel a known
        // width and height.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(photo.path).apply {
            setAttribute("DateTimeOriginal", "2024:05:01 10:20:30")
            setAttribute("Make", "Acme")
            setAttribute("Model", "One")
            // Degrees, minutes and seconds are given as rationals: 51°30' N is 51.5 and 0°6' W is
            // -0.1, the location expected below.
            setAttribute("GPSLatitude", "51/1,30/1,0/1")
            setAttribute("GPSLatitudeRef", "N")
            setAttribute("GPSLongitude", "0/1,6/1,0/1")
            setAttribute("GPSLongitudeRef", "W")
            saveAttributes()
        }
        // The EXIF date carries no zone, so the expected shotAt parses the same text in the
        // default time zone.
        val shotAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2024-05-01 10:20:30")!!.time
        assertEquals("reply mikey/media_metadata getMediaMetadata: success {rawDate=2024:05:01 10:20:30, shotAt=$shotAt, location=51.5,-0.1, width=40, height=30, make=Acme, model=One}",
            start.call("mikey/media_metadata", "getMediaMetadata", mapOf("path" to photo.path)))
        // No file exists at /v.mp4, so with isVideo the answer can only come from the retriever
        // metadata registered here. The date fact passes through as shotAt.
        Start.media("/v.mp4", arrayOf("duration:4000", "width:1920", "height:1080", "mime:video/mp4", "date:1714558830000"))
        assertEquals("reply mikey/media_metadata getMediaMetadata: success {durationMs=4000, width=1920, height=1080, mime=video/mp4, shotAt=1714558830000}",
            start.call("mikey/media_metadata", "getMediaMetadata", mapOf("path" to "/v.mp4", "isVideo" to true)))
        // A missing file is not an error: the reply is an empty map.
        assertEquals("reply mikey/media_metadata getMediaMetadata: success {}", start.call("mikey/media_metadata", "getMediaMetadata", mapOf("path" to "$dir/missing")))
        // An empty path counts as absent, and the code here is ARGS rather than ARGS_ERROR.
        assertEquals("reply mikey/media_metadata getMediaMetadata: error ARGS path required", start.call("mikey/media_metadata", "getMediaMetadata", mapOf("path" to "")))
    }

    @Test
    fun aacToM4aMuxesTheTrimmedCopy() {
        val start = launched()
        // Two whole 100-byte frames plus the first 40 bytes of a third make 240 bytes with a
        // partial tail.
        val input = File(dir, "rec.aac").apply { writeBytes(adts(100) + adts(100) + adts(100).copyOf(40)) }
        // The extractor knows only the trimmed copy, so muxing succeeds only if the tail was trimmed.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
        // The track holds exactly the 200 bytes of whole frames that the trim should keep.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("$dir/rec_trim.aac"), format, adts(100) + adts(100))
        val args = mapOf("inputPath" to input.path, "outputPath" to "$dir/out/rec.m4a")
        assertEquals("reply mikey/audio_mux aacToM4a: success $dir/out/rec.m4a", start.call("mikey/audio_mux", "aacToM4a", args))
        assertTrue(File("$dir/out/rec.m4a").length() > 0)
        // The input itself stays at 240 bytes. Trimming works on a copy, which is gone after
        // muxing.
        assertEquals(240L, input.length())
        assertFalse(File(dir, "rec_trim.aac").exists())
        // A single whole frame leaves nothing to trim, and no extractor track is registered for
        // whole.aac or a trimmed copy of it, so the mux finds no audio track.
        val whole = File(dir, "whole.aac").apply { writeBytes(adts(100)) }
        assertEquals("reply mikey/audio_mux aacToM4a: error MUX_ERROR No audio track found in input AAC",
            start.call("mikey/audio_mux", "aacToM4a", mapOf("inputPath" to whole.path, "outputPath" to "$dir/out/w.m4a")))
        // A missing outputPath fails on its arguments.
        assertEquals("reply mikey/audio_mux aacToM4a: error ARGS_ERROR inputPath/outputPath is required", start.call("mikey/audio_mux", "aacToM4a", mapOf("inputPath" to input.path)))
    }

    @Test
    fun trimKeepsWholeFramesOnly() {
        // trimAacPartialTail is private, so it is reached by reflection. invoke with a null
        // receiver works because the method is static on the JVM.
        val trim = MainActivity::class.java.getDeclaredMethod("trimAacPartialTail", File::class.java).apply { isAccessible = true }
        // Each input overwrites in.aac. The helper yields the length of the returned file, or null
        // when the method returns null.
        fun trimmed(bytes: ByteArray) = (trim.invoke(null, File(dir, "in.aac").apply { writeBytes(bytes) }) as File?)?.length()
        // Twenty bytes with no frame header after two whole frames are dropped, leaving 200.
        assertEquals(200L, trimmed(adts(100) + adts(100) + ByteArray(20) { 0x22 }))
        // With crc the header is 9 bytes, so the 8-byte remainder is shorter than a header and two
        // whole 90-byte frames remain: 180.
        assertEquals(180L, trimmed(adts(90, crc = true) + adts(90, crc = true) + adts(90, crc = true).copyOf(8)))
        // The second header has its length bits zeroed: the low bits of byte 3 are 0, byte 4 is 0
        // and the top bits of byte 5 are 0. That gives a length of 0, so only the first frame is
        // kept: 100.
        assertEquals(100L, trimmed(adts(100) + adts(100).copyOf(7).also { it[4] = 0; it[5] = 0x1F }))
        // With only whole frames there is nothing to trim, so the result is null.
        assertNull(trimmed(adts(100) + adts(100)))
        // Thirty zero bytes hold no sync word, so this is null as well.
        assertNull(trimmed(ByteArray(30)))
    }
}
