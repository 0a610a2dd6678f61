/*
 * Drives the recovery recorder through its channel, and, for the amplitude and marker rules,
 * through a service built directly. The start, status and stop test relies on the host's
 * microphone tone arriving in real time. It then walks the written file frame by frame to show it
 * holds only whole ADTS frames. The stop marker is a JSON file named after the recording with
 * .native_stop.json appended. The static sInstance outlives a test, so stopRecording stops and
 * clears it after each one.
 */
package com.torleria.mikey

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@Config(application = Start.Host::class)
class RecoveryRecorderTest {
    val channel = "mikey/android_recovery_recorder"
    /**
     * A fresh temp .aac path for each test instance, which the recorder writes into.
     */
    val path = File.createTempFile("take", ".aac").path

    @After
    fun stopRecording() {
        AndroidRecoveryRecorderService.sInstance?.stopRecording()
        AndroidRecoveryRecorderService.sInstance = null
    }

    /**
     * Cuts one value out of a printed map reply. For "success {isRecording=true, bytesWritten=0}"
     * and the name isRecording it returns "true".
     */
    fun field(reply: String, name: String) = reply.substringAfter("$name=").substringBefore(",").substringBefore("}")

    @Test
    fun startStatusStopWritesWholeAdtsFrames() {
        val start = launched()
        val started = start.call(channel, "start", mapOf("path" to path))
        assertEquals("true", field(started, "isRecording"))
        assertEquals("recording", field(started, "finalizationStatus"))
        // A second start while one is running is refused, with the same text as both code and
        // message.
        assertEquals("reply $channel start: error recording_already_active recording_already_active", start.call(channel, "start", mapOf("path" to path)))
        // wait settles the looper for 400 real milliseconds while the microphone delivers audio.
        // Requiring a durationMs of at least 300 leaves slack for timing.
        start.step("wait 400")
        val status = start.call(channel, "status", null)
        assertTrue(status, field(status, "bytesWritten").toLong() > 0 && field(status, "durationMs").toLong() >= 300)
        val stopped = start.call(channel, "stop", null)
        assertEquals("stopped_finalized", field(stopped, "finalizationStatus"))
        val bytes = File(path).readBytes()
        var at = 0
        // Each frame must open with 0xFF 0xF1 and is skipped by the 13-bit length held in bytes 3
        // to 5. For a 100-byte frame from adts, byte 3 gives 0, byte 4 is 12 giving 96, and byte 5
        // is 0x9F giving 4, so at moves by 100.
        while (at < bytes.size) {
            assertTrue(bytes[at] == 0xFF.toByte() && bytes[at + 1] == 0xF1.toByte())
            at += ((bytes[at + 3].toInt() and 3) shl 11) or ((bytes[at + 4].toInt() and 0xFF) shl 3) or ((bytes[at + 5].toInt() and 0xFF) shr 5)
        }
        // Ending exactly on the file size means there is no partial frame at the tail.
        assertEquals(bytes.size, at)
        // The stop reply's bytesWritten must match the bytes actually on disk.
        assertEquals(field(stopped, "bytesWritten").toInt(), at)
    }

    @Test
    fun startNeedsAPathAndTheMicrophonePermission() {
        // Built without device(), so RECORD_AUDIO is never granted. agree is true, so MainActivity
        // still starts.
        val start = Start().apply { launch(Start.shareIntent(""), true) }
        assertEquals("reply $channel start: error ARGS_ERROR path is required", start.call(channel, "start", emptyMap<String, Any>()))
        val reply = start.call(channel, "start", mapOf("path" to path))
        // The permission failure comes back inside the reply map, with error set and isRecording
        // false.
        assertEquals("RECORD_AUDIO permission is not granted", field(reply, "error"))
        assertEquals("false", field(reply, "isRecording"))
    }

    @Test
    fun removingTheTaskWritesTheStopMarker() {
        val start = launched()
        start.call(channel, "start", mapOf("path" to path))
        start.step("wait 200")
        // remove-task calls onTaskRemoved on the service the host started.
        start.step("remove-task")
        val marker = JSONObject(File("$path.native_stop.json").readText())
        assertEquals(File(path).name, marker.getString("sourceBasename"))
        // recoveryId is the file name up to its first dot; take123.aac gives take123.
        assertEquals(File(path).name.substringBefore('.'), marker.getString("recoveryId"))
        assertEquals("task_removed", marker.getString("stopReason"))
        assertEquals("stopping", marker.getString("finalizationStatus"))
        // The marker's bytesWritten equals the recording's length as read afterwards.
        assertEquals(File(path).length(), marker.getLong("bytesWritten"))
        // A plain task removal records no error code.
        assertFalse(marker.has("lastErrorCode"))
    }

    @Test
    fun amplitudeIsTheRmsLevelInDecibels() {
        // The service is built but not created; the test calls its methods directly.
        val service = Robolectric.buildService(AndroidRecoveryRecorderService::class.java).get()
        // Feeds the bytes as a buffer, with read as the count of valid bytes, and returns the
        // resulting amplitudeDb. Samples are 16-bit little-endian, so 0x00,0x40 is 16384, half of
        // 32768, and 20·log10(0.5) ≈ -6.02.
        fun db(vararg bytes: Int, read: Int = bytes.size) = service.apply { updateAmplitude(read, ByteBuffer.wrap(ByteArray(bytes.size) { bytes[it].toByte() })) }.amplitudeDb
        assertEquals(-6.02, db(0x00, 0x40), 0.01)
        // 0x00,0x80 is -32768, which is full scale: 0 dB.
        assertEquals(0.0, db(0x00, 0x80), 0.0)
        // A trailing odd byte is ignored, so the level stays at -6.02.
        assertEquals(-6.02, db(0x00, 0x40, 0x7F), 0.01)
        // With read 1 there is no whole sample, and the result is the -160 floor, as it is for
        // silence.
        assertEquals(-160.0, db(0x00, 0x40, read = 1), 0.0)
        assertEquals(-160.0, db(0, 0, 0, 0), 0.0)
    }

    @Test
    fun markerErrorCodeFollowsTheFinalState() {
        // Writes a marker for a chosen stopReason and finalizationStatus, with an optional
        // explicit error code. It returns the parsed marker, or null when no file was written.
        fun marker(stopReason: String?, state: String, override: String? = null): JSONObject? {
            val service = Robolectric.buildService(AndroidRecoveryRecorderService::class.java).get()
            service.stopReason = stopReason
            val file = File.createTempFile("mark", ".aac")
            service.writeNativeStopMarker(override, mapOf("path" to file.path, "finalizationStatus" to state))
            return File("${file.path}.native_stop.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) }
        }
        // Without an explicit code, task_removed and a failed state join into
        // task_removed_stop_timeout or task_removed_native_error.
        assertEquals("task_removed_stop_timeout", marker("task_removed", "stop_timeout")!!.getString("lastErrorCode"))
        assertEquals("task_removed_native_error", marker("task_removed", "native_error")!!.getString("lastErrorCode"))
        // An explicit code wins over the derived one.
        assertEquals("given", marker("task_removed", "native_error", "given")!!.getString("lastErrorCode"))
        // A cleanly finalized stop carries no error code.
        assertFalse(marker("task_removed", "stopped_finalized")!!.has("lastErrorCode"))
        // With no stopReason, no marker file is written at all.
        assertEquals(null, marker(null, "stop_timeout"))
    }
}
