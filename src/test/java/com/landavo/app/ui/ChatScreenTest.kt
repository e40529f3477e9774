/*
 * Exercises ChatActivity end to end with two or three registered accounts against the server
 * replacement: sending text, attachments and voice, push delivery and notifications, the live
 * radio bar, deletion, per-chat locks, wallpaper and empty input. Helpers open a chat by saving a
 * session first, read bound rows as MessageAdapter.VH from a laid-out RecyclerView, and answer
 * dialogs and content picks through ShadowDialog and answerPick. Private state, such as the
 * recorder, its output file and the realtime channel's joined flag, is read by reflection on field
 * names, so renaming those fields breaks these tests. What the server holds is checked with
 * ChatRepository.loadThread and with the stub's pushes and storage.
 */
package com.landavo.app.ui

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.landavo.app.AppLock
import com.landavo.app.R
import com.landavo.app.ReplacementServerTest
import com.landavo.app.ServerJobsTest.Companion.idleAWhile
import com.landavo.app.ServerJobsTest.Companion.idleUntil
import com.landavo.app.ServerJobsTest.Companion.register
import com.landavo.app.ServerJobsTest.Companion.uniqueName
import com.landavo.app.call.CallActivity
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatMessage
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.LocalStore
import com.landavo.app.data.SessionStore
import com.landavo.app.push.LandaVoMessagingService
import com.landavo.app.ui.ChatListScreenTest.Companion.answerPick
import com.landavo.app.ui.ChatListScreenTest.Companion.laidOut
import com.landavo.app.ui.ChatListScreenTest.Companion.picture
import com.landavo.app.ui.ChatListScreenTest.Companion.viewsOf
import java.io.File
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** The conversation screen, with two accounts against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest : ReplacementServerTest() {
    /**
     * A getter, so the application is looked up on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs [id] in and opens its one-to-one chat with [peer] (or, with EXTRA_GROUP_ID, the group [peer]). */
    private fun openChat(id: String, name: String, peer: String, extra: String = ChatActivity.EXTRA_PEER_ID): ChatActivity {
        // The session must be saved before the activity is built, or the chat would open as
        // whichever account was saved last.
        SessionStore.saveSession(app, id, name)
        // The key defaults to a one-to-one peer. Passing EXTRA_GROUP_ID makes [peer] a group id
        // instead.
        val intent = Intent(app, ChatActivity::class.java).putExtra(extra, peer)
        return Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
    }

    /** The thread's rows as MessageAdapter bound them. */
    private fun rows(chat: ChatActivity): List<MessageAdapter.VH> {
        val rv = laidOut(chat.findViewById(R.id.rvMessages))
        // The cast fails if the adapter ever binds a holder type other than MessageAdapter.VH.
        return (0 until rv.childCount).map { rv.getChildViewHolder(rv.getChildAt(it)) as MessageAdapter.VH }
    }

    /**
     * Keeps only the horizontal part of the row's gravity. The tests expect END for the sender's
     * own messages and START for the peer's.
     */
    private fun side(row: MessageAdapter.VH) = row.row.gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Answers the open dialog: types [text] into its field if given, then presses its positive button. */
    private fun confirm(text: String? = null) {
        // When [text] is given, it goes into the dialog's first EditText before the positive
        // button is pressed.
        text?.let { viewsOf(dialog().window!!.decorView, EditText::class.java).first().setText(it) }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Picks attachment [item] of the 📎 menu and hands [bytes] back as the chosen content. */
    private fun attach(chat: ChatActivity, item: Int, bytes: ByteArray) {
        chat.findViewById<Button>(R.id.btnAttach).performClick()
        // [item] is a position in the attach menu. The tests use 0 for a photo and 2 for a file.
        dialog().listView.performItemClick(null, item, 0)
        answerPick(chat, "adjunto$item", bytes)
        // Takes whatever dialog is newest after the pick, then waits for a newer one, the send
        // confirmation, before accepting it.
        val menu = dialog()
        idleUntil { ShadowDialog.getLatestDialog() !== menu }
        confirm()
    }

    private fun touch(v: View, action: Int) =
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, 10f, 0))

    /** Holds the radio button for a bit more than a second. Robolectric's MediaRecorder writes no
     *  file, so the test puts a WebM clip (or, given "audio/3gpp", a 3GPP one and that type, as the
     *  recorder's last fallback) where the recorder was told to write (the microphone). */
    private fun recordVoice(chat: ChatActivity, mime: String? = null) {
        // Without the permission granted, pressing the button would not reach recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val btn = chat.findViewById<Button>(R.id.btnRadio)
        touch(btn, MotionEvent.ACTION_DOWN)
        // Read after ACTION_DOWN, because the press is what creates the recorder. !! fails the
        // test if none was made.
        val recorder = field(chat, "recorder")!!
        val out = field(recorder, "outFile") as File
        // Replaces the recorder's mime type through reflection, so the upload is labelled with the
        // given type.
        mime?.let { VoiceRecorder::class.java.getDeclaredField("mime").apply { isAccessible = true }.set(recorder, it) }
        // Writes a header that depends on [mime], followed by 400 filler bytes, so the upload has
        // some content.
        out.writeBytes((if (mime == null) byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte()) else byteArrayOf(0, 0, 0, 24) + "ftyp3gp4".toByteArray()) + ByteArray(400) { it.toByte() })
        Thread.sleep(1100)
        touch(btn, MotionEvent.ACTION_UP)
    }

    /**
     * A 40 px wide picture. The photo viewer check later expects this width.
     */
    private fun png() = picture(40, 30, Bitmap.CompressFormat.PNG)

    /**
     * The thread as stored on the server, loaded outside any screen.
     */
    private fun serverThread(a: String, b: String) = runBlocking { ChatRepository.loadThread(a, b) }

    /**
     * getDeclaredField sees only fields declared on the object's own class, not inherited ones.
     */
    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /** True once the screen's realtime channel has joined. */
    private fun joined(chat: ChatActivity) = field(field(chat, "realtime")!!, "joined") == true

    @Test
    fun textPhotoFileAndVoiceShowInThePeersThreadWithTheirBubbles() {
        val na = uniqueName("alba"); val a = register(na)
        val nb = uniqueName("bruno"); val b = register(nb)
        val chatA = openChat(a, na, b)
        // Waits until the peer's profile has loaded before anything is sent.
        idleUntil { chatA.peerUsername != null }

        chatA.findViewById<EditText>(R.id.etMessage).setText("hola")
        chatA.findViewById<Button>(R.id.btnSend).performClick()
        // Each step waits for the server to hold the new message, so the kinds below come back in
        // sending order.
        idleUntil { serverThread(a, b).size == 1 }
        attach(chatA, 0, png())
        idleUntil { serverThread(a, b).size == 2 }
        attach(chatA, 2, "informe".toByteArray())
        idleUntil { serverThread(a, b).size == 3 }
        recordVoice(chatA)
        // The peer is told of each message through the notify relay.
        fun pushes() = server!!.pushes().count { it.body["peer"]?.jsonPrimitive?.content == nb }
        // Waits for both the fourth message and its fourth push, because the push is sent
        // separately from the message.
        idleUntil { serverThread(a, b).size == 4 && pushes() == 4 }
        // Photos and other files are both stored with kind "file".
        assertEquals(listOf("text", "file", "file", "voice"), serverThread(a, b).map { it.kind })
        assertEquals(4, pushes())
        // In the sender's own screen, every bubble sits on the END side.
        assertTrue(rows(chatA).all { side(it) == Gravity.END })

        val chatB = openChat(b, nb, a)
        idleUntil { rows(chatB).size == 4 }
        // Destructures the four rows in the order they were sent.
        val (text, photo, file, voice) = rows(chatB)
        assertTrue(rows(chatB).all { side(it) == Gravity.START })
        assertEquals("hola", text.body.text.toString())
        idleUntil { photo.photo.drawable != null }
        assertEquals(View.VISIBLE, photo.photo.visibility)
        assertTrue(photo.photo.drawable != null)
        assertEquals(View.VISIBLE, file.docLink.visibility)
        assertTrue(file.docLink.text.startsWith("📄 "))
        assertEquals(View.VISIBLE, voice.voiceRow.visibility)
        // Only the text row shows its body. The photo, file and voice rows hide it.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE), rows(chatB).map { it.body.visibility })

        // Fetched over the replacement's https: the tapped photo opens in the viewer, and ▶ plays the voice note, ⏸ pauses it.
        shadowOf(app).clearNextStartedActivities()
        // The tap starts PhotoViewerActivity, which is then built from the intent it sent.
        photo.photo.performClick()
        val viewer = Robolectric.buildActivity(PhotoViewerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val image = viewsOf(viewer.window.decorView, ImageView::class.java).first()
        idleUntil { image.drawable != null }
        // The viewer must show the uploaded picture at its 40 px width.
        assertEquals(40, (image.drawable as BitmapDrawable).bitmap.width)
        // Makes every media file report a 2000 ms length and no preparation delay, so the voice
        // note can play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
        // Looks the row up again on each call, because the list may rebind and give a different
        // holder.
        fun play() = rows(chatB)[3].btnPlay
        play().performClick()
        idleUntil { play().text == "⏸" }
        assertTrue(VoicePlayer.isPlaying)
        play().performClick()
        idleUntil { play().text == "▶" }
        assertFalse(VoicePlayer.isPlaying)

        // A 3GPP clip is stored under its own extension.
        recordVoice(chatA, "audio/3gpp")
        idleUntil { serverThread(a, b).size == 5 }
        // Takes the id between "/files/" and the next slash. For example, ".../files/abc/view"
        // gives "abc".
        val fileId = serverThread(a, b).last().audio_url!!.substringAfter("/files/").substringBefore('/')
        // The stored file name must end in 3gp, to match the type that was forced.
        assertEquals("3gp", server!!.storage.get("media", fileId).meta["name"]!!.jsonPrimitive.content.substringAfterLast('.'))
    }

    @Test
    fun textPhotoAndCallPushesReachThePeersNotificationsNamingTheSender() {
        val na = uniqueName("lola"); val a = register(na)
        val nb = uniqueName("mateo"); val b = register(nb)
        SessionStore.saveSession(app, b, nb)
        // Registers the token "fcm-<B's name>" for B, so the relay has a device to deliver B's
        // pushes to.
        assertTrue(runBlocking { LandaVoMessagingService.registerPushToken(app, "fcm-$nb") })
        // Lists, in order, the data each push to B delivered to that token. getValue throws if a
        // push was not delivered there.
        fun delivered() = server!!.pushes().filter { it.body["peer"]?.jsonPrimitive?.content == nb }.map { it.delivered.getValue("fcm-$nb") }

        val chatA = openChat(a, na, b)
        idleUntil { chatA.peerUsername != null }
        chatA.findViewById<EditText>(R.id.etMessage).setText("nos vemos a las 9")
        chatA.findViewById<Button>(R.id.btnSend).performClick()
        idleUntil { delivered().size == 1 }
        attach(chatA, 0, png())
        idleUntil { delivered().size == 2 }
        shadowOf(app).clearNextStartedActivities()
        // A video call starts CallActivity. Building that activity is what sends the ring push.
        chatA.findViewById<Button>(R.id.btnCallVideo).performClick()
        idleUntil { shadowOf(chatA).peekNextStartedActivity() != null }
        Robolectric.buildActivity(CallActivity::class.java, shadowOf(chatA).nextStartedActivity).setup()
        idleUntil { delivered().size == 3 }
        // Closes A's chat before the test acts as B's device.
        chatA.finish()

        // B's device gets what the relay delivers, as Firebase would hand it over.
        SessionStore.saveSession(app, b, nb)
        // Clears the static flag, which the CallActivity built above may have set.
        CallActivity.inCall = false
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Every message is handled by a newly set-up service, as a separate delivery would be.
        fun receive(data: Map<String, String>) = Robolectric.setupService(LandaVoMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("landavo@fcm").setData(data).build())
        // The three deliveries come in order: text, photo, then the ring.
        val (text, photo, ring) = delivered()
        receive(text)
        // single() also checks that exactly one notification is showing.
        val shown = nm.allNotifications.single()
        assertEquals(na to "nos vemos a las 9", shadowOf(shown).contentTitle.toString() to shadowOf(shown).contentText.toString())
        assertEquals(a, shadowOf(shown.contentIntent).savedIntent.getStringExtra(ChatActivity.EXTRA_PEER_ID))
        receive(photo)
        // Still exactly one notification, so the photo's notification replaced the text one, with
        // the file label as its text.
        assertEquals(na to "📎 Archivo", nm.allNotifications.single().let { shadowOf(it).contentTitle.toString() to shadowOf(it).contentText.toString() })
        receive(ring)
        // The ring is told apart by its call category. Its intent carries A's name as call_peer.
        val call = nm.allNotifications.single { it.category == Notification.CATEGORY_CALL }
        assertEquals("@$na", shadowOf(call).contentTitle.toString())
        assertEquals(na, shadowOf(call.contentIntent).savedIntent.getStringExtra("call_peer"))

        // A push to someone with no registered token is recorded with nothing delivered.
        runBlocking { AppwriteClient.notifyMsgPush(na, uniqueName("nadie"), "text", "hola") }
        // A push to an account with no token is recorded with sent at 0 and an empty delivered
        // map.
        assertEquals(0 to emptyMap<String, Any>(), server!!.pushes().last().let { it.sent to it.delivered })
    }

    @Test
    fun holdingTheTalkButtonShowsTheLiveBarInThePeersOpenChat() {
        val na = uniqueName("ines"); val a = register(na)
        val nb = uniqueName("jorge"); val b = register(nb)
        val nc = uniqueName("karen"); val c = register(nc)
        // The group holds A, B and C. !! fails the test if creating it returned null.
        val gid = runBlocking { ChatRepository.createGroup(a, "Radio", listOf(b, c)) }!!
        fun bar(chat: ChatActivity) = chat.findViewById<View>(R.id.liveBar).visibility == View.VISIBLE
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Once one-to-one, once in the group; C has its chat with A open and hears nothing.
        for ((extra, peerOfB, peerOfA) in listOf(Triple(ChatActivity.EXTRA_PEER_ID, a, b), Triple(ChatActivity.EXTRA_GROUP_ID, gid, gid))) {
            val chatB = openChat(b, nb, peerOfB, extra)
            val chatC = openChat(c, nc, a)
            val chatA = openChat(a, na, peerOfA, extra)
            // Waits until every screen's channel has joined, so the press is not sent before B and
            // C are listening.
            idleUntil { listOf(chatA, chatB, chatC).all(::joined) }
            // Clears earlier tones, so the check below counts only tones from this press.
            ShadowToneGenerator.reset()
            val btn = chatA.findViewById<Button>(R.id.btnRadio)
            touch(btn, MotionEvent.ACTION_DOWN)
            idleUntil { bar(chatB) }
            assertEquals("@$na está en el radio…", chatB.findViewById<TextView>(R.id.tvLiveRadio).text.toString())
            assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
            // C's screen is not part of A's current chat, so C's bar stays hidden.
            assertFalse(bar(chatC))
            touch(btn, MotionEvent.ACTION_UP)
            // Letting go of the button must hide B's bar again.
            idleUntil { !bar(chatB) }
            assertFalse(bar(chatB))
        }
        // A leaves the chat while holding the button: the recording ends and B's bar goes.
        val chatB = openChat(b, nb, a)
        SessionStore.saveSession(app, a, na)
        // Keeps the controller, not just the activity, so the screen can be taken through pause,
        // stop and destroy later.
        val left = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra(ChatActivity.EXTRA_PEER_ID, b)).setup()
        idleUntil { joined(left.get()) && joined(chatB) }
        touch(left.get().findViewById(R.id.btnRadio), MotionEvent.ACTION_DOWN)
        idleUntil { bar(chatB) }
        // Finishes and destroys the screen while the button is still held. Destroying it must stop
        // the broadcast without any ACTION_UP.
        left.get().finish()
        left.pause().stop().destroy()
        idleUntil { !bar(chatB) }
        assertFalse(bar(chatB))
    }

    @Test
    fun photoRowReusedForATextKeepsTheTextWhenThePhotoFails() {
        val na = uniqueName("tere"); val a = register(na)
        val chat = openChat(a, na, register(uniqueName("ulises")))
        val now = ChatRepository.nowIso()
        // A photo message whose media URL points at a file id that is not on the server.
        val photo = ChatMessage("m1", a, kind = "file", body = "{\"t\":\"photo\"}", audio_url = AppwriteClient.mediaViewUrl("borrada"), created_at = now)
        // The adapter is built directly, with callbacks that do nothing, so only its binding is
        // tested.
        val adapter = MessageAdapter(listOf(photo), a, false, onPlayVoice = {}, onDeleteMessage = {}, onSeekVoice = { _, _ -> }, onTogglePrivate = {})
        val row = adapter.onCreateViewHolder(chat.findViewById(R.id.rvMessages), 0)
        // Attaches the row to the screen so it has a window while the photo load runs.
        chat.addContentView(row.itemView, ViewGroup.LayoutParams(-1, -2))
        adapter.onBindViewHolder(row, 0)
        // The same holder is rebound to a text message, as a recycled row would be.
        adapter.update(listOf(ChatMessage("m2", a, kind = "text", body = "hola", created_at = now)))
        adapter.onBindViewHolder(row, 0)
        // Gives the failed photo load time to finish. When it finishes, it must not overwrite the
        // text.
        idleAWhile()
        assertEquals("hola", row.body.text.toString())
    }

    @Test
    fun messageDeletedForAllIsGoneForBoth() {
        val na = uniqueName("carla"); val a = register(na)
        val nb = uniqueName("dario"); val b = register(nb)
        runBlocking { ChatRepository.sendMessage(a, b, "text", "bórrame", null) }
        val chatB = openChat(b, nb, a)
        idleUntil { rows(chatB).size == 1 }
        val chatA = openChat(a, na, b)
        idleUntil { rows(chatA).size == 1 }

        // A long press on A's bubble, then confirming, deletes the message for everyone.
        rows(chatA)[0].bubble.performLongClick()
        confirm()
        val gone = app.getString(R.string.chat_msg_deleted)
        idleUntil { rows(chatA)[0].body.text == gone }
        // B's screen hears of it through the realtime channel (its loads are posted 400 ms later).
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); rows(chatB)[0].body.text == gone }
        for (chat in listOf(chatA, chatB)) assertEquals(listOf(gone), rows(chat).map { it.body.text.toString() })
        // The server keeps the message but changes its kind to "deleted".
        assertEquals(listOf("deleted"), serverThread(a, b).map { it.kind })
    }

    @Test
    fun lockedChatRefusesAWrongPasswordAndOpensWithTheRightOne() {
        val na = uniqueName("elena"); val a = register(na, "clave123")
        val nb = uniqueName("fabio"); val b = register(nb)
        runBlocking { ChatRepository.sendMessage(b, a, "text", "secreto", null) }
        // Locks this chat for A on this device.
        LocalStore.setChatLocked(app, a, b, true)
        // Removes B from the unlocked set, so the lock applies when the chat opens.
        AppLock.unlockedChats.remove(b)

        val first = openChat(a, na, b)
        // A wrong password closes the chat with a toast and loads no messages.
        confirm("otra")
        idleUntil { first.isFinishing }
        assertEquals(app.getString(R.string.chat_unlock_wrong), ShadowToast.getTextOfLatestToast())
        assertEquals(0, first.adapter.itemCount)

        val second = openChat(a, na, b)
        // While the password is asked, a new message from B loads nothing and is not marked read.
        idleUntil { joined(second) }
        runBlocking { ChatRepository.sendMessage(b, a, "text", "otro", null) }
        // Runs the looper for 500 ms, long enough for a posted load to happen if the screen were
        // going to make one.
        idleAWhile(Duration.ofMillis(500))
        assertEquals(0, second.adapter.itemCount)
        // No message may be marked read while the chat is still locked.
        assertTrue(serverThread(a, b).all { it.read_at == null })
        confirm("clave123")
        // The right password loads both messages, oldest first.
        idleUntil { rows(second).size == 2 }
        assertFalse(second.isFinishing)
        assertEquals("secreto", rows(second)[0].body.text.toString())
    }

    @Test
    fun pickedWallpaperShowsBehindTheConversationUntilRemoved() {
        val na = uniqueName("rita"); val a = register(na)
        val chat = openChat(a, na, register(uniqueName("saul")))
        // Finds a menu item by its label rather than its position, so reordering the menu does not
        // break this helper.
        fun pick(label: String) {
            chat.findViewById<Button>(R.id.btnChatMenu).performClick()
            val items = dialog().listView
            items.performItemClick(null, (0 until items.adapter.count).first { items.adapter.getItem(it) == label }, 0)
        }
        // A JPEG of the screen's shape, so that the crop to the screen keeps all of it.
        val dm = chat.resources.displayMetrics
        pick("🖼️ Poner imagen de fondo en los chats")
        // The screen-sized JPEG answers the wallpaper pick.
        answerPick(chat, "fondo", picture(dm.widthPixels, dm.heightPixels, Bitmap.CompressFormat.JPEG))
        val wallpaper = chat.findViewById<ImageView>(R.id.ivWallpaper)
        idleUntil { wallpaper.visibility == View.VISIBLE }
        assertEquals("Fondo de los chats actualizado 🖼️", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, wallpaper.visibility)
        val shown = (wallpaper.drawable as BitmapDrawable).bitmap
        // The shown bitmap keeps the screen's exact size.
        assertEquals(dm.widthPixels to dm.heightPixels, shown.width to shown.height)

        pick("↩️ Quitar la imagen de fondo")
        idleUntil { wallpaper.visibility == View.GONE }
        assertEquals(View.GONE, wallpaper.visibility)
        // After removal, the message list still has a background.
        assertTrue(chat.findViewById<View>(R.id.rvMessages).background != null)
    }

    @Test
    fun emptyTextSendsNothing() {
        val na = uniqueName("gala"); val a = register(na)
        val b = register(uniqueName("hugo"))
        val chat = openChat(a, na, b)
        idleUntil { chat.peerUsername != null }
        // Only spaces: the screen should treat this as empty.
        chat.findViewById<EditText>(R.id.etMessage).setText("   ")
        chat.findViewById<Button>(R.id.btnSend).performClick()
        // Runs pending main-thread work, so the toast exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.chat_type_first), ShadowToast.getTextOfLatestToast())
        assertEquals(0, chat.adapter.itemCount)
        // Nothing reached the server, and nothing was added on screen.
        assertEquals(emptyList<Any>(), serverThread(a, b))
    }
}
