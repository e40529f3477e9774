/*
 * Stores the signed-in profile id and username in an encrypted SharedPreferences when the device
 * can open one, and otherwise in a plain file with the same keys. prefs opens the encrypted store
 * once per process, moves any session left in the plain file into it, and returns whichever store
 * is in use. The getters, saveSession and clear all go through prefs. encryptionActive and
 * migrationFailed report the outcome of that first call.
 */
package com.landavo.app.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object SessionStore {
    /**
     * Names the plain file, which serves both as the fallback store and as the source for
     * migration.
     */
    const val PREFS = "landavo_session"
    private const val ENC_PREFS = "landavo_session_enc"
    const val KEY_PROFILE_ID = "profile_id"
    const val KEY_USERNAME = "username"

    // The session (profile id + username) is stored encrypted at rest with an
    // Android-Keystore-backed key. If it cannot be created on a given device, we
    // fall back to the plain preferences so the app keeps working.
    private var encPrefs: SharedPreferences? = null
    /**
     * Because of this flag the encrypted open runs only once, so after a failed open the plain
     * file stays in use until the process restarts.
     */
    private var encAttempted = false

    // Status of where this installation's session actually lives. encryptionActive
    // means EncryptedSharedPreferences opened; migrationFailed means moving a plaintext
    // session into the encrypted store threw.
    @Volatile
    var encryptionActive: Boolean = false
        private set
    @Volatile
    var migrationFailed: Boolean = false
        private set

    /**
     * Any error while building the key or creating the store yields null, which prefs treats as
     * the signal to fall back.
     */
    private fun open(context: Context): SharedPreferences? = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            ENC_PREFS,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (_: Throwable) {
        null
    }

    /**
     * Synchronized so that concurrent first calls open the store and migrate only once.
     */
    @Synchronized
    fun prefs(context: Context): SharedPreferences {
        if (!encAttempted) {
            encAttempted = true
            encPrefs = open(context)
            encryptionActive = encPrefs != null
            // First run with encryption after an earlier plaintext install: carry the
            // existing session across into the empty encrypted store, then remove the
            // plaintext copy.
            val ep = encPrefs
            if (ep != null) {
                val legacy = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val legacyId = legacy.getString(KEY_PROFILE_ID, null)
                // Migration runs only when the plain file holds a non-blank id and the encrypted
                // store has none, so an existing encrypted session is never overwritten.
                if (!legacyId.isNullOrBlank() && ep.getString(KEY_PROFILE_ID, null).isNullOrBlank()) {
                    try {
                        ep.edit()
                            .putString(KEY_PROFILE_ID, legacyId)
                            .putString(KEY_USERNAME, legacy.getString(KEY_USERNAME, null))
                            .apply()
                        // The plain keys are removed only when the encrypted edit above did not
                        // throw.
                        legacy.edit().remove(KEY_PROFILE_ID).remove(KEY_USERNAME).apply()
                    } catch (_: Throwable) {
                        migrationFailed = true
                    }
                }
            }
        }
        // encPrefs is null exactly when the open failed, and in that case the plain file is
        // returned.
        return encPrefs ?: context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Blank values count as absent, so a session saved with an empty username makes getUsername
     * return null.
     */
    fun getProfileId(context: Context): String? =
        prefs(context).getString(KEY_PROFILE_ID, null)?.takeIf { it.isNotBlank() }

    fun getUsername(context: Context): String? =
        prefs(context).getString(KEY_USERNAME, null)?.takeIf { it.isNotBlank() }

    fun saveSession(context: Context, profileId: String, username: String) {
        prefs(context).edit()
            .putString(KEY_PROFILE_ID, profileId)
            .putString(KEY_USERNAME, username)
            .apply()
    }

    // Wipe the local session from BOTH stores (encrypted + plain) so a logout is
    // total even if one store is unusable.
    fun clear(context: Context) {
        // Each wipe is wrapped on its own so that a failure in one store does not skip the others.
        try { prefs(context).edit().clear().apply() } catch (_: Throwable) {}
        try { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Throwable) {}
        // Opens the file behind the encrypted store by name, so its entries are wiped even when
        // the encrypted store could not be opened; an open one keeps the keysets stored in that
        // file, which its own clear above leaves in place.
        if (encPrefs == null) try { context.getSharedPreferences(ENC_PREFS, Context.MODE_PRIVATE).edit().clear().apply() } catch (_: Throwable) {}
    }
}
