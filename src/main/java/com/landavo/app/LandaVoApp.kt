/*
 * Sets up process-wide services when the application starts and tracks whether any Activity is
 * visible, which drives the PIN lock. On create it chains a crash recorder in front of the
 * previous uncaught handler and records the previous exit reason. It then sends any saved crash
 * and bootstraps push on background IO coroutines, initializes Firebase and starts the call inbox,
 * each guarded so one failure does not stop startup. A lifecycle callback counts started
 * Activities: when the count falls to zero it arms the lock if a PIN and a profile exist and the
 * Activity is not being recreated, and when it next rises from zero it opens LockActivity if the
 * lock is armed.
 */
package com.landavo.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.landavo.app.call.CallInbox
import com.landavo.app.data.CrashReporter
import com.landavo.app.data.ExitReasons
import com.landavo.app.data.LocalStore
import com.landavo.app.data.SessionStore
import com.landavo.app.push.LandaVoMessagingService
import com.landavo.app.ui.LockActivity
import com.landavo.app.ui.LoginActivity
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Instancia global: rastrea el chat abierto y el estado de primer plano,
 * y arma el bloqueo por PIN.
 */
class LandaVoApp : Application() {
    /**
     * Counts Activities that are started and not yet stopped, so 0 to 1 means the app came to the
     * foreground and 1 to 0 means it left.
     */
    private var startedCount = 0

    override fun onCreate() {
        super.onCreate()

        // 🧯 Reporte de crashes propio: guarda el stacktrace para que el próximo
        // arranque lo envíe. El handler previo queda encadenado debajo.
        installCrashRecorder()

        // 🔎 Registro local del motivo de cierre previo.
        ExitReasons.capture(this)

        // 📤 Enviar el crash guardado, en IO y envuelto en runCatching: un fallo
        // acá no debe cerrar la app.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { CrashReporter.reportIfPending(this@LandaVoApp) }
        }

        // 🔔 Inicializar Firebase explícitamente. Si falla, la app sigue
        // funcionando (solo sin notificaciones).
        try {
            FirebaseApp.initializeApp(this)
        } catch (t: Throwable) {
            Log.w("LandaVoApp", "Firebase no inicializó; la app sigue sin push", t)
        }

        // 🔑 Preparar push en IO, best-effort.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { LandaVoMessagingService.bootstrapPush(this@LandaVoApp) }
        }

        // 📞 Central de llamadas. Envuelto: un fallo no debe tumbar el arranque.
        runCatching { CallInbox.start(this) }

        // ── Rastrear lifecycle (para el bloqueo por PIN) ──
        // Observa el estado del proceso por las Activities visibles.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: Activity) {
                // The post-increment compares the old value, so only the first Activity started
                // from the background (count 0 becomes 1) runs the lock check, and starting a
                // second Activity while one is visible does nothing.
                if (startedCount++ == 0) {
                    foreground = true
                    // Excluding LockActivity and LoginActivity stops the lock screen from
                    // relaunching itself and skips locking before login; runCatching keeps a
                    // storage error from crashing the start.
                    runCatching {
                        // Si el bloqueo está ARMADO y el PIN a nivel-app está activo,
                        // pedir PIN al volver al frente.
                        if (a !is LockActivity && a !is LoginActivity
                            && LocalStore.appLockArmed(this@LandaVoApp)
                            && LocalStore.pinEnabledCached(this@LandaVoApp)
                            && SessionStore.getProfileId(this@LandaVoApp) != null
                        ) {
                            // Started from the returning Activity's context, so the lock screen
                            // opens above it.
                            a.startActivity(Intent(a, LockActivity::class.java))
                        }
                    }
                }
            }
            override fun onActivityStopped(a: Activity) {
                // Clamped at zero so an unmatched stop cannot push the count negative, which would
                // hide the next 0 to 1 transition.
                startedCount = maxOf(0, startedCount - 1)
                if (startedCount == 0) {
                    foreground = false
                    // 🔒 Al pasar a segundo plano, ARMAR el bloqueo si hay PIN y sesión.
                    runCatching {
                        // The armed flag is stored through LocalStore, so it waits for the next
                        // return to the foreground; with no PIN or no profile id nothing is armed,
                        // nor when the Activity stops only to be recreated (e.g. on rotation).
                        if (!a.isChangingConfigurations && LocalStore.pinEnabledCached(this@LandaVoApp)
                            && SessionStore.getProfileId(this@LandaVoApp) != null) {
                            LocalStore.setAppLockArmed(this@LandaVoApp, true)
                        }
                    }
                }
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    /**
     * Instala un UncaughtExceptionHandler que guarda el stacktrace en un archivo
     * propio antes de que el proceso muera. Al siguiente arranque
     * [CrashReporter.reportIfPending] lo envía. Acotado a 64 KB. Nunca puede tirar
     * la app: limita el texto y atrapa cualquier error de disco.
     */
    private fun installCrashRecorder() {
        // Read before replacing so the new handler can hand the crash on to it afterwards.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Runs on the crashing thread, and all disk work sits inside runCatching so a write error
        // cannot replace the original throwable.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val f = java.io.File(filesDir, "last-crash.txt")
                // Once the file passes 64 KB it is deleted and started again, so it holds at most
                // 64 KB plus one entry with up to 4000 stack-trace characters.
                if (f.length() > 64 * 1024) f.delete() // acota para no llenar el disco
                f.appendText(
                    "---- ${java.util.Date()} hilo=${thread.name}\n" +
                        throwable.stackTraceToString().take(4000) + "\n"
                )
            }
            // Runs whether or not the write succeeded; when there was no previous handler, nothing
            // more happens here.
            previous?.uncaughtException(thread, throwable) // no tragarse el comportamiento normal
        }
    }

    companion object {
        /** Id del chat abierto en pantalla o null. */
        @Volatile var openChatKey: String? = null

        /** True solo mientras una Activity está visible (foreground real). */
        @Volatile var foreground: Boolean = false
            private set
    }
}
