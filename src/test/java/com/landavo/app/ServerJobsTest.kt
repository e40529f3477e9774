/*
 * Runs the app's real login screen, chat repository and realtime client against the stub server
 * that ReplacementServerTest starts once for the class. Accounts are made by register, which calls
 * the auth function directly. uniqueName keeps names apart, because every test in the class shares
 * one server. The app's coroutines move work off the main thread and post results back, so the UI
 * tests click and then spin the main looper with idleUntil until a visible effect appears. The
 * repository tests call the suspend functions inside runBlocking.
 */
package com.landavo.app

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.RealtimeClient
import com.landavo.app.data.SessionStore
import com.landavo.app.ui.ChatListActivity
import com.landavo.app.ui.LoginActivity
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs that run through the app's own code against the server replacement of stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServerJobsTest : ReplacementServerTest() {
    companion object {
        /**
         * A counter shared by every uniqueName call. It keeps two names apart even when their
         * nanoTime remainders match.
         */
        private var seq = 0
        /**
         * Appends the last six digits of nanoTime and then the counter. For example, prefix "ana",
         * nanoTime 123456789 and seq 3 give "ana4567893".
         */
        fun uniqueName(prefix: String) = "$prefix${System.nanoTime() % 1_000_000}${seq++}"

        /** Registers an account through the auth function and returns its profile id. */
        fun register(username: String, password: String? = null): String = runBlocking {
            // The password is put in only when it is given, so register(name) sends just the
            // username.
            val data = buildMap { put("username", username); password?.let { put("password", it) } }
            // The "login" action also creates the account. The !! make a reply without profile or
            // id fail the test with an exception.
            val res = AppwriteClient.auth("login", data) as JsonObject
            res["profile"]!!.jsonObject["id"]!!.jsonPrimitive.content
        }

        /** Runs the main looper until [done] holds (the app's coroutines hop to IO and back). */
        fun idleUntil(done: () -> Boolean) {
            // There is a ten-second wall-clock cap. On timeout the loop just stops, and the
            // caller's next assertion reports the failure.
            val end = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                // The short sleep lets IO-thread work finish and post back before the next idle.
                Thread.sleep(20)
            }
            // One last idle after the condition holds runs any callbacks posted together with it.
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** Gives background work about a second, running the main looper every tenth (its clock moved on by [clockStep] each time). */
        fun idleAWhile(clockStep: Duration = Duration.ZERO) =
            repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(clockStep) }
    }

    /**
     * Each call builds a fresh LoginActivity, taken through create, start and resume.
     */
    private fun loginScreen() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    @Test
    fun loginScreenRegistersNewAccountAndOpensChatList() {
        val app = RuntimeEnvironment.getApplication()
        val name = uniqueName("ana")
        val login = loginScreen()
        // The name is typed with a leading @. The lookup below uses the bare name, so the account
        // must be stored without it.
        login.findViewById<EditText>(R.id.etUsername).setText("@$name")
        login.findViewById<View>(R.id.btnLogin).performClick()
        idleUntil { login.isFinishing }
        assertEquals(ChatListActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The profile id saved in the session must be the one the repository finds for that name.
        val id = SessionStore.getProfileId(app)
        assertEquals(id, runBlocking { ChatRepository.findProfileByUsername(name) }!!.id)
    }

    @Test
    fun loginScreenAsksForPasswordAndRefusesWrongOne() {
        val name = uniqueName("bea")
        // The account is registered with a password, so a later login by name alone is asked for
        // it.
        register(name, "secreto1")
        val login = loginScreen()
        val error = login.findViewById<TextView>(R.id.tvError)
        login.findViewById<EditText>(R.id.etUsername).setText(name)
        login.findViewById<View>(R.id.btnLogin).performClick()
        idleUntil { error.visibility == View.VISIBLE }
        assertEquals(login.getString(R.string.login_needs_password), error.text.toString())

        login.findViewById<EditText>(R.id.etPassword).setText("otra")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // The label is already visible with the earlier message, so the wait also needs its text
        // to change.
        idleUntil { error.visibility == View.VISIBLE && error.text.toString() != login.getString(R.string.login_needs_password) }
        assertEquals("Clave incorrecta.", error.text.toString())
        // A wrong password keeps the login screen open.
        assertTrue(!login.isFinishing)

        login.findViewById<EditText>(R.id.etPassword).setText("secreto1")
        login.findViewById<View>(R.id.btnLogin).performClick()
        idleUntil { login.isFinishing }
        assertTrue(login.isFinishing)
    }

    @Test
    fun twoAccountsExchangeMessagesWithDeliveryAndReadMarks() = runBlocking {
        val a = register(uniqueName("carla"))
        val b = register(uniqueName("dario"))
        // Each side adds the other. A's contact list must then hold b and nothing else.
        assertTrue(ChatRepository.addContact(a, b))
        assertTrue(ChatRepository.addContact(b, a))
        assertEquals(listOf(b), ChatRepository.listContactIds(a))

        val hi = ChatRepository.sendMessage(a, b, "text", "hola", null)
        ChatRepository.sendMessage(b, a, "text", "qué tal", null)
        // The thread seen from B's side holds both messages in the order they were sent.
        val seenByB = ChatRepository.loadThread(b, a)
        assertEquals(listOf("hola", "qué tal"), seenByB.map { it.body })

        // markDelivered takes message ids, while markRead takes a pair of profiles. After
        // markRead(a, b), A's message carries read_at.
        ChatRepository.markDelivered(listOf(hi.id))
        assertNotNull(ChatRepository.loadThread(a, b).first { it.id == hi.id }.delivered_at)
        ChatRepository.markRead(a, b)
        val mine = ChatRepository.loadThread(a, b)
        assertNotNull(mine.first { it.id == hi.id }.read_at)
        // B's own message is not read until A opens the thread.
        assertEquals(null, mine.first { it.sender_id == b }.read_at)

        // Deleting for everyone keeps the row but changes its kind to "deleted", and B's side sees
        // that too.
        ChatRepository.deleteMessageForAll(hi.id)
        assertEquals("deleted", ChatRepository.loadThread(b, a).first { it.id == hi.id }.kind)
    }

    @Test
    fun groupOfThreeReceivesMessages() = runBlocking {
        val a = register(uniqueName("elena"))
        val b = register(uniqueName("fabio"))
        val c = register(uniqueName("gala"))
        // The !! fails the test if createGroup returns null. The member set must include the
        // creator a as well as b and c.
        val gid = ChatRepository.createGroup(a, "Equipo", listOf(b, c))!!
        assertEquals(setOf(a, b, c), ChatRepository.listGroupMembers(gid).map { it.user_id }.toSet())
        ChatRepository.sendGroupMessage(gid, b, "text", "para todos", null)
        val thread = ChatRepository.loadGroupThread(gid)
        assertEquals(listOf("para todos"), thread.map { it.body })
        ChatRepository.markGroupRead(gid, c)
        // After c marks the group read, read_by holds the sender b and c, but not a, who never
        // marked it.
        assertEquals(setOf(b, c), ChatRepository.loadGroupThread(gid).single().read_by.toSet())
    }

    @Test
    fun peopleSearchFindsByPartOfNameAndIgnoresEmptyTerm() = runBlocking {
        val me = register(uniqueName("hugo"))
        val target = uniqueName("zurine")
        val id = register(target)
        // The search term is the first six letters in upper case, e.g. "zurine…" becomes "ZURINE".
        // A hit therefore needs case-insensitive matching on part of the name.
        assertEquals(listOf(id), ChatRepository.searchPeople(target.take(6).uppercase(), me).map { it.id })
        // Both the empty term and an all-blank term return nobody.
        assertTrue(ChatRepository.searchPeople("", me).isEmpty())
        assertTrue(ChatRepository.searchPeople("   ", me).isEmpty())
    }

    @Test
    fun realtimeResumedWhileItsSocketStillConnectsDeliversEachEventOnce() {
        val a = register(uniqueName("ivan")); val b = register(uniqueName("julia"))
        val joins = AtomicInteger(); val events = AtomicInteger()
        // Counts only events on the "messages" channel and only changes to JOINED.
        val rt = RealtimeClient({ c, _ -> if (c == "messages") events.incrementAndGet() },
            { if (it == RealtimeClient.State.JOINED) joins.incrementAndGet() })
        // The private lastTryMs field is reached by reflection, so renaming that field breaks this
        // test.
        val lastTry = RealtimeClient::class.java.getDeclaredField("lastTryMs").apply { isAccessible = true }
        rt.start()
        // A resume 10 s on, while the first socket has not opened yet.
        lastTry.setLong(rt, 0L)
        rt.ensureConnected()
        // The sleep after each wait gives a second join or a repeated event time to arrive before
        // the counts are read.
        idleUntil { joins.get() > 0 }; Thread.sleep(300)
        runBlocking { ChatRepository.sendMessage(a, b, "text", "una vez", null) }
        idleUntil { events.get() > 0 }; Thread.sleep(300)
        rt.stop()
        // Expects exactly one join and one event. A second socket opened by the resume would show
        // up as 2 in either count.
        assertEquals(1 to 1, joins.get() to events.get())
    }
}
