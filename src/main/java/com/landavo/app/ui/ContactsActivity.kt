/*
 * Shows the signed-in user's contacts and lets them open a chat, remove a contact, or add someone
 * by QR code or by searching for a name. onCreate reads the profile id from SessionStore, builds
 * the themed list and calls loadContacts, which fetches contact ids and then their profiles from
 * ChatRepository. Taps on an item go to openChat and long presses go to the delete dialog. Search
 * results pass through handleFoundProfile, which either opens the chat or offers to add the person
 * and then reloads the list. While the screen is resumed, a Runnable on the main Handler asks the
 * adapter to refresh presence every PRESENCE_TICK_MS.
 */
package com.landavo.app.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.landavo.app.R
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.SessionStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * La lista de TUS contactos. Aquí viven las personas que
 * agregaste a propósito, ya sea escaneando su QR o buscando su @usuario.
 *
 * Tocar uno abre el chat. Hay dos botones para agregar gente nueva.
 */
class ContactsActivity : AppCompatActivity() {

    /**
     * 30_000 ms is 30 seconds, and that tick only runs between onResume and onPause.
     */
    companion object {
        /** Cada cuánto se refresca la presencia de los contactos. */
        const val PRESENCE_TICK_MS = 30_000L
    }

    /**
     * The handler is bound to the main looper, so presenceTick runs on the UI thread, where the
     * adapter can be touched.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var adapter: ContactAdapter
    /**
     * meId is set once in onCreate and is passed to every ChatRepository call on this screen.
     */
    private var meId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        com.landavo.app.data.AppTheme.applyTo(this)
        // Without a stored profile id the activity finishes and returns before the layout or
        // adapter exist, which is why other callbacks check ::adapter.isInitialized.
        meId = SessionStore.getProfileId(this) ?: run { finish(); return }

        setContentView(R.layout.activity_contacts)

        // The current theme colours the header, the root background and the empty-list text.
        val t = com.landavo.app.data.AppTheme.current(this)
        findViewById<View>(R.id.headerContacts).background = com.landavo.app.data.AppTheme.headerDrawable(t)
        findViewById<View>(R.id.rootContacts).setBackgroundColor(t.bg)

        rvContacts = findViewById(R.id.rvContacts)
        progress = findViewById(R.id.progressContacts)
        tvEmpty = findViewById(R.id.tvContactsEmpty)
        tvEmpty.setTextColor(t.muted)

        findViewById<Button>(R.id.btnContactsBack).setOnClickListener { finish() }

        findViewById<Button>(R.id.btnAddByQr).setOnClickListener {
            startActivity(Intent(this, QrActivity::class.java))
        }
        findViewById<Button>(R.id.btnAddByUser).setOnClickListener {
            showSearchByUsername()
        }

        // The list starts empty and is filled by loadContacts. The first lambda handles taps and
        // the second handles long presses.
        adapter = ContactAdapter(
            emptyList(),
            { p -> openChat(p) },
            { p -> onContactLongPress(p) }
        )
        rvContacts.layoutManager = LinearLayoutManager(this)
        rvContacts.adapter = adapter

