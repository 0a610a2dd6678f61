/*
 * Calls the screen_capture_mgr channel on the launched MainActivity and checks the outcome part of
 * each reply. After protect-mode changes it also checks the window's FLAG_SECURE bit. The listener
 * test reads the host's printed lines for the state sent to Dart. It also drives
 * ScreenRecordingCallback on a separate plugin bound to the same messenger. The listener needs API
 * 35, so one test lowers SDK_INT and then puts it back.
 */
package com.torleria.mikey

import android.os.Build
import android.view.WindowManager
import app.screencapture.ScreenCapturePlugin
import app.screencapture.ScreenRecordingCallback
import channels.MethodChannel
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(application = Start.Host::class)
class ScreenCaptureTest {
    val channel = "screen_capture_mgr"

    @Test
    fun registeredPluginAnswersOnTheActivity() {
        val start = launched()
        // Drops the "reply channel method: " prefix, leaving text such as "success true".
        fun call(method: String, args: Any? = null) = start.call(channel, method, args).substringAfter("$method: ")
        assertEquals("success Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))
        assertEquals("success true", call("isScreenSafe"))
        // Mode 1 sets FLAG_SECURE on the window and mode 0 clears it. Mode 2 is refused with
        // false.
        assertEquals("success true", call("setProtectMode", mapOf("mode" to 1)))
        assertEquals(FLAG_SECURE, start.main.window.attributes.flags and FLAG_SECURE)
        assertEquals("success true", call("setProtectMode", mapOf("mode" to 0)))
        assertEquals(0, start.main.window.attributes.flags and FLAG_SECURE)
        assertEquals("success false", call("setProtectMode", mapOf("mode" to 2)))
        // A method the plugin does not handle answers notImplemented.
        assertEquals("notImplemented", call("capture"))
    }

    @Test
    fun recordingListenerStartsOnceAndSendsTheState() {
        val start = launched()
        fun call(method: String) = start.call(channel, method, null).substringAfter("$method: ")
        assertEquals("success Listening started", call("startScreenRecordingListener"))
        // Starting the listener sends the current state, false, to Dart, and single also shows it
        // is sent just once.
        assertEquals("dart $channel onScreenRecordingChanged false", start.printed.single { it.startsWith("dart") })
        assertEquals("success Already listening", call("startScreenRecordingListener"))
        assertEquals("success Listening stopped", call("stopScreenRecordingListener"))
        assertEquals("success Not currently listening", call("stopScreenRecordingListener"))
        // A new plugin on the same messenger, so its events print the same way as the registered
        // plugin's.
        val plugin = ScreenCapturePlugin().apply { channel = MethodChannel(start.messenger, "screen_capture_mgr") }
        // SCREEN_RECORDING_STATE_VISIBLE reaches Dart as true.
        ScreenRecordingCallback(plugin).accept(WindowManager.SCREEN_RECORDING_STATE_VISIBLE)
        assertEquals("dart $channel onScreenRecordingChanged true", start.printed.last())
    }

    @Test
    fun recordingListenerBelowApi35RepliesUnsupported() {
        val start = launched()
        // SDK_INT is a static field, so the finally block writes 35 back and later tests do not
        // run at 34.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 34)
        try {
            for (method in listOf("startScreenRecordingListener", "stopScreenRecordingListener"))
                // Below API 35, both start and stop are refused with UNSUPPORTED.
                assertEquals("error UNSUPPORTED Screen recording callbacks need API 35", start.call(channel, method, null).substringAfter("$method: "))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
