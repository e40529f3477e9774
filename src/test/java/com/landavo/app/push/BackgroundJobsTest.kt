/*
 * Drives the app's background entry points against the stub server: the messaging service fed
 * hand-built RemoteMessages, the sync service, the boot receiver, and the crash path from the
 * uncaught-exception handler to the feedback table. posted reads all notifications currently shown
 * as title/text pairs, so each assertion sees the live set after the step before it. Notification
 * permission is granted before every test.
 */
package com.landavo.app.push

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import com.google.firebase.messaging.RemoteMessage
import com.landavo.app.ReplacementServerTest
import com.landavo.app.ServerJobsTest.Companion.idleUntil
import com.landavo.app.ServerJobsTest.Companion.register
import com.landavo.app.ServerJobsTest.Companion.uniqueName
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.CrashReporter
import com.landavo.app.data.ExitReasons
import com.landavo.app.data.SessionStore
import com.landavo.app.ui.ChatActivity
import com.landavo.app.ui.LoginActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** Push, the sync service, the boot receiver and the crash report, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest : ReplacementServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The list is rebuilt on each read, so a notification the app has cancelled is gone from the
     * next read.
     */
    private val posted get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        .map { shadowOf(it).contentTitle.toString() to shadowOf(it).contentText.toString() }

    @Before fun allowNotifications() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    /**
     * Each push sets up a new service instance and calls onMessageReceived directly, with no
     * Firebase delivery involved.
     */
    private fun push(data: Map<String, String>) =
        Robolectric.setupService(LandaVoMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("landavo@fcm").setData(data).build())

    @Test
    fun messagePushNotifiesUnlessItsChatIsOpenInFrontAndCallPushRings() {
        val an = uniqueName("abril"); val a = register(an)
        val bn = uniqueName("bruno"); val b = register(bn)
        // The pushes arrive on B's device, so B's session is saved first.
        SessionStore.saveSession(app, b, bn)
        val msg = mapOf("peer" to an, "peer_id" to a, "title" to "Abril", "kind" to "text", "body" to "¿cenamos?")
        push(msg + ("msg_id" to "m1"))
        assertEquals(listOf("Abril" to "¿cenamos?"), posted)
        // MsgAlerter's alert vibrates (its wake lock is held in object state from earlier tests).
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)

        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("peer_id", a).putExtra("title", an)).setup()
        // While ChatActivity for A is open and resumed, a second message push from A leaves no
        // notification at all. The earlier one is gone too, as the empty list shows.
        push(msg + ("msg_id" to "m2"))
        assertEquals(emptyList<Pair<String, String>>(), posted)
        chat.pause().stop()

        // A call push with video "false" gives the voice-call text, and it is the only
        // notification left showing.
        push(mapOf("type" to "call", "from_user" to an, "from_name" to "Abril", "video" to "false"))
        assertEquals(listOf("Abril" to "Llamada entrante — toca para contestar"), posted)
    }

    @Test
    fun syncServicePicksUpANewMessageAndNotifies() {
        val an = uniqueName("celia"); val a = register(an)
        val bn = uniqueName("dario"); val b = register(bn)
        SessionStore.saveSession(app, b, bn)
        // B's app comes to the front and goes to the background: the service polls only then.
        Robolectric.buildActivity(LoginActivity::class.java).setup().pause().stop()
        // startCommand passes no flags and start id 1.
        val sync = Robolectric.buildService(SyncService::class.java).create().startCommand(0, 1)
        Thread.sleep(5)
        runBlocking { ChatRepository.sendMessage(a, b, "text", "llego tarde", null) }
        // Advances the main looper's clock by one MSG_MS period, so the service's scheduled poll
        // comes round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SyncService.MSG_MS))
        // The wait accepts the sender's name as the title with or without a leading @. The check
        // below accepts any title that ends with the name.
        idleUntil { ("@$an" to "llego tarde") in posted || (an to "llego tarde") in posted }
        assertTrue(posted.any { it.second == "llego tarde" && it.first.endsWith(an) })
        sync.destroy()
    }

    @Test
    fun bootStartsTheSyncServiceOnlyWhenSignedIn() {
        // This broadcast comes before the test saves any session, and it must start no service.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        val n = uniqueName("elsa"); SessionStore.saveSession(app, register(n), n)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Waits with peek so the started service is not taken from the queue before the next line
        // reads it.
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(SyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun crashWrittenByTheRecorderReachesTheServerOnTheNextStart() {
        val n = uniqueName("fito"); val id = register(n)
        SessionStore.saveSession(app, id, n)
        // Passes a test exception straight to the installed default handler, as an uncaught crash
        // would. The !! needs a handler to be set.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("fallo de prueba"))

        // The next start: the system lists the crashed exit, and LandaVoApp's start records and sends it.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
            .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis()).setProcessName(app.packageName).build())
        // The faked crash exit is captured first and the pending report is sent after it, in the
        // order of a new start.
        ExitReasons.capture(app)
        runBlocking { CrashReporter.reportIfPending(app) }
        // Reads the profile's feedback rows back over REST. Exactly one row must contain the
        // exception's class and message.
        val rows = runBlocking { AppwriteClient.restGet("/rest/v1/feedback?profile_id=eq.$id&select=body") }
        assertTrue(rows.single()["body"]!!.jsonPrimitive.content.contains("IllegalStateException: fallo de prueba"))
    }
}
