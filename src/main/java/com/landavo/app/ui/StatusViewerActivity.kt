/*
 * Builds a status viewer in code from the launching intent and the signed-in profile id, then
 * fetches all statuses and keeps only the chosen user's. The screen finishes before any view is
 * built if either id is missing. show is the single place that renders a status: it clamps the
 * index, updates paging and resets the music button. The music state (player, temp file and
 * playing flag) is shared by toggleMusic, show and stopMusic. stopMusic runs before every render
 * and on destroy, so no playback outlives its status.
 */
package com.landavo.app.ui

import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.landavo.app.data.AppTheme
import com.landavo.app.data.AppwriteClient
import com.landavo.app.data.SessionStore
import com.landavo.app.data.StatusRepository
import com.landavo.app.data.TonePlayer

import java.io.File

import kotlinx.coroutines.launch

/**
 * Shows one user's active statuses one at a time, with paging, optional music
 * playback and, for own statuses, a two-tap delete.
 */
class StatusViewerActivity : AppCompatActivity() {

    /**
     * The viewed user's statuses in fetch order. After a deletion the whole list is replaced
     * rather than changed in place.
     */
    private var statuses: List<StatusRepository.EcoStatus> = emptyList()
    private var index = 0
    private lateinit var tvHeader: TextView
    private lateinit var ivPhoto: ImageView
    private lateinit var tvText: TextView
    private lateinit var btnMusic: Button
    private lateinit var btnPrev: Button
    private lateinit var btnNext: Button
    /**
     * The player and temp file for uploaded audio are owned here, and stopMusic is the only place
     * that releases the player or deletes the file.
     */
    private var musicPlayer: MediaPlayer? = null
    private var musicTempFile: File? = null
    private var musicPlaying = false
    private lateinit var btnDelete: Button
    /** Time of the first tap on Borrar; the delete only fires on a second tap within 4 s. */
    private var deleteArmedAt = 0L

    private var userId = ""
    private var userName = ""
    private var isMine = false
    private var meId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppTheme.applyTo(this)
        // Without a user id there is nothing to filter by, so the activity finishes and returns
        // before setContentView.
        userId = intent.getStringExtra(EXTRA_USER_ID) ?: run { finish(); return }
        userName = intent.getStringExtra(EXTRA_USER_NAME).orEmpty()
        isMine = intent.getBooleanExtra(EXTRA_IS_MINE, false)
        meId = SessionStore.getProfileId(this) ?: run { finish(); return }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        tvHeader = TextView(this).apply {
            textSize = 17f; setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
        }
        root.addView(tvHeader)

        ivPhoto = ImageView(this).apply {
            visibility = View.GONE
            adjustViewBounds = true
            setPadding(0, 16, 0, 16)
        }
        root.addView(ivPhoto)

        tvText = TextView(this).apply {
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(16, 32, 16, 32)
        }
        root.addView(tvText)

        val nav = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // Both buttons pass an unclamped index, because show clamps it and also disables these
        // buttons at the ends.
        btnPrev = Button(this).apply { text = "‹ Anterior"; setOnClickListener { show(index - 1) } }
        btnNext = Button(this).apply { text = "Siguiente ›"; setOnClickListener { show(index + 1) } }
        nav.addView(btnPrev); nav.addView(btnNext)
        root.addView(nav)

        btnMusic = Button(this).apply {
            text = "▶ Escuchar música"
            visibility = View.GONE
            setOnClickListener { toggleMusic() }
        }
        root.addView(btnMusic)

        // Only shown for own statuses.
        btnDelete = Button(this).apply {
            text = "🗑️ Borrar este estado"
            visibility = if (isMine) View.VISIBLE else View.GONE
            setOnClickListener { askDelete() }
        }
        root.addView(btnDelete)

        root.addView(Button(this).apply { text = "Cerrar"; setOnClickListener { finish() } })

