/*
 * Builds the whole settings screen in code as one vertical list inside a ScrollView, then loads
 * the current values into it. onCreate creates and adds every view in display order, wires each
 * button to a helper, and ends by calling the refresh functions and starting the profile and
 * visitor-counter loads. Each network or storage step runs in lifecycleScope coroutines that
 * return to the main thread before touching views. The lateinit view fields are shared by
 * onCreate, the refresh helpers and the async callbacks, so those helpers only work once onCreate
 * has assigned them.
 */
package com.landavo.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.landavo.app.data.AppTheme
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.CrashReporter
import com.landavo.app.data.ExitReasons
import com.landavo.app.data.LocalStore
import com.landavo.app.data.Profile
import com.landavo.app.data.SessionStore
import com.landavo.app.data.TonePlayer
import com.landavo.app.data.VisitorCounter
import com.landavo.app.data.isMaster
import com.landavo.app.push.SyncService
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Ajustes. Perfil (frase, PIN, ocultar presencia), temas,
 * bloqueo/reporte (locales), opinión, push y salir.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * View fields are assigned only in onCreate; code that may run earlier or later
     * (refreshPushStatus, refreshActaLine) checks isInitialized first.
     */
    private lateinit var root: LinearLayout
    internal lateinit var progress: ProgressBar
    private lateinit var tvProfileLine: TextView
    private lateinit var etPhrase: EditText
    private lateinit var cbPin: CheckBox
    private lateinit var cbHidePresence: CheckBox
    private lateinit var tvTheme: TextView
    private lateinit var tvBlocked: TextView
    private lateinit var tvReports: TextView
    private lateinit var tvPush: TextView
    private lateinit var tvPushDetail: TextView
    private lateinit var tvTrail: TextView
    private lateinit var tvLastExit: TextView
    private lateinit var tvActaState: TextView
    private lateinit var tvVisitors: TextView

    /**
     * Profile id of the signed-in user, taken from SessionStore; every profile update, block and
     * report call is keyed by it.
     */
    var meId: String = ""
    var meUsername: String = ""
    /**
     * Last profile fetched by loadProfile; it stays null if the fetch failed or threw.
     */
    private var myProfile: Profile? = null
    /**
     * Limits the automatic push enrolment retry to one per activity instance; recreate() makes a
     * new instance, so a theme change allows another retry.
     */
    private var pushBootstrapRetried = false

    // Selector de imagen del teléfono para la foto de perfil.
    private val pickAvatar: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri ?: return@registerForActivityResult
            // The picker returns a null Uri when the user backs out, which the line above skips;
            // otherwise the upload runs in a coroutine tied to this activity.
            lifecycleScope.launch { uploadAvatar(uri) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before any view is created so the widgets built below pick up the chosen theme;
        // showThemePicker relies on this by calling recreate().
        AppTheme.applyTo(this)

        // Without a stored profile id the screen closes right away and the rest of onCreate never
        // runs, so no lateinit view is assigned.
        SessionStore.getProfileId(this)?.let { meId = it } ?: run { finish(); return }
        meUsername = SessionStore.getUsername(this) ?: ""

        val scroll = ScrollView(this)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(28, 28, 28, 28) }
        scroll.addView(root)
        setContentView(scroll)

        root.addView(title("Ajustes"))
        root.addView(TextView(this).apply { textSize = 14f; text = "LandaVo 2.7 · vc61" })

        // Título de la sección «Mi @usuario»; se asigna más abajo.
        var handleTitle: TextView? = null
        // handleTitle is still null here and is set further down; the click lambda reads it at
        // click time, and post() delays the scroll until after layout so top has its laid-out
        // value.
        val btnGoHandle = button("👤 Mi @usuario — cambiarlo aquí") {
            handleTitle?.let { f -> scroll.post { scroll.smoothScrollTo(0, f.top) } }
        }
        root.addView(btnGoHandle)

        progress = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(progress)

        tvProfileLine = TextView(this).apply { textSize = 16f }
        root.addView(tvProfileLine)

        // --- Perfil ---
        root.addView(title("Perfil"))
        root.addView(button("🖼️ Cambiar foto de perfil") {
            pickAvatar.launch("image/*")
        })
        etPhrase = EditText(this).apply { hint = "Mi frase (estado)…" }
        root.addView(etPhrase)
        root.addView(button("Guardar frase") { savePhrase() })
        cbPin = CheckBox(this).apply {
            text = "Pedir clave al volver a la app (pin_enabled)"
            setOnCheckedChangeListener { _, checked -> savePatch("pin_enabled", checked) }
        }
        root.addView(cbPin)
        cbHidePresence = CheckBox(this).apply {
            text = "Ocultar mi presencia (nadie ve «en línea»)"
            setOnCheckedChangeListener { _, checked -> savePatch("hide_presence", checked) }
        }
        root.addView(cbHidePresence)

        // --- Clave ---
        root.addView(title("Clave"))
        // This field holds the new password; the value is read raw,
        // untrimmed, when the button is pressed.
        val etNewPass = EditText(this).apply {
            hint = "Clave nueva (mín. 4 caracteres)"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        root.addView(etNewPass)
        root.addView(button("Cambiar mi clave") {
            val newPass = etNewPass.text.toString()
            // Length is checked on the untrimmed text, so four spaces pass this test.
            if (newPass.length < 4) {
                Toast.makeText(this, "La clave nueva necesita mínimo 4 caracteres.", Toast.LENGTH_LONG).show()
                return@button
            }
            // The spinner is shown here and is expected to be hidden by changePassword when it
            // finishes.
            progress.visibility = View.VISIBLE
            lifecycleScope.launch { changePassword(newPass, etNewPass) }
        })

        // --- @usuario (handle): cambiarlo desde la app ---
        handleTitle = title("Mi @usuario")
        root.addView(handleTitle)
        val tvHandleCurrent = TextView(this).apply {
            textSize = 15f
            text = "Tu @usuario actual: @$meUsername"
        }
        root.addView(tvHandleCurrent)
        val etNewHandle = EditText(this).apply { hint = "@usuario nuevo (mín. 3: letras, números, . _ -)" }
        root.addView(etNewHandle)
        val etHandlePassCheck = EditText(this).apply {
            hint = "Tu clave actual (para confirmar que eres tú)"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        root.addView(etHandlePassCheck)
        root.addView(button("Cambiar mi @usuario") {
            // Checks run on the normalized handle, in order: too short, equal to the current
            // handle, then missing password; the first match shows its toast and stops.
            val newHandle = AppwriteClient.normUser(etNewHandle.text.toString())
            val pass = etHandlePassCheck.text.toString()
            when {
                newHandle.length < 3 -> {
                    Toast.makeText(this, "El @usuario nuevo necesita mínimo 3 caracteres.", Toast.LENGTH_LONG).show()
                    return@button
                }
                newHandle == meUsername -> {
                    Toast.makeText(this, "Ese ya es tu @usuario actual.", Toast.LENGTH_LONG).show()
                    return@button
                }
                pass.isEmpty() -> {
                    Toast.makeText(this, "Escribe tu clave actual para confirmar el cambio.", Toast.LENGTH_LONG).show()
                    return@button
                }
            }
            // The three views are passed so changeUsername can clear the inputs and update the
            // current-handle line after it finishes.
            progress.visibility = View.VISIBLE
            lifecycleScope.launch {
                changeUsername(newHandle, pass, etNewHandle, etHandlePassCheck, tvHandleCurrent)
            }
        })

        // --- Temas ---
        root.addView(title("Tema"))
        tvTheme = TextView(this).apply { textSize = 15f }
        root.addView(tvTheme)
        root.addView(button("Tema de color…") { showThemePicker() })

        // --- Bloqueos y reportes (locales) ---
        root.addView(title("Bloqueos y reportes (solo en este teléfono)"))
        tvBlocked = TextView(this).apply { textSize = 15f }
        root.addView(tvBlocked)
        val etBlock = EditText(this).apply { hint = "@usuario para bloquear" }
        root.addView(etBlock)
        root.addView(button("Bloquear a ese @usuario") {
            val u = AppwriteClient.normUser(etBlock.text.toString())
            if (u.length < 3) {
                Toast.makeText(this, "Escribe un @usuario válido.", Toast.LENGTH_SHORT).show()
                return@button
            }
            lifecycleScope.launch {
                // If the master id list is null or empty, the admin check is skipped entirely and
                // the block goes ahead.
                val masters = ChatRepository.masterProfileIds()
                if (!masters.isNullOrEmpty()) {
                    val p = ChatRepository.findProfileByUsername(u, masters)
                    // A handle is refused only when it resolves to a profile whose isMaster() is
                    // true; unknown handles fall through and are blocked locally.
                    if (p != null && p.isMaster()) {
                        Toast.makeText(this@SettingsActivity,
                            "🛡️ @$u es el administrador de LandaVo — no se puede bloquear.", Toast.LENGTH_LONG).show()
                        return@launch
                    }
                }
                // Blocking is stored only in LocalStore under meId, then the list view is rebuilt
                // so the new entry and its unblock option appear.
                blockUser(u, etBlock)
            }
        })
        tvReports = TextView(this).apply { textSize = 15f }
        root.addView(tvReports)

        // --- Invitar ---
        root.addView(title("Invitar"))
        root.addView(button("📱 Mi QR e invitación") {
            startActivity(Intent(this, QrActivity::class.java))
        })

        // --- Donar ---
        root.addView(title("Donar"))
        root.addView(button("💚 Donar por PayPal (se abre en tu navegador)") {
            val donate = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.paypal.com/donate/?business=donaciones%40correo.example&currency_code=USD"))
            // Any failure to start the view intent, such as having no browser, is caught and
            // turned into a toast.
            try { startActivity(donate) } catch (_: Throwable) {
                Toast.makeText(this, "No se pudo abrir el navegador.", Toast.LENGTH_SHORT).show()
            }
        })

        // --- Opinión ---
        root.addView(title("Opinión"))
        val etFeedback = EditText(this).apply { hint = "Cuéntanos qué te parece LandaVo… (mín. 3 caracteres)"; maxLines = 4 }
        root.addView(etFeedback)
        root.addView(button("Enviar opinión") {
            val text = etFeedback.text.toString()
            // The trimmed length decides validity, but the untrimmed text is what gets sent.
            if (text.trim().length < 3) {
                Toast.makeText(this, "Escribe al menos 3 caracteres.", Toast.LENGTH_SHORT).show()
                return@button
            }
            lifecycleScope.launch { sendFeedback(text, etFeedback) }
        })

        // --- Notificaciones ---
        root.addView(title("Notificaciones"))
        val cbNotif = CheckBox(this).apply {
            text = "Avisos de mensajes (Nivel A)"
            // isChecked is set before the listener is attached, so showing the stored value does
            // not write it back.
            isChecked = LocalStore.notifEnabled(this@SettingsActivity)
            setOnCheckedChangeListener { _, checked -> LocalStore.setNotifEnabled(this@SettingsActivity, checked) }
        }
        root.addView(cbNotif)

        tvPush = TextView(this).apply {
            textSize = 15f
            // Tapping the status line forces a fresh enrolment attempt without the once-per-screen
            // limit.
            setOnClickListener { retryPushBootstrap() }
        }
        root.addView(tvPush)
        tvPushDetail = TextView(this).apply { textSize = 12f; setPadding(0, 4, 0, 0); visibility = View.GONE }
        root.addView(tvPushDetail)
        root.addView(title("Camino push (últimos pasos)"))
        tvTrail = TextView(this).apply { textSize = 12f }
        root.addView(tvTrail)

        // --- Diagnóstico ---
        root.addView(title("Diagnóstico"))
        tvLastExit = TextView(this).apply { textSize = 12f; setPadding(0, 4, 0, 0); visibility = View.GONE }
        root.addView(tvLastExit)
        tvActaState = TextView(this).apply { textSize = 12f; setPadding(0, 4, 0, 0) }
        root.addView(tvActaState)
        // Sends the exit report immediately; the result shows in tvActaState and a toast.
        root.addView(button("📤 ENVIAR ACTA A RÓKI") { sendActaNow() })

        // --- Visitantes ---
        root.addView(title("Visitantes"))
        tvVisitors = TextView(this).apply { text = "Cargando contador…"; textSize = 15f }
        root.addView(tvVisitors)

        // --- Cerrar sesión ---
        root.addView(button("🚪 Cerrar sesión") {
            // Order on sign-out: session cleared, app lock disarmed, background sync stopped, then
            // the login screen opens and this one finishes.
            SessionStore.clear(this)
            LocalStore.setAppLockArmed(this, false)
            SyncService.stop(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        })

        root.addView(TextView(this).apply {
            textSize = 13f; gravity = Gravity.CENTER; setPadding(0, 36, 0, 8)
            // If the package lookup throws or has no versionName, the label ends in an empty
            // string.
            text = "LandaVo v" + (runCatching {
                packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "")
        })

        // These run after every view exists; refreshPushStatus and refreshActaSection start their
        // own coroutines that update views later.
        refreshThemeLabel()
        refreshBlockList()
        refreshPushStatus()
        refreshActaSection()
        loadProfile()
        lifecycleScope.launch {
            // bumpOnce returns null when no count is available, which selects the fallback text.
            val n = VisitorCounter.bumpOnce(this@SettingsActivity)
            tvVisitors.text = if (n != null) "👥 $n personas ya entraron a LandaVo" else "Contador de visitantes no disponible ahora."
        }
    }

    /**
     * Stops any tones still playing when this screen is torn down.
     */
    override fun onDestroy() { super.onDestroy(); TonePlayer.stopAll() }

    /**
     * Section header factory: bold 18sp text with top padding to separate sections.
     */
    private fun title(text: String) = TextView(this).apply {
        this.text = text; textSize = 18f; setTypeface(null, android.graphics.Typeface.BOLD)
        setPadding(0, 28, 0, 8)
    }

    /**
     * Button factory that wraps the click lambda so callers can use return@button to abort early.
     */
    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text; setOnClickListener { onClick() }
    }

    // ---------- Perfil ----------
    internal fun loadProfile() {
        lifecycleScope.launch {
            // Any exception from the fetch becomes null, and the null is still stored in
            // myProfile.
            val p = runCatching { ChatRepository.getPeerProfile(meId) }.getOrNull()
            myProfile = p
            if (p != null) {
                // With display_name null, username ana and status hola, the line reads "@ana ·
                // @ana" followed by a new line and «hola»; a blank status adds nothing.
                tvProfileLine.text = (p.display_name ?: "@${p.username}") +
                    " · @${p.username}" + (if (p.status_text.isNullOrBlank()) "" else "\n«${p.status_text}»")
                etPhrase.setText(p.status_text ?: "")
                cbPin.isChecked = p.pin_enabled
                cbHidePresence.isChecked = p.hide_presence
                // Keeps the local pin flag in step with the server value.
                LocalStore.setPinEnabledCached(this@SettingsActivity, p.pin_enabled)
            }
        }
    }

    private fun savePhrase() {
        // The phrase is trimmed, so a blank entry saves an empty status.
        val phrase = etPhrase.text.toString().trim()
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // The JSON body is assembled by hand, with the phrase passed through
            // ChatRepository.jsonString as the value.
            val ok = ChatRepository.updateMyProfile(meId,
                "{\"status_text\":${ChatRepository.jsonString(phrase)}}")
            progress.visibility = View.GONE
            Toast.makeText(this@SettingsActivity,
                if (ok) "Frase guardada ✅" else "No se pudo guardar la frase.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun savePatch(field: String, value: Boolean) {
        lifecycleScope.launch {
            // Field name and Boolean are spliced straight in, giving for example
            // {"pin_enabled":true}.
            val ok = ChatRepository.updateMyProfile(meId, "{\"$field\":$value}")
            // The local pin cache is updated whether or not the server write succeeded.
            if (field == "pin_enabled") LocalStore.setPinEnabledCached(this@SettingsActivity, value)
            if (!ok) {
                Toast.makeText(this@SettingsActivity, "No se pudo guardar ese ajuste.", Toast.LENGTH_LONG).show()
                // On failure the profile is reloaded so the checkboxes go back to the server's
                // values.
                loadProfile()
            }
        }
    }

    // ---------- Temas ----------
    private fun refreshThemeLabel() {
        tvTheme.text = "Tema actual: ${AppTheme.current(this).name}"
    }

    private fun showThemePicker() {
        // The current id is compared with each entry to add the in-use mark and to ignore picking
        // the active theme.
        val current = AppTheme.currentId(this)
        val names = AppTheme.THEMES.map { "🎨 ${it.name}" + (if (it.id == current) " ✓ En uso" else "") }
        AlertDialog.Builder(this)
            .setTitle("Tema de color")
            .setItems(names.toTypedArray()) { _, which ->
                val chosen = AppTheme.THEMES[which].id
                if (chosen == current) return@setItems
                // The choice is saved under meId, then recreate() rebuilds the activity so
                // onCreate applies the new theme.
                AppTheme.save(this, meId, chosen)
                recreate()
            }.show()
    }

    // ---------- Bloqueos y reportes ----------
    fun refreshBlockList() {
        // Public so other code can refresh the list; each call rebinds the click listener to this
        // snapshot, so the indices in the unblock dialog match the list that was shown.
        val blocked = LocalStore.blockedUsernames(this, meId)
        tvBlocked.text = if (blocked.isEmpty()) "Nadie bloqueado."
        else "Bloqueados:\n" + blocked.joinToString("\n") { "• @$it" }
        tvBlocked.setOnClickListener {
            // With nobody blocked, tapping the label does nothing.
            if (blocked.isEmpty()) return@setOnClickListener
            AlertDialog.Builder(this)
                .setTitle("Desbloquear")
                .setItems(blocked.map { "@$it" }.toTypedArray()) { _, which ->
                    LocalStore.unblockUser(this, meId, blocked[which])
                    // Rebuilding after the unblock replaces the listener and snapshot before the
                    // toast; the toast still reads the old captured list, so it names the removed
                    // user.
                    refreshBlockList()
                    Toast.makeText(this, "Desbloqueaste a @${blocked[which]} ✅", Toast.LENGTH_SHORT).show()
                }.show()
        }

        // Only the last five stored reports are shown, in reverse of their stored order.
        val reports = LocalStore.getReports(this, meId).takeLast(5).reversed()
        tvReports.text = if (reports.isEmpty()) "Reportes: ninguno todavía."
        else "Últimos reportes:\n" + reports.joinToString("\n") {
            // Locale.US keeps the AM/PM marker and digits independent of the device language.
            val d = SimpleDateFormat("d/M/yyyy h:mm a", Locale.US).format(it.at)
            "• @${it.username} — ${it.reason.ifBlank { "sin motivo" }} ($d)"
        }
    }

    // ---------- Push ----------
    private fun pushStatusText(): String = when (LocalStore.fcmState(this)) {
        "disponible" -> "Push con app cerrada (FCM): disponible."
        "no_disponible" -> "Push con app cerrada (FCM): no disponible en este teléfono por ahora." +
            " Con la app viva o en segundo plano sí suenan los avisos (Nivel A)."
        else -> "Push con app cerrada (FCM): activando…"
    }

    /**
     * Called once from onCreate; it fills the status, the trail and the detail, then may start one
     * background enrolment attempt.
     */
    private fun refreshPushStatus() {
        tvPush.text = pushStatusText()
        // Guarded because the trail view might not be assigned when this runs.
        if (::tvTrail.isInitialized) {
            val trail = LocalStore.pushTrailText(this)
            tvTrail.text = trail.ifBlank { "Sin pasos registrados todavía." }
        }
        refreshPushDetail()
        // Si FCM aún no está disponible, se reintenta el enrolamiento una
        // vez por pantalla abierta, fuera del hilo de la UI.
        if (LocalStore.fcmState(this) != "disponible" && !pushBootstrapRetried) {
            // Set before launching so a second call on the same instance cannot start another
            // attempt.
            pushBootstrapRetried = true
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { runPushBootstrap() }
                // After withContext returns, the coroutine is back on the main thread, so the
                // labels can be updated with the new state.
                tvPush.text = pushStatusText()
                refreshPushDetail()
            }
        }
    }

    /** Muestra el motivo del último fallo de FCM. */
    private fun refreshPushDetail() {
        // The detail line appears only when the state is no_disponible and a non-blank error is
        // stored; every other case hides it.
        val err = LocalStore.fcmError(this)?.takeIf { it.isNotBlank() }
        if (LocalStore.fcmState(this) == "no_disponible" && err != null) {
            tvPushDetail.text = "Detalle: $err"
            tvPushDetail.visibility = View.VISIBLE
        } else {
            tvPushDetail.text = ""
            tvPushDetail.visibility = View.GONE
        }
    }

    /**
     * Shows the in-progress text at once, runs enrolment on the IO dispatcher, then reads the
     * stored state again to show the outcome.
     */
    private fun retryPushBootstrap() {
        tvPush.text = "Push con app cerrada (FCM): activando…"
        tvPushDetail.visibility = View.GONE
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { runPushBootstrap() }
            tvPush.text = pushStatusText()
            refreshPushDetail()
        }
    }

    // ---------- Diagnóstico ----------
    private fun refreshActaSection() {
        // Exit reasons are captured first, so the lastExit value read below already reflects this
        // capture.
        ExitReasons.capture(this)
        lifecycleScope.launch {
            // Any pending report is sent in the background; the acta line is drawn now and drawn
            // again once sending ends.
            CrashReporter.reportIfPending(this@SettingsActivity)
            // La pantalla puede haberse cerrado mientras tanto; no tocar vistas ya destruidas.
            if (isDestroyed || isFinishing) return@launch
            refreshActaLine()
        }
        // A blank stored value is treated like no value and hides the line.
        val last = LocalStore.lastExit(this)?.takeIf { it.isNotBlank() }
        if (last != null) {
            tvLastExit.text = "Última salida del proceso: $last"
            tvLastExit.visibility = View.VISIBLE
        } else {
            tvLastExit.text = ""
            tvLastExit.visibility = View.GONE
        }
        refreshActaLine()
    }

    private fun refreshActaLine() {
        // Guarded because the async callers may run when the view was never assigned.
        if (!::tvActaState.isInitialized) return
        // Without a stored state the line shows sin-expediente; the stored error, when present, is
        // appended after it.
        val state = LocalStore.exitReportState(this) ?: "sin-expediente"
        val err = LocalStore.exitReportError(this)
        tvActaState.text = if (err != null) "Acta: $state · $err" else "Acta: $state"
    }

    private fun sendActaNow() {
        Toast.makeText(this, "Enviando acta…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // Capturing again just before sending so the report includes the latest exit
            // information.
            ExitReasons.capture(this@SettingsActivity)
            val status = CrashReporter.sendNow(this@SettingsActivity)
            // La pantalla puede haberse cerrado mientras enviaba.
            if (isDestroyed || isFinishing) return@launch
            refreshActaLine()
            // Only the status insert-ok counts as success; any other status is shown together with
            // the stored error, if there is one.
            val msg = if (status == "insert-ok") "Acta enviada ✓"
                else "Acta no enviada: $status" +
                    (LocalStore.exitReportError(this@SettingsActivity)?.let { " · $it" } ?: "")
            Toast.makeText(this@SettingsActivity, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Puts text on the system clipboard under the given label and confirms with a toast.
     */
    private fun clipboard(label: String, text: String) {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, "Copiado ✅", Toast.LENGTH_SHORT).show()
    }
}
