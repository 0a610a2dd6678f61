/*
 * A Robolectric test whose host application is Start.Host and whose single test method runs four
 * printed demos. The camera demo shows options waiting for a session, being merged in, and failing
 * after deactivation. The value demo prints equality and hash results for pairs of value types,
 * and the dispatcher demo sends one action of each kind. The last demo posts transfer progress
 * through the launched host's USB storage handler. It then shows how each ResultCallbackRunner
 * kind handles a reply that the engine refuses a second time.
 */
package com.torleria.mikey

import androidx.camera.core.impl.CameraImpl
import androidx.camera.core.impl.CaptureSession
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.SessionListener
import app.bridge.BatchLocalCreateItem
import app.bridge.BatchLocalReadItem
import app.bridge.BatchVerifyItem
import app.bridge.AndroidWriteSyncResult
import app.bridge.ExternalUsbEligibility
import app.bridge.FileDigest
import app.bridge.ProgressNotifier
import app.bridge.ResultCallbackRunner
import app.bridge.SyncException
import app.camera.CameraControlSession
import app.dispatch.ActionHandler
import app.dispatch.DispatchContinuation
import app.dispatch.PrimaryAction
import app.dispatch.QuaternaryAction
import app.dispatch.SecondaryAction
import app.dispatch.TertiaryAction
import gallery.GalleryInfo
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config as RobolectricConfig
import plugin.PendingResult
import java.io.File
import java.util.concurrent.ExecutionException

/** Plays the callers' part for the parts that no app code calls (README: Examples). */
@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(application = Start.Host::class)
class Examples {
    @Test
    fun examples() {
        // The demos share no state and only print, so their order affects nothing but the output.
        camera()
        valueTypes()
        dispatcher()
        progressAndReplies()
    }

    /** The camera's owner activates the control, adds options, and deactivates it. */
    fun camera() {
        val zoom = Config.Option<Any>("zoom")
        val torch = Config.Option<Any>("torch")
        val listener = object : SessionListener {
            override fun c(camera: CameraImpl) = println("camera: session listener c")
            override fun b(camera: CameraImpl, config: OptionsBundle) = println("camera: session listener b $config")
        }
        val control = CameraControlSession(CameraImpl(), SessionConfig(OptionsBundle()), listener)
        // No session exists yet, so this future is printed as not done.
        val waiting = control.addCaptureRequestOptions(options(zoom to 2.0))
        println("camera: options before a session, done=${waiting.isDone}")
        val session = CaptureSession()
        // Activation applies the waiting options to the session and completes their future.
        control.activate(session)
        println("camera: activated, session has ${session.options}, earlier update done=${waiting.isDone}")
        val merged = control.addCaptureRequestOptions(options(zoom to 3.0, torch to true))
        println("camera: merged, session has ${session.options}, done=${merged.isDone}")
        // The session is dropped, so the next update waits again.
        control.activate(null)
        val pending = control.addCaptureRequestOptions(options(torch to false))
        // Deactivating fails the waiting update, and get rethrows that failure wrapped in
        // ExecutionException.
        control.deactivate()
        try {
            pending.get()
        } catch (e: ExecutionException) {
            println("camera: deactivated, pending update failed: ${e.cause?.message}")
        }
    }

    /**
     * Each pair goes into a fresh bundle with ALWAYS_OVERRIDE priority.
     */
    fun options(vararg values: Pair<Config.Option<Any>, Any>) = OptionsBundle().apply {
        values.forEach { (option, value) -> insertOption(option, Config.OptionPriority.ALWAYS_OVERRIDE, value) }
    }

    fun valueTypes() {
        val file = File("/tmp/a")
        // Each pair is printed with its equality and hash results; some pairs are identical and
        // others differ in one field.
        listOf(
            GalleryInfo("/p", null, "Camera") to GalleryInfo("/p", null, "Camera"),
            FileDigest("ab", 3) to FileDigest("ab", 3),
            BatchLocalCreateItem("/p", file, 3, "ab") to BatchLocalCreateItem("/p", file, 3, "ab"),
            BatchLocalReadItem("/p", file, 3, "ab", true) to BatchLocalReadItem("/p", file, 3, "ab", false),
            BatchVerifyItem("/p", 3, "ab") to BatchVerifyItem("/p", 4, "ab"),
            AndroidWriteSyncResult("direct", "synced") to AndroidWriteSyncResult("direct", "synced"),
            ExternalUsbEligibility("reason", "auth", "doc", "vol", 0x18) to ExternalUsbEligibility("reason", "auth", null, null, 0),
        ).forEach { (a, b) -> println("values: $a vs $b: equal=${a == b}, same hash=${a.hashCode() == b.hashCode()}") }
        println("values: SyncException(E1, lost).code=${SyncException("E1", "lost").code}")
        try {
            // A null sha256 is refused with a NullPointerException, whose message the test expects
            // to be "sha256".
            FileDigest(null, 1)
        } catch (e: NullPointerException) {
            println("values: FileDigest with a null sha256 refused: ${e.message}")
        }
    }

    fun dispatcher() = runBlocking {
        val dispatch = DispatchContinuation(object : ActionHandler {
            override suspend fun handlePrimary(action: PrimaryAction) = println("dispatch: primary")
            override suspend fun handleSecondary(action: SecondaryAction) = println("dispatch: secondary")
            override suspend fun handleTertiary(action: TertiaryAction) = println("dispatch: tertiary")
            override suspend fun handleQuaternary(action: QuaternaryAction) = println("dispatch: quaternary")
        })
        listOf(PrimaryAction(), SecondaryAction(), TertiaryAction(), QuaternaryAction()).forEach { dispatch(it) }
    }

    /** Progress posted on the USB bridge's channel, and replies that the engine refuses a second time. */
    fun progressAndReplies() {
        val start = Start()
        // The notifiers below post through start.main.usbStorageHandler, so the host is launched
        // first.
        start.launch(Start.shareIntent(""), true)
        // The two notifiers differ in transfer id, completed bytes out of 2048, and their last
        // argument.
        ProgressNotifier(start.main.usbStorageHandler, "read-1", 512, 2048, 0).run()
        ProgressNotifier(start.main.usbStorageHandler, "copy-1", 2048, 2048, 1).run()
        for (kind in 0..1) {
            // This reply accepts one success; a second call throws IllegalStateException through
            // check, as the engine does.
            val reply = object : PendingResult {
                var sent = false
                override fun success(result: Any?) {
                    check(!sent) { "Reply already submitted" }
                    sent = true
                    println("replies: kind $kind replied $result")
                }
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) = Unit
                override fun notImplemented() = Unit
            }
            // The first reply is used up here, so the runner's reply is always a second one and is
            // refused.
            reply.success("first")
            try {
                // The output shows whether a runner of this kind rethrows the refusal or swallows
                // it.
                ResultCallbackRunner(reply, "second", kind).run()
                println("replies: kind $kind swallowed the refused reply")
            } catch (e: IllegalStateException) {
                println("replies: kind $kind rethrew: ${e.message}")
            }
        }
    }
}
