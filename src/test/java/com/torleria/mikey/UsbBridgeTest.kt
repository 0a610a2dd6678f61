/*
 * Robolectric tests of the USB storage bridge: which tree URIs pickRoot accepts and why it refuses
 * others, mount broadcasts reaching Dart only while the event channel is listened to, and the
 * progress and reply runners. Volumes and the picker's answer come from system properties. pick
 * sets them before launching, and clear removes them after each test so that one test's device
 * cannot leak into the next.
 */
package com.torleria.mikey

import app.bridge.ProgressNotifier
import app.bridge.ResultCallbackRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Start.Host::class)
class UsbBridgeTest {
    /**
     * Tree URI prefix of the external storage documents provider; tests append an encoded id such
     * as 1234-ABCD%3ADCIM, that is 1234-ABCD:DCIM.
     */
    val usb = "content://com.android.externalstorage.documents/tree/"

    @After
    fun clear() {
        System.clearProperty("start.volumes")
        System.clearProperty("start.pick")
    }

    /** The user picks a root in the tree picker; the device has a removable and a fixed volume. */
    fun pick(answer: String): Start {
        // Volumes are uuid:description:kind, split by semicolons: 1234-ABCD is removable, primary
        // is fixed.
        System.setProperty("start.volumes", "1234-ABCD:USB drive:removable;primary:Internal storage:fixed")
        // A tree URI, or cancel or none for a cancelled pick and a pick with no URI.
        System.setProperty("start.pick", answer)
        return launched().apply { call("mikey/usb_storage", "pickRoot", null) }
    }

    /**
     * Text after "pickRoot: " in the last printed line, such as "success {status=cancelled}".
     */
    fun reply(start: Start) = start.printed.last().substringAfter("pickRoot: ")

    @Test
    fun pickedRemovableRootIsAcceptedAndItsGrantKept() {
        val start = pick("${usb}1234-ABCD%3ADCIM")
        assertEquals("success {treeUri=${usb}1234-ABCD%3ADCIM, accepted=true, failureReason=null, providerAuthority=com.android.externalstorage.documents, " +
            "treeDocumentId=1234-ABCD:DCIM, treeVolumeId=1234-ABCD, storageVolumeUuid=1234-ABCD, storageVolumeDescription=USB drive, storageVolumeRemovable=true}", reply(start))
        val grant = start.main.contentResolver.persistedUriPermissions.single()
        assertTrue(grant.isReadPermission && grant.isWritePermission)
    }

    @Test
    fun otherRootsAreRejectedWithTheirReason() {
        // primary is a known but fixed volume, so it is refused and no storage volume is reported.
        assertTrue(reply(pick("${usb}primary%3A")).startsWith("success {treeUri=${usb}primary%3A, accepted=false, failureReason=volume_not_removable, " +
            "providerAuthority=com.android.externalstorage.documents, treeDocumentId=primary:, treeVolumeId=primary, storageVolumeUuid=null"))
        // An unknown volume, another provider and a document URI that is not a tree each get their
        // own reason.
        assertTrue(reply(pick("${usb}9999-0000%3A")).contains("accepted=false, failureReason=volume_not_found"))
        assertTrue(reply(pick("content://other.provider/tree/x%3Ay")).contains("accepted=false, failureReason=unsupported_provider, providerAuthority=other.provider"))
        assertTrue(reply(pick("content://com.android.externalstorage.documents/document/a")).contains("failureReason=no_tree_document, providerAuthority=com.android.externalstorage.documents, treeDocumentId=null, treeVolumeId=null"))
        assertEquals("success {status=cancelled}", reply(pick("cancel")))
        assertEquals("error STALE_HANDLE USB root picker returned no URI", reply(pick("none")))
    }

    @Test
    fun mountEventsReachDartWhileItListens() {
        val start = launched()
        // Only the two broadcasts between listen and cancel may reach Dart.
        start.step("listen mikey/usb_state_events")
        start.step("broadcast mounted /storage/1234-ABCD")
        start.step("broadcast unmounted /storage/1234-ABCD")
        start.step("cancel mikey/usb_state_events")
        start.step("broadcast mounted /storage/1234-ABCD")
        assertEquals(listOf("dart mikey/usb_state_events {state=mounted, path=/storage/1234-ABCD}", "dart mikey/usb_state_events {state=unmounted, path=/storage/1234-ABCD}"),
            start.printed.filter { it.startsWith("dart") })
        assertEquals("reply mikey/usb_storage describe: notImplemented", start.call("mikey/usb_storage", "describe", null))
    }

    @Test
    fun progressGoesToDartAndRefusedRepliesFollowTheKind() {
        val start = launched()
        // The last argument picks the kind: 0 reports read progress, 1 copy progress.
        ProgressNotifier(start.main.usbStorageHandler, "r1", 5, 10, 0).run()
        ProgressNotifier(start.main.usbStorageHandler, "c1", 10, 10, 1).run()
        assertEquals(listOf("dart mikey/usb_storage readProgress {readProgressId=r1, completedBytes=5, totalBytes=10}",
            "dart mikey/usb_storage copyProgress {copyProgressId=c1, completedBytes=10, totalBytes=10}"), start.printed.filter { it.startsWith("dart") })
        // Throws on success, as a reply that was already answered does.
        val refusing = object : plugin.PendingResult by Kept() {
            override fun success(result: Any?) = throw IllegalStateException("Reply already submitted")
        }
        // With a last argument of 1 the refusal does not escape run; with 0 its message does.
        ResultCallbackRunner(refusing, 1, 1).run()
        assertEquals("Reply already submitted", runCatching { ResultCallbackRunner(refusing, 1, 0).run() }.exceptionOrNull()?.message)
        val kept = Kept()
        ResultCallbackRunner(kept, 7, 0).run()
        assertEquals(7, kept.value)
    }
}