        setContentView(root)
        loadStatuses()
    }

    /**
     * Releases the media player, stops synth tones and removes any temp audio file when the screen
     * goes away.
     */
    override fun onDestroy() { super.onDestroy(); stopMusic() }

    private fun loadStatuses() {
        lifecycleScope.launch {
            // A failed fetch shows a toast and closes the screen. The filtering and rendering
            // below have their own catch, so a failure there also closes the screen instead of
            // crashing.
            val all = try { StatusRepository.listStatuses() } catch (_: Exception) {
                Toast.makeText(this@StatusViewerActivity, "No se pudieron cargar los estados.", Toast.LENGTH_LONG).show()
                finish(); return@launch
            }
            try {
                statuses = all.filter { it.user_id == userId }
                // Close if the user has no statuses left.
                if (statuses.isEmpty()) {
                    Toast.makeText(this@StatusViewerActivity,
                        "Ya no hay estados de $userName.", Toast.LENGTH_SHORT).show()
                    finish(); return@launch
                }
                show(0)
            } catch (_: Exception) {
                Toast.makeText(this@StatusViewerActivity, "No se pudieron cargar los estados.", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private fun show(i: Int) {
        if (statuses.isEmpty()) return
        // Stopping first means that paging away from a status always silences its music and
        // deletes its temp file.
        stopMusic()
        // With 3 statuses, show(-1) gives index 0 and show(3) gives index 2.
        index = i.coerceIn(0, statuses.size - 1)
        val s = statuses[index]

        val remaining = s.remainingMs()
        // Integer division rounds down. For example, 5_400_000 ms gives "Quedan ~1 h", 1_800_000
        // ms gives "Quedan 30 min", and zero or less gives "caducado".
        val left = when {
            remaining <= 0 -> "caducado"
            remaining >= 3_600_000 -> "Quedan ~${remaining / 3_600_000} h"
            else -> "Quedan ${remaining / 60_000} min"
        }
        tvHeader.text = "$userName · ${index + 1}/${statuses.size} · $left"
        btnPrev.isEnabled = index > 0
        btnNext.isEnabled = index < statuses.size - 1

        // If safeUrl returns an empty string, even a photo status falls back to the coloured text
        // card.
        val imageUrl = AppwriteClient.safeUrl(s.image_url)
        if (s.kind == "photo" && imageUrl.isNotEmpty()) {
            ivPhoto.visibility = View.VISIBLE
            // The bitmap loads in a coroutine. A null result leaves the view showing whatever
            // image it already held, and a load that ends after paging away paints nothing.
            lifecycleScope.launch {
                ImageUtils.loadBitmap(imageUrl)?.let { if (statuses.getOrNull(index) === s) ivPhoto.setImageBitmap(it) }
            }
            tvText.text = s.text()
            tvText.setBackgroundColor(Color.TRANSPARENT)
        } else {
            ivPhoto.visibility = View.GONE
            tvText.text = s.text().ifBlank { "🎵" }
            // An unparsable bg_color falls back to the same green as a missing one, instead of
            // throwing.
            tvText.setBackgroundColor(try {
                Color.parseColor(s.bg_color ?: "#22c55e")
            } catch (_: Throwable) { Color.parseColor("#22c55e") })
            tvText.setTextColor(Color.WHITE)
        }

        // The label and flag are reset here because stopMusic has already stopped any playback.
        if (s.music != null) {
            btnMusic.visibility = View.VISIBLE
            btnMusic.text = "▶ Escuchar música"
            musicPlaying = false
        } else {
            btnMusic.visibility = View.GONE
        }
    }

    /** Plays or stops the current status's music — a synth tone or uploaded audio. */
    private fun toggleMusic() {
        if (musicPlaying) {
            stopMusic(); btnMusic.text = "▶ Escuchar música"; return
        }
        val s = statuses.getOrNull(index) ?: return
        val music = s.music ?: return
        when (music.type) {
            "tone" -> {
                // A missing tone id defaults to "ding-dong". The flag is set at once because this
                // branch has no prepared callback to wait for.
                TonePlayer.playSynth(TonePlayer.toneSteps(music.id ?: "ding-dong"), false, 1)
                musicPlaying = true
                btnMusic.text = "⏹ Parar música"
            }
            "upload" -> {
                val url = AppwriteClient.safeUrl(music.dataUrl)
                if (url.isEmpty()) { Toast.makeText(this, "Música no disponible.", Toast.LENGTH_SHORT).show(); return }
                try {
                    MediaPlayer().apply {
                        // Stored first, so that stopMusic can release it even if setting the source
                        // fails or preparation never finishes.
                        musicPlayer = this
                        // Inline data: URLs are decoded and written to one fixed cache file, which
                        // stopMusic deletes later. Any other URL is handed straight to the player.
                        if (url.startsWith("data:", ignoreCase = true)) {
                            val bytes = ImageUtils.dataUrlBytes(url) ?: throw IllegalArgumentException("audio")
                            val f = File(cacheDir, "status-music.tmp"); f.writeBytes(bytes); musicTempFile = f
                            setDataSource(f.absolutePath)
                        } else setDataSource(url)
                        setOnCompletionListener {
                            musicPlaying = false; btnMusic.text = "▶ Escuchar música"
                        }
                        setOnErrorListener { _, _, _ ->
                            musicPlaying = false; btnMusic.text = "▶ Escuchar música"; true
                        }
                        // prepareAsync returns at once. The playing flag and the stop label change
                        // only when the prepared listener calls start.
                        prepareAsync()
                        setOnPreparedListener { start(); musicPlaying = true; btnMusic.text = "⏹ Parar música" }
                    }
                } catch (_: Throwable) {
                    // This catch covers exceptions thrown while decoding or setting the source or
                    // starting preparation; the player is released. Later playback errors go to
                    // the error listener, which resets the button instead.
                    stopMusic()
                    Toast.makeText(this, "No se pudo reproducir la música.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun askDelete() {
        val now = System.currentTimeMillis()
        // Taps more than 4000 ms apart only arm the delete; because deleteArmedAt starts at 0, the
        // first tap always arms. For example, taps at 10_000 and 12_500 ms delete, while taps at
        // 10_000 and 15_000 ms just re-arm.
        if (now - deleteArmedAt > 4000) {
            deleteArmedAt = now
            btnDelete.text = "¿Seguro? Toca de nuevo para borrar"
            Toast.makeText(this, "Toca de nuevo para borrar este estado.", Toast.LENGTH_SHORT).show()
            return
        }
        val s = statuses.getOrNull(index) ?: return
        // Disarming before the request means a later tap has to arm the delete again.
        deleteArmedAt = 0L
        btnDelete.text = "🗑️ Borrar este estado"
        lifecycleScope.launch {
            try {
                // The status is captured before launch, so paging while the request runs still
                // deletes the one that was on screen.
                StatusRepository.deleteStatus(s.id)
                Toast.makeText(this@StatusViewerActivity, "Estado borrado.", Toast.LENGTH_SHORT).show()
                statuses = statuses.filter { it.id != s.id }
                // After removal, the same index points to the next status. When the deleted status
                // was the last one, coerceAtMost steps back: deleting 3 of 3 shows 2 of 2.
                if (statuses.isEmpty()) finish() else show(index.coerceAtMost(statuses.size - 1))
            } catch (_: Throwable) {
                Toast.makeText(this@StatusViewerActivity, "No se pudo borrar el estado.", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun stopMusic() {
        TonePlayer.stopAll()
        // Each teardown step catches its own exception, so one failure does not skip the release,
        // the file deletion or the flag reset.
        try { musicPlayer?.stop() } catch (_: Throwable) {}
        try { musicPlayer?.release() } catch (_: Throwable) {}
        musicPlayer = null
        try { musicTempFile?.delete() } catch (_: Throwable) {}
        musicTempFile = null
        musicPlaying = false
    }

    /**
     * Intent extra keys read in onCreate. A caller must supply EXTRA_USER_ID; the name and
     * ownership flag fall back to empty and false.
     */
    companion object {
        const val EXTRA_USER_ID = "user_id"
        const val EXTRA_USER_NAME = "user_name"
        const val EXTRA_IS_MINE = "is_mine"
    }
}
