/*
 * start() reads its flags from start.* system properties, prepares the device shadows, launches
 * the app and runs each step in the calls flag. The other tests reuse launch, step and call
 * directly. device() must come before launch so that permissions, the provider and the microphone
 * are in place. launch must succeed before step or call, since only launch sets main and
 * messenger. Every reply, event and step result passes through print into printed. A call returns
 * only after settle has pumped the main looper in real time.
 */
package com.torleria.mikey

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.AudioRecord
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.UserHandle
import android.os.storage.StorageManager
import android.widget.TextView
import messaging.BinaryMessenger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.StorageVolumeBuilder
import org.robolectric.shadows.util.DataSource
import plugin.PendingResult
import java.io.File
import java.net.URLConnection
import java.nio.ByteBuffer
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/**
 * The Android host for the app: launches it as the launcher does (through the privacy gate),
 * delivers a share, sends Dart calls through the messenger and prints every reply, event and call
 * that Dart receives. Where Android or the user would act, it sets Robolectric's shadows from its
 * flags (README: Start).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Start.Host::class)
class Start {
    /**
     * Every printed line, in order, so tests can check replies and Dart events after the fact.
     */
    val printed = mutableListOf<String>()
    /**
     * Set only by launch once MainActivity runs, and left unset when the user does not agree at
     * the gate.
     */
    lateinit var main: MainActivity
    /**
     * Set only when the launch went through the privacy gate.
     */
    lateinit var gate: Activity
    /**
     * Null until MainActivity starts; until then step prints "not sent" instead of sending.
     */
    var messenger: BinaryMessenger? = null

    /** The device's service host: starts a service the app asks for, destroys one that stopped itself. */
    class Host : Application() {
        /**
         * One service controller at a time, reused by later starts until destroyStopped drops it.
         */
        var service: ServiceController<out Service>? = null

        /**
         * super records the start and returns the target's ComponentName. The service class is
         * built from that name and created on the first start only. Every start, first or later,
         * delivers its intent through startCommand with flags 0 and start id 1.
         */
        @Suppress("UNCHECKED_CAST")
        override fun startForegroundService(intent: Intent): ComponentName? {
            val name = super.startForegroundService(intent)!!
            service = (service ?: Robolectric.buildService(Class.forName(name.className) as Class<Service>, intent).create())
                .withIntent(intent).startCommand(0, 1)
            return name
        }

        /**
         * settle calls this on every pass. A service that stopped itself is destroyed and
         * forgotten, so the next start builds a new one.
         */
        fun destroyStopped() {
            if (service?.get()?.let { shadowOf(it).isStoppedBySelf } == true) {
                service!!.destroy()
                service = null
            }
        }
    }

    /** Files shared by "another app": content URIs that answer name, size, type and bytes. */
    class SharedFiles : ContentProvider() {
        companion object {
            /**
             * Static for the whole process. A file's index in this list is the first path segment
             * of its URI, and the list only grows.
             */
            val files = mutableListOf<File>()

            @JvmStatic
            fun share(file: File): Uri {
                files += file
                return Uri.parse("content://start.files/${files.size - 1}/${Uri.encode(file.name)}")
            }
        }

        fun file(uri: Uri) = files[uri.pathSegments[0].toInt()]
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_display_name", "_size")).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        /**
         * The type is guessed from the file name: note.txt gives text/plain and photo.jpg gives
         * image/jpeg.
         */
        override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(file(uri).name)
        /**
         * Opened read-only whatever mode is asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun start() {
        device()
        launch(shareIntent(flag("share")), flag("agree") != "false")
        flag("calls").split(";").filter { it.isNotBlank() }.forEach { step(it.trim()) }
    }

    /**
     * An unset flag reads as "", and each caller here treats that as absent or as its default.
     */
    fun flag(name: String): String = System.getProperty("start.$name", "")

    fun print(line: String) {
        printed += line
        println(line)
    }

    /** Sets the device's part from the flags: permissions, settings app, volumes, media, microphone, encoder. */
    fun device() {
        val app = RuntimeEnvironment.getApplication()
        // Microphone permission is granted unless the deny flag names RECORD_AUDIO.
        if (!flag("deny").contains("RECORD_AUDIO")) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        if (flag("settings").isNotEmpty()) {
            // One settings activity answers both forms of the flag's action, both registered
            // below.
            val info = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" } }
            // The settings app takes the action with or without this package's URI.
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(flag("settings")), info)
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(flag("settings"), Uri.parse("package:${app.packageName}")).addCategory(Intent.CATEGORY_DEFAULT), info)
        }
        // Entries look like uuid:description:kind, and any entry without exactly three parts is
        // skipped. Each volume sits at /storage/<uuid> and is removable only when kind is
        // "removable".
        flag("volumes").split(";").map { it.split(":") }.filter { it.size == 3 }.forEach { (uuid, description, kind) ->
            shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
                StorageVolumeBuilder(uuid, File("/storage/$uuid"), description, UserHandle.getUserHandleForUid(0), "mounted")
                    .setFsUuid(uuid).setIsRemovable(kind == "removable").build())
        }
        // Entries look like path=fact,fact. For example, "/a.m4a=duration:5230" registers that
        // duration for /a.m4a.
        flag("media").split(";").filter { it.contains("=") }.forEach { media(it.substringBefore("=").trim(), it.substringAfter("=").split(",").toTypedArray()) }
        // The authority matches the URIs that SharedFiles.share builds.
        Robolectric.setupContentProvider(SharedFiles::class.java, "start.files")
        // Every AudioRecord reads from microphone().
        ShadowAudioRecord.setSourceProvider(::microphone)
        // The encoder stand-in passes the PCM through in frames of at most 256 bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 256) { input, output ->
            output.put(input.limit(input.position() + minOf(input.remaining(), output.remaining())))
        })
    }

    companion object {
        /**
         * Maps fact names to retriever keys. Names outside this map take the frame branch or the
         * extractor branch in media.
         */
        val keys = mapOf(
            "duration" to MediaMetadataRetriever.METADATA_KEY_DURATION, "width" to MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
            "height" to MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "mime" to MediaMetadataRetriever.METADATA_KEY_MIMETYPE,
            "date" to MediaMetadataRetriever.METADATA_KEY_DATE)

        /** A file's media as the device's retriever and extractor see it: duration:ms, width:, height:, mime:, date:, frame:WxH@ms, audio. */
        @JvmStatic
        fun media(path: String, facts: Array<String>) = facts.map { it.trim().split(":", limit = 2) }.forEach { fact ->
            val key = keys[fact[0]]
            // The value is stored as the raw string; duration:4000 stores "4000".
            if (key != null) {
                ShadowMediaMetadataRetriever.addMetadata(path, key, fact[1])
            } else if (fact[0] == "frame") {
                // frame:1920x1080@1500 makes a 1920x1080 bitmap at 1500 ms. It is stored as
                // 1,500,000 µs because the retriever counts frame times in microseconds.
                val (width, height) = fact[1].substringBefore("@").split("x").map { it.toInt() }
                ShadowMediaMetadataRetriever.addFrame(path, fact[1].substringAfter("@").toLong() * 1000, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
            } else {
                // The extractor serves the file's bytes as one AAC track, also under the name of
                // the trimmed copy that the app may make.
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)
                // The file must already exist at this point, because its bytes become the track.
                val bytes = File(path).readBytes()
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, bytes)
                // The regex replaces the last extension, or appends when there is none. Both
                // /d/rec.aac and /d/rec map to /d/rec_trim.aac.
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path.replaceFirst(Regex("(\\.[^./]*)?$"), "_trim.aac")), format, bytes)
            }
        }

        /** The microphone: a 440 Hz tone at half scale, delivered in real time. */
        fun microphone(record: AudioRecord): ShadowAudioRecord.AudioRecordSource {
            // frame counts interleaved samples, so frame / channels gives both samples of a stereo
            // pair the same time.
            val channels = record.channelCount
            var frame = 0L
            return object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, size: Int, blocking: Boolean): Int {
                    // Rounds the request down to whole 16-bit frames across all channels; 1001
                    // bytes in stereo becomes 1000.
                    val bytes = size - size % (2 * channels)
                    for (i in 0 until bytes step 2) {
                        val sample = (16384 * sin(2 * PI * 440 * (frame++ / channels) / record.sampleRate)).toInt()
                        // The puts are absolute and write the low byte first, so the buffer's
                        // position is left where it was.
                        buffer.put(i, sample.toByte()).put(i + 1, (sample shr 8).toByte())
                    }
                    // Sleeps as long as the bytes would take to record, so durations follow the
                    // wall clock; 4410 bytes in mono at 44100 Hz is 50 ms.
                    Thread.sleep(bytes * 1000L / (2L * channels * record.sampleRate))
                    return bytes
                }
            }
        }

        /** "ACTION file ...": a share or view from another app; empty for a plain launch. */
        @JvmStatic
        fun shareIntent(share: String): Intent {
            // An empty share splits to [""], which selects the plain launcher intent.
            val words = share.trim().split(Regex("\\s+"))
            // Every named file is registered with SharedFiles, wrapped in the ArrayList that
            // putParcelableArrayListExtra takes.
            val uris = ArrayList(words.drop(1).map { SharedFiles.share(File(it)) })
            return when (words[0]) {
                "" -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                "SEND" -> Intent(Intent.ACTION_SEND).setType(URLConnection.guessContentTypeFromName(words.last()) ?: "*/*").putExtra(Intent.EXTRA_STREAM, uris[0])
                "SEND_MULTIPLE" -> Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                "VIEW" -> Intent(Intent.ACTION_VIEW, uris[0])
                else -> throw IllegalArgumentException("unknown share $share")
            }
        }

        /**
         * Turns parsed JSON into Kotlin maps and lists, recursing into nested values and mapping
         * JSONObject.NULL to null: {"mode":1} becomes mapOf("mode" to 1).
         */
        fun plain(json: Any?): Any? = when (json) {
            is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
            is JSONArray -> (0 until json.length()).map { plain(json.get(it)) }
            JSONObject.NULL -> null
            else -> json
        }
    }

    /** Launches MainActivity; without consent it sends the user to the gate, who agrees when told to. */
    fun launch(intent: Intent, agree: Boolean) {
        // Only create() runs first. A MainActivity that is finishing right after it has handed off
        // to the gate.
        val first = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        var shown = intent
        if (first.get().isFinishing) {
            // The gate is built from the intent MainActivity started and taken through its whole
            // setup.
            gate = Robolectric.buildActivity(PrivacyGateActivity::class.java, shadowOf(first.get()).nextStartedActivity).setup().get()
            val button = gate.findViewById<TextView>(R.id.privacy_gate_agree)!!
            // The first child of the button's parent is printed as the gate's text.
            print("screen PrivacyGateActivity: " + ((button.parent as android.view.ViewGroup).getChildAt(0) as TextView).text)
            // Returning here leaves main unset and messenger null, so later steps print "not
            // sent".
            if (!agree) return print("gate stays: not agreed, MainActivity does not start")
            print("press ${button.text}")
            button.performClick()
            // The intent the gate starts on agreement launches the new MainActivity, and its
            // action is the one printed below.
            shown = shadowOf(gate).nextStartedActivity
            main = Robolectric.buildActivity(MainActivity::class.java, shown).setup().get()
        } else {
            // Without a gate, the first instance is carried through the rest of its lifecycle.
            main = first.start().postCreate(null).resume().visible().get()
        }
        // Every message the engine sends to Dart prints as "dart <channel> <message>".
        messenger = main.engine.dartExecutor.messenger.apply { dart = java.util.function.BiConsumer { channel, message -> print("dart $channel $message") } }
        print("screen MainActivity: ${shown.action}")
    }

    /** One step: "channel method {json}", "listen|cancel channel", "broadcast mounted|unmounted path", "wait ms", "remove-task". */
    fun step(step: String) {
        // limit 3 keeps a JSON argument that contains spaces in one piece.
        val words = step.split(Regex("\\s+"), limit = 3)
        val messenger = messenger ?: return print("not sent (no engine): $step")
        when (words[0]) {
            "listen" -> messenger.listen(words[1], null)
            "cancel" -> messenger.cancel(words[1], null)
            "broadcast" -> main.sendBroadcast(Intent(if (words[1] == "mounted") Intent.ACTION_MEDIA_MOUNTED else Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(File(words[2]))))
            "wait" -> return settle(null, words[1].toLong())
            "remove-task" -> (main.application as Host).service!!.get().onTaskRemoved(Intent())
            else -> return call(words[0], words[1], words.getOrNull(2)?.let { plain(JSONObject(it)) }).let { }
        }
        print("done $step")
        // A zero-length settle still makes one looper pass, so work the step posted runs now.
        settle(null, 0)
    }

    /** Sends a Dart call and runs the main looper until its reply comes (10 s at most). */
    fun call(channel: String, method: String, arguments: Any?): String {
        // One slot the callbacks can write to while settle polls it.
        val reply = arrayOfNulls<String>(1)
        val name = "reply $channel $method: "
        messenger!!.send(channel, method, arguments, object : PendingResult {
            // Each outcome is printed first, and the stored reply is that same printed line, so
            // callers can compare it exactly.
            override fun success(result: Any?) = print(name + "success $result").also { reply[0] = printed.last() }
            override fun error(code: String?, message: String?, details: Any?) = print(name + "error $code $message").also { reply[0] = printed.last() }
            override fun notImplemented() = print(name + "notImplemented").also { reply[0] = printed.last() }
        })
        // Returns as soon as a reply is stored, or else after 10 s.
        settle(reply, 10_000)
        // With no reply in time, a "none yet" line is printed and returned.
        return reply[0] ?: (name + "none yet").also { print(it) }
    }

    /** Runs the main looper with the device's clock in step with the real one, and answers the picker as the user. */
    fun settle(reply: Array<String?>?, millis: Long) {
        // The loop is a do-while, so millis 0 still makes one pass.
        val end = System.currentTimeMillis() + millis
        var last = System.currentTimeMillis()
        do {
            val now = System.currentTimeMillis()
            // Advances the looper by the real time since the last pass, so delayed messages fire
            // at their real times; the first pass advances 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            (main.application as Host).destroyStopped()
            // A tree picker the app started is answered with the pick flag, which defaults to
            // cancel. continue goes straight to the deadline check without sleeping.
            val picker = shadowOf(main).nextStartedActivityForResult
            if (picker != null && picker.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
                answerPicker(picker.intent, flag("pick").ifEmpty { "cancel" })
                continue
            }
            // A reply ends the wait early; with a null reply array the wait runs its full time.
            if (reply?.get(0) != null) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        // A last idle runs any tasks already due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user's answer in the tree picker: a tree URI, "none" (no URI) or "cancel". */
    fun answerPicker(picker: Intent, answer: String) {
        print("picker: $answer")
        val data = Intent()
        // A content: answer returns that URI with read and write grants. "cancel" returns
        // RESULT_CANCELED, and "none" or any other answer returns RESULT_OK without data.
        if (answer.startsWith("content:")) data.setData(Uri.parse(answer)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        shadowOf(main).receiveResult(picker, if (answer == "cancel") Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }
}
