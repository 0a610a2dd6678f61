/*
 * Exposes screen-capture controls to Dart over the "screen_capture_mgr" method channel: it reports
 * the OS release, toggles FLAG_SECURE on the attached activity's window, and registers or removes
 * a screen-recording callback. The channel exists once the plugin is attached to the engine, but
 * every call except getPlatformVersion reads the lateinit activity, so an activity must be
 * attached first or Kotlin throws. isListening records whether recordingCallback is registered,
 * which keeps start and stop idempotent, and a full activity detach unregisters it.
 */
package app.screencapture

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.WindowManager
import channel.MethodCall
import channel.MethodCallHandler
import channels.MethodChannel
import plugin.ActivityAware
import plugin.ActivityPluginBinding
import plugin.FlutterPlugin
import plugin.FlutterPluginBinding
import plugin.PendingResult

class ScreenCapturePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

    lateinit var channel : MethodChannel
    private lateinit var activity: Activity

    /**
     * One instance is built per plugin and reused, so the object removed later is the same one
     * that was registered.
     */
    private val recordingCallback: ScreenRecordingCallback = ScreenRecordingCallback(this)

    private var isReady = false
    private var isListening = false

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "screen_capture_mgr")
        channel.setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity

    }

    override fun onMethodCall(call: MethodCall, result: PendingResult): Unit {
        if(call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
            return
        }
        if(call.method == "isScreenSafe") {
            // Fails when no activity is attached yet
            activity
            result.success(true)
            return
        }

        if(call.method == "setProtectMode") {
            // A missing mode defaults to 1, turning secure mode on; any other value, such as 2,
            // changes no flags and falls through to success(false).
            when (call.argument<Int>("mode") ?: 1) {
                0 -> {
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    result.success(true)
                    return
                }

                1 -> {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    result.success(true)
                    return
                }
            }

            result.success(false)
            return
        }

        if (call.method == "startScreenRecordingListener") {
            val context: Context = activity

            // Screen recording callbacks need API 35
            if( Build.VERSION.SDK_INT < 35 ) {
                result.error("UNSUPPORTED", "Screen recording callbacks need API 35", null)
                return
            }

            if (isListening) {
                result.success("Already listening")
                return
            }

            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // The returned value is the recording state at registration time, so passing it to
            // accept lets the callback react to a recording already in progress rather than only
            // to later changes.
            val initialState = windowManager.addScreenRecordingCallback(context.mainExecutor, recordingCallback)

            Log.d("initialState", initialState.toString())
            recordingCallback.accept(initialState)

            // Set only after registration, so a repeated start call returns early instead of
            // registering the callback twice.
            isListening = true

            result.success("Listening started")
        } else if (call.method == "stopScreenRecordingListener") {
            val context: Context = activity

            // Screen recording callbacks need API 35
            if( Build.VERSION.SDK_INT < 35 ) {
                result.error("UNSUPPORTED", "Screen recording callbacks need API 35", null)
                return
            }

            if (!isListening) {
                result.success("Not currently listening")
                return
            }

            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            windowManager.removeScreenRecordingCallback(recordingCallback)

            isListening = false

            result.success("Listening stopped")
        } else {
            result.notImplemented()
        }

    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onDetachedFromActivity() {
        // The callback holds this plugin, so it is not left registered past the activity.
        if (isListening) {
            (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeScreenRecordingCallback(recordingCallback)
            isListening = false
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // This reassigns activity to the new instance while isListening keeps its value, so an
        // active listener is not restarted.
        onAttachedToActivity(binding)
    }

    /**
     * Nothing is unregistered here, so the listener and window flags stay as they are across a
     * configuration change.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }
}
