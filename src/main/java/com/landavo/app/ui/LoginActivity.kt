/*
 * Handles sign-in by username and optional password, sending straight on to ChatListActivity when
 * a saved profile id already exists. onCreate first records any invite deep link, then either
 * redirects or binds the views, starts the visitor count and wires the listeners. Leaving the
 * username field triggers a profile lookup that can reveal the password field, and doLogin posts
 * the credentials and reads the JSON reply. Success saves the session and caches the PIN flag,
 * while every failure path goes back through showError and setLoading(false).
 */
package com.landavo.app.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.landavo.app.R
import com.landavo.app.data.AppTheme
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.ChatRepository
import com.landavo.app.data.LocalStore
import com.landavo.app.data.SessionStore
import com.landavo.app.data.VisitorCounter
import kotlinx.coroutines.launch
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Login: pide el nombre de usuario y, si el perfil lo requiere, la contrase\u00f1a.
 * Solo entra al chat si el servidor devuelve un perfil v\u00e1lido.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etUsername: EditText
    /**
     * Starts hidden and is shown only once a profile is known to need a PIN; its visibility
     * decides whether doLogin insists on a non-empty password.
     */
    lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var progress: ProgressBar
    private lateinit var tvError: TextView
    private lateinit var tvVisitors: TextView

    companion object {
        const val PREFS = "landavo_session"
        const val KEY_PROFILE_ID = "profile_id"
        const val KEY_USERNAME = "username"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppTheme.applyTo(this)

        // Deep link de invitaci\u00f3n \u2192 guardar como invite pendiente
        runCatching {
            // Runs before the session check, so an invite link is still stored when the user is
            // already signed in and gets redirected.
            handleIntentInvite(intent)
        }

        // Si ya hay sesi\u00f3n guardada \u2192 directo al chat list
        val existing = runCatching { SessionStore.getProfileId(this) }
            .getOrNull()
        // A read that throws counts as no session. Finishing here keeps the back button from
        // returning to the login screen.
        if (!existing.isNullOrBlank()) {
            startActivity(Intent(this, ChatListActivity::class.java))
            finish()
            return
        }

        // The views are bound only after the redirect, so on that early-return path the lateinit
        // fields stay unset and nothing may touch them.
        setContentView(R.layout.activity_login)

        val scheme = AppTheme.current(this)
        findViewById<View>(R.id.rootLogin).setBackgroundColor(scheme.bg)
        findViewById<android.widget.TextView>(R.id.tvLoginTitle).setTextColor(scheme.header)
        findViewById<android.widget.TextView>(R.id.tvLoginSubtitle).setTextColor(scheme.muted)
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        btnLogin.backgroundTintList = ColorStateList.valueOf(scheme.header)
        progress = findViewById(R.id.progressLogin)
        tvError = findViewById(R.id.tvError)
        tvVisitors = findViewById(R.id.tvVisitorCount)

        // Contador de visitantes: se muestra solo si se pudo obtener
        lifecycleScope.launch {
            // Any failure yields null, and the label is then never made visible.
            val count = runCatching { VisitorCounter.bumpOnce(this@LoginActivity) }.getOrNull()
            if (count != null) {
                tvVisitors.text = "\uD83D\uDC65 $count personas ya entraron a LandaVo"
                tvVisitors.visibility = View.VISIBLE
            }
        }

        // Al perder el foco del username \u2192 comprobar si el usuario necesita password
        etUsername.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) revealPasswordIfNeeded()
        }

        btnLogin.setOnClickListener { doLogin() }
    }

    /** Cuando se lanza la activity con deep link de invitaci\u00f3n (#invitar-<usuario>) \u2192 guardarla como invite pendiente */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest link, not the one
        // that first launched the activity.
        setIntent(intent)
        handleIntentInvite(intent)
    }

    private fun handleIntentInvite(intent: Intent?) {
        // Intents without a data URI, such as a normal launcher start, carry no invite.
        val data = intent?.data ?: return
        val fragment = data.fragment
        // For a fragment "invitar-ana", the part "ana" goes through normUser and is stored only if
        // the result has at least 3 characters.
        if (fragment != null && fragment.startsWith("invitar-")) {
            val targetUser = fragment.removePrefix("invitar-")
            val safeUser = AppwriteClient.normUser(targetUser)
            if (safeUser.length >= 3) {
                LocalStore.savePendingInvite(this, safeUser)
            }
        }
    }

    /** Busca el perfil del usuario y muestra el campo de contrase\u00f1a si tiene PIN activado */
    private fun revealPasswordIfNeeded() {
        val username = AppwriteClient.normUser(etUsername.text.toString())
        // Uses the same 3-character minimum as doLogin, so short names never trigger a lookup.
        if (username.length < 3) return
        // Once the field is shown, later focus changes skip the network lookup.
        if (etPassword.visibility == View.VISIBLE) return

        lifecycleScope.launch {
            // A failed lookup is treated like no PIN, and the server can still ask for one through
            // needs_password during login.
            val prof = runCatching { ChatRepository.findProfileByUsername(username) }.getOrNull()
            if (prof != null && prof.pin_enabled) {
                etPassword.visibility = View.VISIBLE
            }
        }
    }

    private fun doLogin() {
        val username = AppwriteClient.normUser(etUsername.text.toString())
        if (username.length < 3) {
            showError(getString(R.string.login_empty_user))
            return
        }
        val password = etPassword.text.toString()
        // A password is required only when the field is visible, so users without a PIN sign in
        // with just a name.
        if (etPassword.visibility == View.VISIBLE && password.isEmpty()) {
            showError(getString(R.string.login_empty_password))
            return
        }

        // Every branch of the coroutine below either leaves the screen or calls setLoading(false),
        // so the button does not stay disabled.
        setLoading(true)
        lifecycleScope.launch {
            try {
                val data: Map<String, String> = buildMap {
                    put("username", username)
                    // The key is left out when empty, so a first attempt by a PIN user can come
                    // back with needs_password.
                    if (password.isNotEmpty()) put("password", password)
                }
                val res = AppwriteClient.auth("login", data)

                // Needs password \u2192 mostrar y cortar
                if (res["needs_password"]?.jsonPrimitive?.content == "true") {
                    etPassword.visibility = View.VISIBLE
                    etPassword.requestFocus()
                    showError(getString(R.string.login_needs_password))
                    setLoading(false)
                    return@launch
                }

                val profileObj = res["profile"]?.jsonObject
                val profileId = profileObj?.get("id")?.jsonPrimitive?.content
                // Success is decided only by a non-blank profile id in the reply.
                if (!profileId.isNullOrBlank()) {
                    // OK \u2192 guardar sesi\u00f3n y pasar al chat list
                    SessionStore.saveSession(this@LoginActivity, profileId, username)
                    // Cachear pin_enabled localmente
                    val pinOn = profileObj["pin_enabled"]?.jsonPrimitive?.booleanOrNull == true
                    LocalStore.setPinEnabledCached(this@LoginActivity, pinOn)
                    // Desarmar el lock de la app tras el login
                    LocalStore.setAppLockArmed(this@LoginActivity, false)
                    startActivity(Intent(this@LoginActivity, ChatListActivity::class.java))
                    // Finishing keeps the login screen out of the back stack after a successful
                    // sign-in.
                    finish()
                    return@launch
                }

                // Uses the server's error text when present, or else the generic message.
                val errMsg = res["error"]?.jsonPrimitive?.content
                    ?: getString(R.string.login_error_generic)
                showError(errMsg)
                setLoading(false)
            } catch (e: Exception) {
                // Shows the exception message to the user, or the generic text when the message is
                // null.
                showError(e.message ?: getString(R.string.login_error_generic))
                setLoading(false)
            }
        }
    }

    /** Deshabilita el bot\u00f3n Login, muestra el progress bar y oculta el error mientras est\u00e1 cargando */
    internal fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
        btnLogin.isEnabled = !loading
        // The old error is cleared only when loading starts, so a failure message stays on screen
        // after loading ends.
        if (loading) tvError.visibility = View.GONE
    }

    /** Muestra un mensaje de error */
    internal fun showError(msg: String) {
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }
}
