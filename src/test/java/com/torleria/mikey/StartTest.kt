/*
 * Robolectric tests that drive the app through Start and read each reply from Start.call as text
 * of the form "reply channel method: outcome". launched runs device() and then launch with a share
 * intent and agreement set to true. Kept records what a handler hands to a reply when a test calls
 * the handler directly.
 */
package com.torleria.mikey

import android.content.Intent
import android.net.Uri
import app.bridge.MediaMethodHandler
import channel.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import plugin.PendingResult
import java.util.TimeZone

/** The app as the launcher starts it, through the gate, with the user agreeing. */
fun launched(share: String = "") = Start().apply {
    device()
    // true agrees at the gate; the test without agreement passes false and skips device().
    launch(Start.shareIntent(share), true)
}

/** A reply that keeps what it was given. */
class Kept : PendingResult {
    /**
     * "none" lets a test tell a handler that never replied from one that replied null.
     */
    var value: Any? = "none"
    override fun success(result: Any?) { value = result }
    /**
     * Only the error code is kept; the message and details are dropped.
     */
    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { value = errorCode }
    override fun notImplemented() { value = "notImplemented" }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Start.Host::class)
class StartTest {
    @Test
    fun launcherShowsTheGateAndAgreeingReachesMainActivity() {
        val start = launched()
        assertTrue(start.gate.isFinishing)
        assertEquals("reply mikey/privacy_gate hasNativeConsent: success true", start.call("mikey/privacy_gate", "hasNativeConsent", null))
    }

    @Test
    fun withoutAgreementTheGateStaysAndConsentIsFalse() {
        // Without agreement no messenger exists, so consent is checked by calling the handler
        // directly.
        val start = Start().apply { launch(Start.shareIntent(""), false) }
        assertNull(start.messenger)
        assertFalse(start.gate.isFinishing)
        val reply = Kept()
        MediaMethodHandler(Robolectric.buildActivity(MainActivity::class.java).get(), 3).onMethodCall(MethodCall("hasNativeConsent", null), reply)
        assertEquals(false, reply.value)
    }

    @Test
    fun timeChannelAnswersTheDeviceZone() {
        val start = launched()
        assertEquals("reply mikey/time getLocalTimezone: success " + TimeZone.getDefault().id, start.call("mikey/time", "getLocalTimezone", null))
        // getTime has no answer on this channel, so the reply is notImplemented.
        assertEquals("reply mikey/time getTime: notImplemented", start.call("mikey/time", "getTime", null))
    }

    @Test
    fun cameraSettingsOpenTheFirstScreenThatResolves() {
        val start = launched()
        // Nothing resolves the settings intent yet, so the call answers false.
        assertEquals("reply mikey/android_app_settings openCameraPermissionSettings: success false", start.call("mikey/android_app_settings", "openCameraPermissionSettings", null))
        val info = android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "settings"; name = "S" } }
        // Once this action resolves, the call answers true and starts that screen.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(Intent("android.settings.APP_PERMISSIONS_SETTINGS"), info)
        assertEquals("reply mikey/android_app_settings openCameraPermissionSettings: success true", start.call("mikey/android_app_settings", "openCameraPermissionSettings", null))
        assertEquals("android.settings.APP_PERMISSIONS_SETTINGS", shadowOf(start.main).nextStartedActivity.action)
    }
}
