/*
 * Drives the settings, lock, contacts, login and chat-list screens under Robolectric against a
 * StubServer that is started once and shared by every test in the class. Each test makes fresh
 * accounts with register and uniqueName, then saves a session in SessionStore before building an
 * activity, because the screens read the signed-in account from there. The update tests write
 * version.json into the stub's data folder and delete it in a finally block, so the offer appears
 * only in the test that published it. Asynchronous results are awaited with idleUntil before
 * anything is asserted.
 */
package com.landavo.app.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.landavo.app.R
import com.landavo.app.ServerJobsTest.Companion.idleUntil
import com.landavo.app.ServerJobsTest.Companion.register
import com.landavo.app.ServerJobsTest.Companion.uniqueName
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.LocalStore
import com.landavo.app.data.SessionStore
import com.landavo.app.ui.ChatListScreenTest.Companion.laidOut
import com.landavo.app.ui.ChatListScreenTest.Companion.openChatList
import com.landavo.app.ui.ChatListScreenTest.Companion.viewsOf
import com.landavo.stubs.server.StubServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings, lock, invite links and the update offer, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    companion object {
        /**
         * Set by startServer and closed by stopServer. It stays null if starting throws, and the
         * safe call in stopServer covers that case.
         */
        private var server: StubServer? = null
        /** The replacement's data folder, where a test may publish a version file. */
        private val data: File = Files.createTempDirectory("landavo-data").toFile()

        @BeforeClass @JvmStatic
        fun startServer() { server = StubServer(dataDir = data).start().also { it.applySettings() } }

        @AfterClass @JvmStatic
        fun stopServer() { server?.close() }
    }

    /**
     * This is a getter, so the application is looked up on each use instead of being held from
     * when the test instance was made.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The session is saved before the activity is built, so SettingsActivity starts already signed
     * in as that account. let discards the save's result, and setup runs create, start and resume.
     */
    private fun settings(id: String, name: String) = SessionStore.saveSession(app, id, name).let {
        Robolectric.buildActivity(SettingsActivity::class.java).setup()
    }

    /**
     * Matches on the start of the hint rather than the whole hint. first throws
     * NoSuchElementException when no field matches, which fails the test at that step.
     */
    private fun field(root: View, hint: String) = viewsOf(root, EditText::class.java).first { it.hint.startsWith(hint) }

    /**
     * Needs an exact match on the button text, and throws if no button carries that label.
     */
    private fun press(root: View, label: String) = viewsOf(root, Button::class.java).first { it.text == label }.performClick()

    /**
     * Logs in through AppwriteClient directly, without any screen. It returns the error entry as
     * text, or null when the response has no error, which the test reads as success.
     */
    private fun login(name: String, password: String) =
        runBlocking { AppwriteClient.auth("login", mapOf("username" to name, "password" to password))["error"]?.toString() }

    @Test
    fun passwordChangeThenLockScreenOnReturnOpensOnlyWithTheRightPassword() {
        val name = uniqueName("rosa"); val id = register(name, "vieja1")
        val controller = settings(id, name)
        val root = controller.get().window.decorView
        // The new password is typed and submitted. The toast shows that the change finished before
        // the server is asked about either password.
        field(root, "Clave nueva").setText("nueva22")
        press(root, "Cambiar mi clave")
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Clave cambiada") == true }
        // The error value's toString keeps its JSON quotes, so the expected text is quoted. The
        // old password must now be refused and the new one accepted (null).
        assertEquals("\"Clave incorrecta.\"", login(name, "vieja1"))
        assertEquals(null, login(name, "nueva22"))

        // Pause and stop, then start again, acts as leaving the app and coming back, which is
        // expected to launch LockActivity.
        controller.pause().stop()
        controller.start()
        // nextStartedActivity removes the intent from the queue as it reads it. The same intent is
        // then used to build the lock screen.
        val next = shadowOf(app).nextStartedActivity
        assertEquals(LockActivity::class.java.name, next.component!!.className)
        val lock = Robolectric.buildActivity(LockActivity::class.java, next).setup().get()
        val lockRoot = lock.window.decorView
        field(lockRoot, "Clave").setText("vieja1")
        press(lockRoot, "Desbloquear")
        // A wrong password shows the error text in the lock screen, and the lock screen must not
        // close.
        idleUntil { viewsOf(lockRoot, TextView::class.java).any { it.text == "Clave incorrecta." } }
        assertTrue(!lock.isFinishing)
        field(lockRoot, "Clave").setText("nueva22")
        press(lockRoot, "Desbloquear")
        // Only the new password finishes LockActivity.
        idleUntil { lock.isFinishing }
        assertTrue(lock.isFinishing)
    }

    @Test
    fun rotatingAScreenWithAPinSetOpensNoLockScreen() {
        val name = uniqueName("yago"); SessionStore.saveSession(app, register(name), name)
        // Turns the PIN on through the cached flag only, so that recreating the screen, rather
        // than a return to the app, is what gets tested.
        LocalStore.setPinEnabledCached(app, true)
        val controller = Robolectric.buildActivity(ContactsActivity::class.java).setup()
        // Anything started during setup is cleared, so the check below counts only what recreate
        // itself starts.
        shadowOf(app).clearNextStartedActivities()
        controller.recreate()
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun usernameChangeShowsOnTheOtherAccountsContacts() {
        val name = uniqueName("saul"); val a = register(name, "clave1")
        val bn = uniqueName("tere"); val b = register(bn)
        // B adds A as a contact, so A's rename should reach B's contact list.
        runBlocking { ChatRepository.addContact(b, a) }
        val root = settings(a, name).get().window.decorView
        val renamed = uniqueName("saulito")
        field(root, "@usuario nuevo").setText(renamed)
        // Changing the username requires the current password, here the one A registered with.
        field(root, "Tu clave actual").setText("clave1")
        press(root, "Cambiar mi @usuario")
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("¡Listo!") == true }

        // Switches the session to B, so the next ContactsActivity is built for B.
        SessionStore.saveSession(app, b, bn)
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        val rv = contacts.findViewById<RecyclerView>(R.id.rvContacts)
        // laidOut forces the rows to be bound, then reads the username text of each bound row.
        fun users() = laidOut(rv).let { r -> (0 until r.childCount).map { r.getChildAt(it).findViewById<TextView>(R.id.tvContactUser).text.toString() } }
        idleUntil { users().isNotEmpty() }
        // single() also checks that B has exactly one contact.
        assertTrue(users().single().startsWith("@$renamed"))
    }

    @Test
    fun themeChosenInSettingsColoursTheNextScreen() {
        val name = uniqueName("ulises"); val id = register(name)
        val root = settings(id, name).get().window.decorView
        press(root, "Tema de color…")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 0)
        val contacts = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        assertEquals(Color.parseColor("#4C1D95"), (contacts.findViewById<View>(R.id.headerContacts).background as ColorDrawable).color)
    }

    @Test
    fun openedInviteLinkAddsTheContactAfterConsent() {
        val an = uniqueName("vera"); val a = register(an)
        val bn = uniqueName("walter"); val b = register(bn)
        SessionStore.saveSession(app, a, an)
        // A is signed in while the login screen receives a VIEW intent for B's invite URL. The
        // chat list opened next is expected to ask for consent.
        Robolectric.buildActivity(LoginActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(InviteHelper.inviteUrl(bn)))).setup()
        openChatList(a, an)
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { runBlocking { ChatRepository.listContactIds(a) }.isNotEmpty() }
        // A's contact list must hold exactly B, and no duplicate.
        assertEquals(listOf(b), runBlocking { ChatRepository.listContactIds(a) })
    }

    /** Publishes a version file offering [versionCode] whose archive is served at [apkVersionCode]. */
    private fun publishVersion(versionCode: Int, apkVersionCode: Int) = File(data, "version.json").apply {
        // For example, publishVersion(3, 2) writes versionCode 3 and versionName "1.3", with an
        // apkUrl ending in /apk/2. The {base} token is written literally.
        writeText("{\"versionCode\":$versionCode,\"versionName\":\"1.$versionCode\",\"apkUrl\":\"{base}/apk/$apkVersionCode\",\"notes\":\"Mejoras\"}")
    }

    /** Publishes a version file, opens the chat list and takes the offer; waits for what the app then shows or starts. */
    private fun acceptUpdate(versionCode: Int, apkVersionCode: Int) {
        // The file is removed in finally even if an assertion fails, so other tests never see an
        // offer.
        val file = publishVersion(versionCode, apkVersionCode)
        try {
            // Makes the package manager answer that install requests are allowed for the app.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            // A brand-new account opens the chat list, which is where the update offer is
            // expected.
            val name = uniqueName("xime"); openChatList(register(name), name)
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            val offer = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(viewsOf(offer.window!!.decorView, TextView::class.java).any { it.text == "Actualización disponible" })
            // Clears the queue, so the wait below sees only what accepting the offer starts.
            shadowOf(app).clearNextStartedActivities()
            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Either outcome ends the wait: a toast when the download is refused, or a started
            // activity when the installer opens. The callers tell the two apart.
            idleUntil { ShadowToast.getLatestToast() != null || shadowOf(app).peekNextStartedActivity() != null }
        } finally { file.delete() }
    }

    @Test
    fun newerVersionInTheVersionFileDownloadsAndOpensTheInstaller() {
        acceptUpdate(2, 2)
        // Reads and consumes the intent that accepting the offer started.
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The downloaded archive is expected at this fixed path in the cache directory, and the
        // installer intent must point at it.
        val apk = File(app.cacheDir, "updates/landavo-update.apk")
        assertEquals(apk.name, install.data!!.lastPathSegment)
        // Reads the saved archive itself, so the check covers what was downloaded and not only the
        // version file. Here it was served from /apk/2, so its version code is 2.
        assertEquals(2L, app.packageManager.getPackageArchiveInfo(apk.path, 0)!!.longVersionCode)
    }

    @Test
    fun updateOfferLostWithItsScreenOnRotationIsMadeAgainLater() {
        // Published by hand rather than through acceptUpdate, because this test declines the offer
        // instead of taking it.
        val file = publishVersion(2, 2)
        try {
            val name = uniqueName("yago"); SessionStore.saveSession(app, register(name), name)
            val list = Robolectric.buildActivity(ChatListActivity::class.java).setup()
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            // Keeps the first dialog, so the later wait can tell a new dialog from this one.
            val offer = ShadowDialog.getLatestDialog()
            // Recreating the activity drops the dialog that belonged to the old instance.
            list.recreate()
            // Once the check interval has passed, the recreated screen is offered the update again.
            LocalStore.setLastUpdateCheck(app, 0)
            // Pausing and resuming makes the screen check for updates again, now that the last
            // check time is 0.
            list.pause().resume()
            idleUntil { ShadowDialog.getLatestDialog() !== offer }
            assertTrue(ShadowDialog.getLatestDialog() !== offer && ShadowDialog.getLatestDialog().isShowing)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            idleUntil { !ShadowDialog.getLatestDialog().isShowing }
        } finally { file.delete() }
    }

    @Test
    fun versionFileWhoseApkIsAnotherVersionIsRefused() {
        // The file offers version 3, but the archive served is version 2.
        acceptUpdate(3, 2)
        // The refusal toast names the offered version code, and no installer is started.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("La descarga no era la versión nueva (vc3)"))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
