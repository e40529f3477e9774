package com.landavo.app.call

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.landavo.app.R
import com.landavo.app.ReplacementServerTest
import com.landavo.app.ServerJobsTest.Companion.idleUntil
import com.landavo.app.ServerJobsTest.Companion.register
import com.landavo.app.ServerJobsTest.Companion.uniqueName
import com.landavo.app.data.CallSignaling
import com.landavo.app.data.SessionStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A calls B through the call screens, the signal rows of the server replacement and B's call inbox. */
@RunWith(RobolectricTestRunner::class)
class CallFlowTest : ReplacementServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Runs the main looper with its clock moving, so the screens' 1.5 s inbox polls come round. */
    private fun pumpUntil(done: () -> Boolean) {
        val end = System.nanoTime() + 10_000_000_000L
        while (!done() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    private fun status(c: CallActivity) = c.findViewById<TextView>(R.id.tvCallStatus).text.toString()
    private fun shown(c: CallActivity, id: Int) = c.findViewById<View>(id).visibility == View.VISIBLE
    private fun lit(b: Button) = (b.background as GradientDrawable).color!!.defaultColor == 0xFFFFFFFF.toInt()

    private fun signalsTo(user: String) = runBlocking { CallSignaling.fetchSignals(user, CallSignaling.isoAgo(60)) }

    /** A (signed in) opens the outgoing call screen to B and the ring row reaches B's inbox. */
    private fun call(a: String, aName: String, bName: String): ActivityController<CallActivity> {
        SessionStore.saveSession(app, a, aName)
        val c = Robolectric.buildActivity(CallActivity::class.java,
            CallActivity.intentOutgoing(app, bName, "Bruno", true)).setup()
        assertEquals("Llamando…", status(c.get()))
        idleUntil { signalsTo(bName).any { it.type == "ring" } }
        val ring = signalsTo(bName).single()
        assertEquals(listOf("ring", aName, "true"), listOf(ring.type, ring.from_user, ring.payload["video"]!!.jsonPrimitive.content))
        return c
    }

    /** Switches this process to B's device: B's session, and no call screen of B's own open. */
    private fun onBsDevice(b: String, bName: String) {
        SessionStore.saveSession(app, b, bName)
        CallActivity.inCall = false
    }

    @Test
    fun ringIsPresentedOnceInTheBackgroundAndRejectEndsTheCallersCall() {
        val an = uniqueName("alba"); val a = register(an)
        val bn = uniqueName("bruno"); val b = register(bn)
        val caller = call(a, an, bn)
        idleUntil { server!!.pushes().any { it.body["peer"]?.jsonPrimitive?.content == bn } }
        assertEquals("call", server!!.pushes().last().body["type"]!!.jsonPrimitive.content)

        // B's app is in the background: the inbox rings and posts the incoming-call notification, once.
        caller.pause().stop()
        onBsDevice(b, bn)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { repeat(2) { CallInbox.pollOnce(app) } }
        assertTrue(CallRinger.isRinging)
        assertTrue(signalsTo(bn).isEmpty())
        val posted = shadowOf(nm).allNotifications
        assertEquals(1, posted.size)
        assertEquals("Videollamada entrante — toca para contestar", shadowOf(posted[0]).contentText)
        assertTrue(shadowOf(posted[0]).contentTitle.contains(an))

        // Tapping it opens B's incoming screen; B rejects and A's screen ends the call.
        val callee = Robolectric.buildActivity(CallActivity::class.java,
            shadowOf(posted[0].fullScreenIntent).savedIntent).setup().get()
        assertEquals("Videollamada entrante", status(callee))
        assertTrue(shown(callee, R.id.llCallIncoming) && !shown(callee, R.id.llCallControls))
        callee.findViewById<View>(R.id.btnCallReject).performClick()
        assertTrue(callee.isFinishing)
        assertFalse(CallRinger.isRinging)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        pumpUntil { caller.get().isFinishing }
        assertEquals("Llamada rechazada", status(caller.get()))
    }

    @Test
    fun acceptedCallIsInProgressOnBothWithTogglesAndHangUpEndsBoth() {
        val an = uniqueName("alba"); val a = register(an)
        val bn = uniqueName("bruno"); val b = register(bn)
        val caller = call(a, an, bn).get()

        // B's app is in front: the inbox opens the incoming screen straight away.
        onBsDevice(b, bn)
        runBlocking { CallInbox.pollOnce(app) }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, opened.component!!.className)
        val callee = Robolectric.buildActivity(CallActivity::class.java, opened).setup().get()
        callee.findViewById<View>(R.id.btnCallAccept).performClick()
        pumpUntil { status(callee) == "Videollamada en curso" && status(caller) == "Videollamada en curso" }
        for (c in listOf(caller, callee)) {
            assertTrue(shown(c, R.id.llCallControls) && shown(c, R.id.btnCallMute) && shown(c, R.id.btnCallCamera))
            assertFalse(lit(c.btnMute) || lit(c.btnCamera))
        }

        // Mute and camera change their buttons (and the camera hides the own preview).
        caller.btnMute.performClick()
        caller.btnCamera.performClick()
        pumpUntil { lit(caller.btnMute) && lit(caller.btnCamera) }
        assertFalse(shown(caller, R.id.flLocalVideo))
        caller.btnCamera.performClick()
        pumpUntil { !lit(caller.btnCamera) }
        assertTrue(shown(caller, R.id.flLocalVideo))

        // A hangs up; both screens end the call.
        caller.findViewById<View>(R.id.btnCallHangup).performClick()
        assertTrue(caller.isFinishing)
        pumpUntil { callee.isFinishing }
        assertEquals("Llamada finalizada", status(callee))
        assertFalse(CallActivity.inCall)
    }
}
