/*
 * Shows a full-screen lock that keeps the app closed until the account password is verified by the
 * server. The layout is built in code. Unlock sends the stored username and the typed password to
 * AppwriteClient.auth("verify"). Success disarms the lock flag in LocalStore and finishes the
 * activity; failures and exceptions show a message and re-enable the button. Logout clears the
 * session, disarms the lock and opens LoginActivity, while the back key only shows a toast.
 */
package com.landavo.app.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.landavo.app.data.AppTheme
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.LocalStore
import com.landavo.app.data.SessionStore
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Bloqueo con contraseña: pide la contraseña de la cuenta. */
class LockActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppTheme.applyTo(this)
        // setPadding takes raw pixels, so these paddings are not scaled by screen density.
        val pad = 64
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, 160, pad, pad) }
        root.addView(TextView(this).apply { text = "🔒 LandaVo bloqueado"; textSize = 22f; setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER })
        root.addView(TextView(this).apply { text = "Escribe tu clave para entrar"; textSize = 15f; gravity = Gravity.CENTER; setPadding(0, 16, 0, 32) })
        val input = EditText(this).apply { hint = "Clave"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        val err = TextView(this).apply { setTextColor(0xFFC62828.toInt()); gravity = Gravity.CENTER; visibility = View.GONE; setPadding(0, 16, 0, 0) }
        val progress = ProgressBar(this).apply { visibility = View.GONE }
        val unlock = Button(this).apply { text = "Desbloquear" }
        val logout = Button(this).apply { text = "Salir de la cuenta"; setPadding(0, 24, 0, 0) }
        root.addView(input); root.addView(progress); root.addView(err); root.addView(unlock); root.addView(logout)
        setContentView(root)

        unlock.setOnClickListener {
            val pass = input.text.toString()
            // A missing username is sent as an empty string rather than stopping the check.
            val username = SessionStore.getUsername(this) ?: ""
            // An empty password is rejected locally with no network call.
            if (pass.isEmpty()) { err.text = "Escribe tu clave."; err.visibility = View.VISIBLE; return@setOnClickListener }
            // Disabling the button keeps a second verify request from starting while one is in
            // flight; every failure path turns it back on.
            progress.visibility = View.VISIBLE; unlock.isEnabled = false
            lifecycleScope.launch {
                try {
                    val res = AppwriteClient.auth("verify", mapOf("username" to username, "password" to pass))
                    // Success is accepted either when "ok" prints as the JSON literal true or when
                    // a response without "ok" carries a "profile" object.
                    val ok = res["ok"]?.toString() == "true" || (res["ok"] == null && res["profile"] is JsonObject)
                    if (ok) {
                        LocalStore.setAppLockArmed(this@LockActivity, false)
                        finish()
                    } else {
                        // The server's own error text is preferred; if "error" is not a JSON
                        // primitive, jsonPrimitive throws and the catch block shows that message
                        // instead.
                        err.text = res["error"]?.jsonPrimitive?.content ?: "Clave incorrecta."
                        err.visibility = View.VISIBLE; progress.visibility = View.GONE; unlock.isEnabled = true
                    }
                } catch (e: Exception) {
                    err.text = e.message ?: "No se pudo verificar la clave."
                    err.visibility = View.VISIBLE; progress.visibility = View.GONE; unlock.isEnabled = true
                }
            }
        }
        logout.setOnClickListener {
            // The session and lock flag are cleared before LoginActivity starts, so the lock is
            // not armed for the next sign-in.
            SessionStore.clear(this); LocalStore.setAppLockArmed(this, false)
            startActivity(Intent(this, LoginActivity::class.java)); finish()
        }
    }

    /**
     * Back is consumed without calling super, so the lock cannot be dismissed with the back key.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() { Toast.makeText(this, "Escribe tu clave para entrar.", Toast.LENGTH_SHORT).show() }
}
