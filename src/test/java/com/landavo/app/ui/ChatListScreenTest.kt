/*
 * Tests the chat list screen against the server replacement, and holds the companion helpers that
 * the other screen tests import: view search, forced layout, blank pictures, answering content
 * picks and opening the list. Each test seeds its state directly through ChatRepository or
 * AppwriteClient, then opens ChatListActivity with openChatList and reads its RecyclerView rows
 * once idleUntil sees them. Dialogs are driven through ShadowDialog.getLatestDialog, so each step
 * assumes that the newest dialog is the one the previous action opened.
 */
package com.landavo.app.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.landavo.app.R
import com.landavo.app.ReplacementServerTest
import com.landavo.app.ServerJobsTest.Companion.idleUntil
import com.landavo.app.ServerJobsTest.Companion.register
import com.landavo.app.ServerJobsTest.Companion.uniqueName
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.SessionStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The main screen after login, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest : ReplacementServerTest() {
    /**
     * These helpers are static, so AccountScreensTest and ChatScreenTest can import them without a
     * ChatListScreenTest instance.
     */
    companion object {
        /** Every view of [cls] under [v], depth first. */
        fun <T : View> viewsOf(v: View, cls: Class<T>): List<T> =
            (if (cls.isInstance(v)) listOf(cls.cast(v)) else emptyList()) +
                ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viewsOf(g.getChildAt(it), cls) } } ?: emptyList())

        /** [rv] measured and laid out on a 1080×4000 screen, so that its rows are bound. */
        fun laidOut(rv: RecyclerView): RecyclerView = rv.apply {
            // Exact measure specs let the list lay itself out without a real window. Only rows
            // that fit in 4000 px become children, so callers see only those rows.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            // Layout is what creates and binds the row views. Measuring alone leaves childCount at
            // 0.
            layout(0, 0, 1080, 4000)
        }

        /** A blank [w]×[h] picture, encoded as [format]. */
        fun picture(w: Int, h: Int, format: Bitmap.CompressFormat): ByteArray =
            ByteArrayOutputStream().also { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, it) }.toByteArray()

        /** Answers [activity]'s last content request with [bytes], as the picked content [name]. */
        fun answerPick(activity: Activity, name: String, bytes: ByteArray) {
            // The URI is made from [name], so every pick in a test should use a different name.
            // The registered stream can be read only once.
            val uri = Uri.parse("content://pruebas/$name")
            // Registers the bytes so that the activity's content resolver returns them when this
            // URI is opened.
            shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
            // Takes the most recent start-for-result request and answers it with RESULT_OK and the
            // URI as the intent's data. A pick must therefore already have been requested.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }

        /** Signs [id] in and opens the chat list. */
        fun openChatList(id: String, name: String): ChatListActivity {
            // The session is saved first, so the screen opens signed in as [id].
            SessionStore.saveSession(RuntimeEnvironment.getApplication(), id, name)
            // setup runs the activity to resumed before it is returned.
            return Robolectric.buildActivity(ChatListActivity::class.java).setup().get()
        }
    }

    private fun rows(list: ChatListActivity): List<Pair<String, String>> {
        // Takes the last RecyclerView found in depth-first order as the conversation list.
        val rv = laidOut(viewsOf(list.window.decorView, RecyclerView::class.java).last())
        return (0 until rv.childCount).map { i ->
            val row = rv.getChildAt(i)
            // Each row becomes a pair of its name text and its preview text.
            row.findViewById<TextView>(R.id.tvName).text.toString() to row.findViewById<TextView>(R.id.tvPreview).text.toString()
        }
    }

    /**
     * Matches the header button by its exact label, such as an emoji, and throws if there is none.
     */
    private fun header(list: ChatListActivity, label: String) =
        viewsOf(list.window.decorView, Button::class.java).first { it.text == label }

    /**
     * Presses the positive button of the newest dialog, whichever dialog that is.
     */
    private fun positive() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun listsConversationsNewestFirstWithTheirLastMessage() {
        val me = uniqueName("ines"); val a = register(me)
        // A has B and C as contacts, and the preview order then depends only on when each last
        // message was sent.
        val b = register(uniqueName("juan")); val c = register(uniqueName("kira"))
        runBlocking {
            ChatRepository.addContact(a, b); ChatRepository.addContact(a, c)
            ChatRepository.sendMessage(a, c, "text", "antes", null)
            // Waits 5 ms so the two messages get different timestamps and the newest-first order
            // is fixed.
            Thread.sleep(5)
            ChatRepository.sendMessage(b, a, "text", "después", null)
            // Peers who hide their presence show the last message instead of "online".
            for (id in listOf(b, c)) AppwriteClient.restPatch("/rest/v1/profiles?id=eq.$id", "{\"hide_presence\":true}")
        }
        val list = openChatList(a, me)
        idleUntil { rows(list).size == 2 }
        // B's reply came after A's message to C, so B's row comes first.
        assertEquals(listOf("después", "antes"), rows(list).map { it.second })
    }

    @Test
    fun deletedChatWithAnOlderUnreadMessageStaysOutUntilThePeerWritesAgain() {
        val me = uniqueName("olga"); val a = register(me)
        val nb = uniqueName("pablo"); val b = register(nb)
        // The message B sends stays unread on A's side, which is the case under test.
        runBlocking { ChatRepository.addContact(a, b); ChatRepository.sendMessage(b, a, "text", "sin leer", null) }
        val list = openChatList(a, me)
        idleUntil { rows(list).size == 1 }
        val rv = laidOut(viewsOf(list.window.decorView, RecyclerView::class.java).last())
        // A long press on the only row opens the row's menu. The first item is chosen, then the
        // confirmation is accepted.
        rv.getChildAt(0).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        positive()
        // A reload: the list opened again shows its empty label.
        fun empty(l: ChatListActivity) = viewsOf(l.window.decorView, TextView::class.java).any { it.text.startsWith("Aún no tienes chats") && it.visibility == View.VISIBLE }
        // A newly opened list loads again from the server, so the deleted chat must stay out even
        // though its unread message is still there.
        val again = openChatList(a, me)
        idleUntil { empty(again) }
        assertEquals(emptyList<Any>(), rows(again))

        // A new message from B must bring the chat back once the list reloads.
        runBlocking { ChatRepository.sendMessage(b, a, "text", "¿sigues ahí?", null) }
        // Reloads by hand, because nothing here pushes the new message to the screen.
        again.loadChats(false)
        idleUntil { rows(again).size == 1 }
        // The returning row is named after B.
        assertEquals(listOf(nb), rows(again).map { it.first })
    }

    @Test
    fun searchFindsAPersonAndOpensTheChat() {
        val me = uniqueName("luis"); val a = register(me)
        val other = uniqueName("marta"); val b = register(other)
        val list = openChatList(a, me)
        // Opens the search panel. The typed name then has to match exactly one profile.
        header(list, "🔍").performClick()
        list.etPanelSearch.setText(other)
        idleUntil { list.searchAdapter.itemCount == 1 }
        // Taps the result by handing over the profile fetched from the repository. !! fails the
        // test if no profile has that username.
        list.onPanelSearchResultTap(ChatRepository.run { runBlocking { findProfileByUsername(other) } }!!)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Accepting the dialog adds the contact and opens the chat, which the next lines check on
        // both sides.
        positive()
        val app = RuntimeEnvironment.getApplication()
        idleUntil { shadowOf(app).peekNextStartedActivity()?.getStringExtra("peer_id") != null }
        assertEquals(b, shadowOf(app).nextStartedActivity.getStringExtra("peer_id"))
        // B must now be A's only contact on the server.
        assertEquals(listOf(b), runBlocking { ChatRepository.listContactIds(a) })

        header(list, "🔍").performClick()
        list.etPanelSearch.setText("qqqxyz")
        // A query that matches nobody shows the empty-result label.
        idleUntil { list.tvSearchEmpty.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, list.tvSearchEmpty.visibility)
    }

    @Test
    fun newGroupIsCreatedAndOpens() {
        val me = uniqueName("nora"); val a = register(me)
        val b = register(uniqueName("oscar"))
        runBlocking { ChatRepository.addContact(a, b) }
        val list = openChatList(a, me)
        // The first dialog asks for the group name. Accepting it opens a second dialog for
        // choosing members.
        header(list, "👥").performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        viewsOf(dialog.window!!.decorView, android.widget.EditText::class.java).first().setText("Viaje")
        positive()
        // Waits until the member dialog has replaced the name dialog before picking the first
        // contact and confirming.
        idleUntil { ShadowDialog.getLatestDialog() !== dialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        positive()
        val app = RuntimeEnvironment.getApplication()
        // Creating the group opens it, and its id arrives as the group_id extra.
        idleUntil { shadowOf(app).peekNextStartedActivity()?.getStringExtra("group_id") != null }
        val gid = shadowOf(app).nextStartedActivity.getStringExtra("group_id")
        // B, the member who was picked, must see exactly this group with the name that was typed.
        assertEquals(listOf(gid to "Viaje"), runBlocking { ChatRepository.listMyGroups(b) }.map { it.first to it.second })
    }

    @Test
    fun pickedProfilePhotoShowsInTheHeader() {
        val me = uniqueName("pia"); val list = openChatList(register(me), me)
        // The photo view is private, so reflection reads it. Its parent is what takes the tap.
        val photo = ChatListActivity::class.java.getDeclaredField("ivMyPhoto").apply { isAccessible = true }.get(list) as ImageView
        (photo.parent as View).performClick()
        // Answers the pick with a blank 64×64 JPEG.
        answerPick(list, "avatar", picture(64, 64, Bitmap.CompressFormat.JPEG))
        idleUntil { photo.drawable != null }
        assertEquals("Foto de perfil actualizada ✅", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, photo.visibility)
        // The saved photo URL must point at the replacement server, which shows the upload went
        // there.
        assertTrue(runBlocking { ChatRepository.getPeerProfile(list.meId) }!!.photo_url!!.startsWith(server!!.baseUrl()))
    }
}