        loadContacts()
    }

    override fun onResume() {
        super.onResume()
        // The first presence refresh comes one full interval after resuming, not right away.
        handler.postDelayed(presenceTick, PRESENCE_TICK_MS)
        // Vuelve de agregar un contacto con QR → la lista se refresca sola.
        if (::adapter.isInitialized) loadContacts()
    }

    override fun onPause() {
        super.onPause()
        // Removing the pending callback stops the self-reposting loop, so at most one tick is
        // queued for each resume.
        handler.removeCallbacks(presenceTick)
    }

    /**
     * Each run refreshes presence and then schedules itself again, so the loop continues until
     * onPause removes it.
     */
    private val presenceTick = object : Runnable {
        override fun run() {
            if (::adapter.isInitialized) adapter.refreshPresence()
            handler.postDelayed(this, PRESENCE_TICK_MS)
        }
    }

    private lateinit var rvContacts: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progress: ProgressBar

    /**
     * Any failure in either repository call becomes an empty list, so a network error shows the
     * empty message. Sorting uses the display name if it isn't blank, otherwise the username,
     * lowercased; for example "Ana" sorts as "ana", before username "bob".
     */
    private fun loadContacts() {
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val contacts = runCatching {
                val ids = ChatRepository.listContactIds(meId)
                ChatRepository.listProfilesByIds(ids)
            }.getOrDefault(emptyList())
                .sortedBy { (it.display_name?.takeIf { n -> n.isNotBlank() } ?: it.username).lowercase() }
            adapter.update(contacts)
            progress.visibility = View.GONE
            tvEmpty.visibility = if (contacts.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun openChat(p: com.landavo.app.data.Profile) {
        // The local deleted mark is cleared under meId for the key "chat:<id>" before the chat
        // opens.
        val peerKey = "chat:${p.id}"
        com.landavo.app.data.LocalStore.unmarkChatDeleted(this, meId, peerKey)
        val i = Intent(this, ChatActivity::class.java)
        // ChatActivity receives peer_id and a title. The title falls back to "@username" when the
        // display name is null or blank.
        i.putExtra("peer_id", p.id)
        i.putExtra("title", p.display_name?.takeIf { it.isNotBlank() } ?: "@${p.username}")
        startActivity(i)
    }

    /** Mantener apretado un contacto → "Eliminar contacto", con aviso. */
    private fun onContactLongPress(p: com.landavo.app.data.Profile) {
        val name = p.display_name?.takeIf { it.isNotBlank() } ?: "@${p.username}"
        AlertDialog.Builder(this)
            .setTitle(name)
            .setItems(arrayOf("🗑️ Eliminar contacto")) { _, _ -> confirmDeleteContact(p, name) }
            .show()
    }

    private fun confirmDeleteContact(p: com.landavo.app.data.Profile, name: String) {
        AlertDialog.Builder(this)
            .setTitle("¿Eliminar este contacto?")
            .setMessage("«$name» sale de tus contactos. Su chat y los mensajes se quedan, como en WhatsApp.")
            .setPositiveButton("Eliminar") { _, _ ->
                lifecycleScope.launch {
                    // A false result and an exception both lead to the error toast. Only a success
                    // reloads the list.
                    val ok = runCatching { ChatRepository.removeContact(meId, p.id) }.getOrDefault(false)
                    if (ok) {
                        Toast.makeText(this@ContactsActivity, "Contacto eliminado.", Toast.LENGTH_SHORT).show()
                        loadContacts()
                    } else {
                        Toast.makeText(this@ContactsActivity, "No se pudo eliminar. Revisa tu conexión.", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Buscar por nombre o @usuario. */
    private fun showSearchByUsername() {
        val input = EditText(this).apply {
            hint = "Nombre o @usuario"
            maxLines = 1
        }
        AlertDialog.Builder(this)
            .setTitle("Buscar personas")
            .setView(input)
            .setPositiveButton("Buscar") { _, _ ->
                val term = input.text.toString().trim()
                // The length is checked after trimming, so "ab " becomes "ab" and is rejected.
                if (term.length < 3) {
                    Toast.makeText(this, "Escribe al menos 3 letras.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                progress.visibility = View.VISIBLE
                lifecycleScope.launch {
                    // Primero prueba el @usuario exacto.
                    val exact = runCatching {
                        // Only this exact lookup uses AppwriteClient.normUser. The fallback
                        // searchPeople gets the raw trimmed term together with meId. An exception
                        // here counts as no match.
                        ChatRepository.findProfileByUsername(AppwriteClient.normUser(term))
                    }.getOrNull()

                    val target: com.landavo.app.data.Profile?
                    val candidates: List<com.landavo.app.data.Profile>
                    // An exact username hit wins, and its candidate list is left empty so the when
                    // below picks target.
                    if (exact != null) {
                        target = exact; candidates = emptyList()
                    } else {
                        // Si no es el @usuario exacto, busca por nombre/usuario.
                        val found = runCatching { ChatRepository.searchPeople(term, meId) }.getOrDefault(emptyList())
                        target = null; candidates = found
                    }
                    // The spinner is hidden before any dialog or toast, whatever the result.
                    progress.visibility = View.GONE

                    // With no exact hit the choice depends on the number of matches: none shows a
                    // toast, one goes straight to handleFoundProfile, and several open a picker.
                    when {
                        target != null -> handleFoundProfile(target)
                        candidates.isEmpty() ->
                            Toast.makeText(
                                this@ContactsActivity,
                                "No encontré a nadie con «$term».",
                                Toast.LENGTH_LONG
                            ).show()
                        candidates.size == 1 -> handleFoundProfile(candidates[0])
                        else -> {
                            // Varios parecidos: deja que elijan cuál.
                            val names = candidates.map { p ->
                                val nm = p.display_name?.takeIf { it.isNotBlank() }
                                // Each entry shows "Name (@user)", or just "@user" when there is
                                // no usable display name.
                                if (nm != null) "$nm (@${p.username})" else "@${p.username}"
                            }.toTypedArray()
                            AlertDialog.Builder(this@ContactsActivity)
                                .setTitle("¿Cuál de ellos?")
                                .setItems(names) { _, which -> handleFoundProfile(candidates[which]) }
                                .setNegativeButton(android.R.string.cancel, null)
                                .show()
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Tras encontrar a una persona: si ya es contacto, abre el chat; si no, pregunta si agregarla. */
    private fun handleFoundProfile(p: com.landavo.app.data.Profile) {
        // Finding yourself stops here, before any repository call.
        if (p.id == meId) {
            Toast.makeText(this, "Ese eres tú. 🙂", Toast.LENGTH_SHORT).show()
            return
        }
                lifecycleScope.launch {
                    // Contact ids are fetched again rather than taken from the adapter. If the
                    // fetch fails the list is empty, so the person is treated as not yet a contact
                    // and the add dialog appears; a cancelled fetch (the screen closed meanwhile)
                    // ends here.
                    val ids = runCatching { ChatRepository.listContactIds(meId) }
                        .getOrElse { if (it is CancellationException) throw it else emptyList() }
                    if (ids.contains(p.id)) {
                        // Ya está en tus contactos → ábrele el chat.
                        openChat(p)
                    } else {
                        // Aún no es contacto → pregunta si agregarla.
                        val name = p.display_name?.takeIf { it.isNotBlank() } ?: "@${p.username}"
                        AlertDialog.Builder(this@ContactsActivity)
                            .setTitle("Agregar contacto")
                            .setMessage("¿Agregar a $name (@${p.username}) a tus contactos?")
                            .setPositiveButton("➕ Agregar") { _, _ ->
                                lifecycleScope.launch {
                                    // On success the list reloads so the new contact appears. On
                                    // failure only a toast is shown.
                                    val ok = ChatRepository.addContact(meId, p.id)
                                    if (ok) {
                                        Toast.makeText(this@ContactsActivity, "Agregaste a @${p.username} ✅", Toast.LENGTH_SHORT).show()
                                        loadContacts()
                                    } else {
                                        Toast.makeText(this@ContactsActivity, "No se pudo agregar. Revisa tu conexión.", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                            .setNegativeButton(android.R.string.cancel, null)
                            .show()
                    }
                }
    }
}
