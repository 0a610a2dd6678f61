package app.screencapture

import android.view.WindowManager
import java.util.function.Consumer

/** Tells Dart whether the screen is being recorded: true while the app's window is visible in a recording. */
class ScreenRecordingCallback(private val plugin: ScreenCapturePlugin) : Consumer<Int> {
    override fun accept(state: Int) {
        plugin.channel.invokeMethod(
            "onScreenRecordingChanged",
            state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE,
            null
        )
    }
}
