/*
 * Drives the status screens under Robolectric against the server replacement. Statuses are written
 * through StatusActivity or StatusRepository, then seen through the chat list's strip of circles
 * and through StatusViewerActivity. The acting user is set with SessionStore.saveSession before a
 * screen is built, so the order of those calls decides whose view a step checks. Waits go through
 * idleUntil on a condition of the views, and results are read back from visible texts such as
 * "1/2" or from the ring's stroke colour.
 */
package com.landavo.app.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Base64
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.landavo.app.R
import com.landavo.app.ReplacementServerTest
import com.landavo.app.ServerJobsTest.Companion.idleAWhile
import com.landavo.app.ServerJobsTest.Companion.idleUntil
import com.landavo.app.ServerJobsTest.Companion.register
import com.landavo.app.ServerJobsTest.Companion.uniqueName
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.SessionStore
import com.landavo.app.data.StatusRepository
import com.landavo.app.ui.ChatListScreenTest.Companion.openChatList
import com.landavo.app.ui.ChatListScreenTest.Companion.picture
import com.landavo.app.ui.ChatListScreenTest.Companion.viewsOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Publishing, seeing and deleting statuses, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class StatusScreensTest : ReplacementServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Types into the first EditText and presses "Publicar estado", then returns without waiting;
     * callers either check the toast or wait for isFinishing, which follows a text that was
     * accepted.
     */
    private fun compose(text: String): StatusActivity {
        val c = Robolectric.buildActivity(StatusActivity::class.java).setup().get()
        viewsOf(c.window.decorView, EditText::class.java).first().setText(text)
        viewsOf(c.window.decorView, Button::class.java).first { it.text == "Publicar estado" }.performClick()
        return c
    }

    /** [name]'s circle in the strip: a ring above the name. */
    private fun circle(list: ChatListActivity, name: String) = viewsOf(list.window.decorView, TextView::class.java)
        .firstOrNull { it.text == name && (it.parent as? LinearLayout)?.getChildAt(0) is FrameLayout }?.parent as LinearLayout?

    /** The ring colour around [name]'s circle, or null while it is not shown. */
    private fun ring(list: ChatListActivity, name: String): Int? =
        circle(list, name)?.let { shadowOf(it.getChildAt(0).background as GradientDrawable).strokeColor }

    /**
     * The extra is_mine opens the owner's mode, the one in which the test looks for the bin
     * button.
     */
    private fun viewer(id: String, mine: Boolean) = Robolectric.buildActivity(StatusViewerActivity::class.java,
        Intent(app, StatusViewerActivity::class.java).putExtra("user_id", id).putExtra("is_mine", mine)).setup().get()

    private fun texts(a: StatusViewerActivity) = viewsOf(a.window.decorView, TextView::class.java).map { it.text.toString() }

    @Test
    fun statusesShowUnseenThenSeenAndADeletedOneIsGone() {
        val an = uniqueName("olga"); val a = register(an)
        val bn = uniqueName("pablo"); val b = register(bn)
        runBlocking { ChatRepository.addContact(b, a) }
        SessionStore.saveSession(app, a, an)
        // Text of only spaces counts as empty: a toast is shown and the screen does not finish.
        val empty = compose("  ")
        assertEquals("Escribe algo, añade una foto o música.", ShadowToast.getTextOfLatestToast())
        assertFalse(empty.isFinishing)
        for (t in listOf("uno", "dos")) compose(t).also { c -> idleUntil { c.isFinishing } }
        // Newest first: "dos", published second, comes before "uno".
        assertEquals(listOf("dos", "uno"), runBlocking { StatusRepository.listStatuses() }.filter { it.user_id == a }.map { it.text() })

        val list = openChatList(b, bn)
        idleUntil { ring(list, an) != null }
        // Before b views anything, a's ring has the accent colour; after the viewer has shown a
        // status it turns to the grey #9ca3af checked below.
        assertEquals(ContextCompat.getColor(app, R.color.eco_accent), ring(list, an))
        circle(list, an)!!.performClick()
        val seen = viewer(a, false)
        idleUntil { texts(seen).any { "1/2" in it } }
        // The viewer shows one status at a time, newest first, so at 1/2 only "dos" is on screen.
        assertEquals(listOf("dos"), texts(seen).filter { it == "dos" || it == "uno" })
        val again = openChatList(b, bn)
        idleUntil { ring(again, an) != null }
        assertEquals(Color.parseColor("#9ca3af"), ring(again, an))

        // The session is set back to a, because the viewing above was done from b's chat list.
        SessionStore.saveSession(app, a, an)
        val own = viewer(a, true)
        idleUntil { texts(own).any { "1/2" in it } }
        val delete = viewsOf(own.window.decorView, Button::class.java).first { it.text.startsWith("🗑") }
        delete.performClick(); delete.performClick()
        // The status shown at 1/2, "dos", is the one removed, so the counter falls to 1/1 and b
        // sees only "uno" below.
        idleUntil { texts(own).any { "1/1" in it } }

        SessionStore.saveSession(app, b, bn)
        val after = viewer(a, false)
        idleUntil { texts(after).any { "1/1" in it } }
        assertEquals(listOf("uno"), texts(after).filter { it == "dos" || it == "uno" })
    }

    @Test
    fun photoOfAStatusPagedAwayFromDoesNotReplaceTheShownOne() {
        val an = uniqueName("rosa"); val a = register(an)
        // A 20-pixel-wide PNG inlined as a data URL and a 40-pixel-wide one uploaded to storage;
        // the bitmap width tells which photo the ImageView holds.
        val inline = "data:image/png;base64," + Base64.encodeToString(picture(20, 20, Bitmap.CompressFormat.PNG), Base64.NO_WRAP)
        val stored = runBlocking { AppwriteClient.uploadStorage("media", "$an.png", picture(40, 30, Bitmap.CompressFormat.PNG), "image/png") }
        // The stored photo's status is created last, so it is the newest and opens at 1/2; the
        // inline one is reached with "Siguiente ›".
        for (url in listOf(inline, stored)) runBlocking { StatusRepository.createStatus(a, "photo", "", null, url, null); Thread.sleep(10) }
        SessionStore.saveSession(app, register(uniqueName("sara")), "sara")
        lateinit var shown: StatusViewerActivity
        fun width() = ((viewsOf(shown.window.decorView, ImageView::class.java).first().drawable as? BitmapDrawable)?.bitmap?.width)
        // The stored photo of the first status is held back by the server until the second status shows.
        synchronized(server!!.storage) {
            shown = viewer(a, false)
            idleUntil { texts(shown).any { "1/2" in it } }
            viewsOf(shown.window.decorView, Button::class.java).first { it.text == "Siguiente ›" }.performClick()
            // Width 20 means the second status's inline photo is shown while the stored one is
            // still held back.
            idleUntil { width() == 20 }
        }
        // After the lock is released the held photo can arrive; the width must still be 20, so the
        // late photo did not replace the page on screen.
        idleAWhile()
        assertEquals(20, width())
    }
}
