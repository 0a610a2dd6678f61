/*
 * Unit tests for the camera control session, the value types, and the action dispatcher. The
 * camera tests check that options added before a session wait, and that they reach the session
 * once it is activated. They also check that a later value for the same option wins, and that
 * deactivating fails what is still waiting. The value test checks that equality, hashCode and
 * toString cover every field of each type. It also checks how nulls, the eligibility mask and the
 * refused constructor arguments behave.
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.ExecutionException

class CameraAndValuesTest {
    val zoom = Config.Option<Any>("zoom")
    val torch = Config.Option<Any>("torch")
    /**
     * The listener below records the name of each callback in call order, so the tests can check
     * how often the control calls it and in what order.
     */
    val calls = mutableListOf<String>()
    val listener = object : SessionListener {
        override fun c(camera: CameraImpl) { calls += "c" }
        override fun b(camera: CameraImpl, config: OptionsBundle) { calls += "b" }
    }

    /**
     * Reuses the Examples builder, which inserts each pair with ALWAYS_OVERRIDE priority.
     */
    fun options(vararg values: Pair<Config.Option<Any>, Any>) = Examples().options(*values)

    @Test
    fun optionsReachTheSessionAndDeactivationFailsWhatWaits() {
        val control = CameraControlSession(CameraImpl(), SessionConfig(OptionsBundle()), listener)
        val early = control.addCaptureRequestOptions(options(zoom to 2.0))
        // With no session yet, the update stays pending instead of failing.
        assertFalse(early.isDone)
        val session = CaptureSession()
        control.activate(session)
        // Activating with a session calls the listener's c and then b, once each.
        assertEquals(listOf("c", "b"), calls)
        assertTrue(early.isDone)
        assertEquals(2.0, session.options.retrieveOption(zoom))
        control.addCaptureRequestOptions(options(zoom to 3.0, torch to true)).get()
        // Map order shows that zoom keeps its place while its value is replaced and torch is added
        // after it.
        assertEquals("{zoom=3.0, torch=true}", session.options.toString())
        control.activate(null)
        assertEquals(null, control.session)
        // Activating with null drops the session without any listener call.
        assertEquals(listOf("c", "b"), calls)
        val waiting = control.addCaptureRequestOptions(options(torch to false))
        control.deactivate()
        // The update's future fails with an ExecutionException whose cause carries the control's
        // message.
        assertEquals("The camera control has became inactive.", runCatching { waiting.get() }.exceptionOrNull().let { (it as ExecutionException).cause!!.message })
        // Deactivating calls c once more.
        assertEquals(listOf("c", "b", "c"), calls)
    }

    @Test
    fun laterOptionOverridesEarlierBeforeTheSessionComes() {
        val control = CameraControlSession(CameraImpl(), SessionConfig(OptionsBundle()), listener)
        control.addCaptureRequestOptions(options(zoom to 1.0))
        control.addCaptureRequestOptions(options(zoom to 4.0))
        val session = CaptureSession()
        control.activate(session)
        // Only the last pending value for an option reaches the session.
        assertEquals(4.0, session.options.retrieveOption(zoom))
    }

    @Test
    fun valueTypesCompareHashAndNameEveryField() {
        val f = File("/f")
        // Each factory builds a value twice, and the paired value differs from it in one field.
        val values = listOf<Pair<() -> Any, Any>>(
            { GalleryInfo("/p", null, "n") } to GalleryInfo("/p", "id", "n"),
            { FileDigest("ab", 1) } to FileDigest("ab", 2),
            { BatchLocalCreateItem("/p", f, 1, "ab") } to BatchLocalCreateItem("/p", f, 1, "cd"),
            { BatchLocalReadItem("/p", f, 1, "ab", true) } to BatchLocalReadItem("/p", f, 1, "ab", false),
            { BatchVerifyItem("/p", 1, "ab") } to BatchVerifyItem("/q", 1, "ab"),
            { AndroidWriteSyncResult("m", "s") } to AndroidWriteSyncResult("m", "t"),
            { ExternalUsbEligibility("r", "a", "d", "v", 0) } to ExternalUsbEligibility("r", "a", "d", "v", 0x10),
        )
        for ((make, other) in values) {
            val value = make()
            assertEquals(make(), value)
            assertEquals(make().hashCode(), value.hashCode())
            // The hash check is stricter than the hashCode contract, but it holds for each of
            // these pairs.
            assertNotEquals(other, value)
            assertNotEquals(other.hashCode(), value.hashCode())
            // Reflection lists every instance field, so a field added to a type must also appear
            // in its toString.
            value.javaClass.declaredFields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
                .forEach { assertTrue("$value names ${it.name}", value.toString().contains("${it.name}=")) }
        }
        // Values with null fields must still hash the same way each time.
        assertEquals(GalleryInfo("/p", null, "n").hashCode(), GalleryInfo("/p", null, "n").hashCode())
        assertEquals(BatchLocalReadItem("/p", f, 1, null, true).hashCode(), BatchLocalReadItem("/p", f, 1, null, true).hashCode())
        // Mask 0x18 clears both the document id and the volume id, so the masked value equals one
        // built with nulls.
        assertEquals(ExternalUsbEligibility(false, "r", "a", null, null, null, null, null), ExternalUsbEligibility("r", "a", "d", "v", 0x18))
        // A null sha256 is refused at construction, with the field name as the message.
        assertEquals("sha256", runCatching { FileDigest(null, 1) }.exceptionOrNull()!!.message)
        assertEquals("message", runCatching { SyncException("E1", null) }.exceptionOrNull()!!.message)
        assertEquals("E1 lost", SyncException("E1", "lost").let { "${it.code} ${it.message}" })
    }

    @Test
    fun dispatcherRoutesEachActionToItsMethod() = runBlocking {
        val handled = mutableListOf<String>()
        val dispatch = DispatchContinuation(object : ActionHandler {
            override suspend fun handlePrimary(action: PrimaryAction) { handled += "primary" }
            override suspend fun handleSecondary(action: SecondaryAction) { handled += "secondary" }
            override suspend fun handleTertiary(action: TertiaryAction) { handled += "tertiary" }
            override suspend fun handleQuaternary(action: QuaternaryAction) { handled += "quaternary" }
        })
        // The actions are dispatched out of declaration order, so a dispatcher that routed by
        // position would fail this check.
        listOf(QuaternaryAction(), PrimaryAction(), TertiaryAction(), SecondaryAction()).forEach { dispatch(it) }
        assertEquals(listOf("quaternary", "primary", "tertiary", "secondary"), handled)
    }
}
