/*
 * Builds the status composer in code and publishes through StatusRepository.createStatus. The
 * screen keeps the choices (text, background colour, an optional photo and an optional song) in
 * fields and shows them in a preview card; nothing is sent until Publicar is pressed. A photo makes
 * the status kind "photo", otherwise it is "text". A status with no text, no photo and no song is
 * refused before any request. The screen finishes once the status is stored, and the chat list
 * reloads its strip when it resumes.
 */
package com.landavo.app.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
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
import com.landavo.app.data.SessionStore
import com.landavo.app.data.StatusRepository
import com.landavo.app.data.TonePlayer
import com.landavo.app.data.Tones

import kotlinx.coroutines.launch

/**
 * Publicar un estado (24 h): texto sobre un color de fondo, o una foto con texto, y
 * opcionalmente una canción (tono del catálogo o audio subido).
 */
class StatusActivity : AppCompatActivity() {

    private var meId = ""

    /** Color elegido; empieza en el primero de StatusRepository.COLORS. */
    private var bgColor = StatusRepository.COLORS.first()
    /** JPEG ya reducido a STATUS_PHOTO_MAX_PX; null = estado de texto. */
    private var photoBytes: ByteArray? = null
    private var music: StatusRepository.StatusMusic? = null
    private var publishing = false

    private lateinit var tvPreview: TextView
    private lateinit var ivPhoto: ImageView
    private lateinit var etText: EditText
    private lateinit var btnPhoto: Button
    private lateinit var btnMusic: Button
    private lateinit var btnPublish: Button
    private lateinit var progress: ProgressBar

    // Selector de imagen del teléfono para la foto del estado.
    private val pickPhoto: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri ?: return@registerForActivityResult
            onPhotoPicked(uri)
        }

    // Selector de audio del teléfono para la música del estado.
    private val pickAudio: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri ?: return@registerForActivityResult
            onAudioPicked(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppTheme.applyTo(this)
        // Without a signed-in profile there is no author for the status, so the screen closes
        // before building any view.
        meId = SessionStore.getProfileId(this) ?: run { finish(); return }

        val scroll = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
        }
        scroll.addView(root)

        root.addView(TextView(this).apply {
            text = "Nuevo estado"
            textSize = 18f; setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 16)
        })

        // Vista previa: la foto (si hay) y el texto sobre el color elegido.
        ivPhoto = ImageView(this).apply {
            visibility = View.GONE
            adjustViewBounds = true
            setPadding(0, 0, 0, 16)
        }
        root.addView(ivPhoto)

        tvPreview = TextView(this).apply {
            textSize = 22f
            gravity = Gravity.CENTER
            setPadding(16, 48, 16, 48)
            setTextColor(Color.WHITE)
        }
        root.addView(tvPreview)

        etText = EditText(this).apply {
            hint = "Escribe tu estado…"
            minLines = 2
            addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: android.text.Editable?) { renderPreview() }
            })
        }
        root.addView(etText)

        root.addView(TextView(this).apply { text = "Color de fondo"; setPadding(0, 16, 0, 8) })
        val colors = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val size = (40 * resources.displayMetrics.density).toInt()
        val gap = (6 * resources.displayMetrics.density).toInt()
        for (c in StatusRepository.COLORS) {
            colors.addView(View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor(c))
                }
                contentDescription = c
                setOnClickListener { bgColor = c; renderPreview() }
            }, LinearLayout.LayoutParams(size, size).apply { setMargins(gap, 0, gap, 0) })
        }
        root.addView(HorizontalScrollView(this).apply { addView(colors) })

        btnPhoto = Button(this).apply { setOnClickListener { onPhotoButton() } }
        root.addView(btnPhoto)

        btnMusic = Button(this).apply { setOnClickListener { showMusicPicker() } }
        root.addView(btnMusic)

        progress = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(progress)

        btnPublish = Button(this).apply { text = "Publicar estado"; setOnClickListener { publish() } }
        root.addView(btnPublish)

        root.addView(Button(this).apply { text = "Cancelar"; setOnClickListener { finish() } })

        setContentView(scroll)
        renderPreview()
    }

    /** Silences any tone or temp audio left playing from the song preview. */
    override fun onDestroy() { super.onDestroy(); TonePlayer.stopAll() }

    /** Refreshes the preview card and the labels of the photo and music buttons. */
    private fun renderPreview() {
        val text = etText.text.toString()
        if (photoBytes != null) {
            tvPreview.setBackgroundColor(Color.TRANSPARENT)
            tvPreview.setTextColor(AppTheme.current(this).text)
            tvPreview.text = text
            btnPhoto.text = "🗑️ Quitar foto"
        } else {
            tvPreview.setBackgroundColor(Color.parseColor(bgColor))
            tvPreview.setTextColor(Color.WHITE)
            // Same placeholder the viewer shows for a text status without text.
            tvPreview.text = text.ifBlank { "🎵" }
            btnPhoto.text = "📷 Añadir foto"
        }
        btnMusic.text = when (val m = music) {
            null -> "🎵 Añadir música"
            else -> "🎵 " + musicLabel(m) + " (cambiar)"
        }
    }

    private fun musicLabel(m: StatusRepository.StatusMusic): String =
        if (m.type == "upload") m.name ?: "Audio"
        else (Tones.SYNTH + Tones.MELODIES).firstOrNull { it.first == m.id }?.second ?: (m.id ?: "Tono")

    private fun onPhotoButton() {
        if (photoBytes != null) {
            photoBytes = null
            ivPhoto.setImageDrawable(null)
            ivPhoto.visibility = View.GONE
            renderPreview()
        } else {
            pickPhoto.launch("image/*")
        }
    }

    /** Reads the picked image and shrinks it to STATUS_PHOTO_MAX_PX before keeping it. */
    private fun onPhotoPicked(uri: Uri) {
        val raw = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (raw == null) {
            Toast.makeText(this, "No pude leer esa foto.", Toast.LENGTH_SHORT).show()
            return
        }
        val bytes = ImageUtils.resizeJpeg(raw, maxDim = StatusRepository.STATUS_PHOTO_MAX_PX, quality = 80) ?: raw
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bmp == null) {
            Toast.makeText(this, "No pude leer esa foto.", Toast.LENGTH_SHORT).show()
            return
        }
        photoBytes = bytes
        ivPhoto.setImageBitmap(bmp)
        ivPhoto.visibility = View.VISIBLE
        renderPreview()
    }

    /** Catalogue tones and melodies, then uploading an audio file, then no music. */
    private fun showMusicPicker() {
        val tones = Tones.SYNTH + Tones.MELODIES
        val items = tones.map { it.second } + listOf("📁 Subir un audio…", "🚫 Sin música")
        AlertDialog.Builder(this)
            .setTitle("Música del estado")
            .setItems(items.toTypedArray()) { _, which ->
                when {
                    which < tones.size -> {
                        val id = tones[which].first
                        music = StatusRepository.StatusMusic("tone", id = id)
                        // A short listen of the chosen tone, as the viewer plays it.
                        TonePlayer.playSynth(TonePlayer.toneSteps(id), false, 1)
                        renderPreview()
                    }
                    which == tones.size -> pickAudio.launch("audio/*")
                    else -> { TonePlayer.stopAll(); music = null; renderPreview() }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Keeps the picked audio as a data URL inside the status, refusing files over
     * STATUS_MAX_MUSIC_BYTES.
     */
    private fun onAudioPicked(uri: Uri) {
        val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        if (bytes == null) {
            Toast.makeText(this, "No pude leer ese audio.", Toast.LENGTH_SHORT).show()
            return
        }
        if (bytes.size > StatusRepository.STATUS_MAX_MUSIC_BYTES) {
            Toast.makeText(this, "Ese audio es muy grande (máx. 3,5 MB).", Toast.LENGTH_LONG).show()
            return
        }
        val mime = contentResolver.getType(uri) ?: "audio/mpeg"
        val name = runCatching {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) cursor.getString(idx) else null
                } else null
            }
        }.getOrNull() ?: "Audio"
        TonePlayer.stopAll()
        music = StatusRepository.StatusMusic(
            "upload", name = name,
            dataUrl = "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP),
        )
        renderPreview()
    }

    private fun publish() {
        if (publishing) return
        val text = etText.text.toString().trim()
        val photo = photoBytes
        // Nothing to show: the viewer needs text, a photo or a song.
        if (text.isEmpty() && photo == null && music == null) {
            Toast.makeText(this, "Escribe algo, añade una foto o música.", Toast.LENGTH_SHORT).show()
            return
        }
        publishing = true
        btnPublish.isEnabled = false
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // Si la subida falla, la foto se guarda embebida como data URL.
                val imageUrl = photo?.let {
                    val path = "status/$meId/${System.currentTimeMillis()}-${AppwriteClient.rand8()}.jpg"
                    runCatching { AppwriteClient.uploadStorage("media", path, it, "image/jpeg") }.getOrNull()
                        ?: ("data:image/jpeg;base64," + Base64.encodeToString(it, Base64.NO_WRAP))
                }
                StatusRepository.createStatus(
                    userId = meId,
                    kind = if (imageUrl != null) "photo" else "text",
                    text = text,
                    bgColor = bgColor,
                    imageUrl = imageUrl,
                    music = music,
                )
                TonePlayer.stopAll()
                Toast.makeText(this@StatusActivity, "Estado publicado ✅", Toast.LENGTH_SHORT).show()
                finish()
            } catch (_: Exception) {
                Toast.makeText(this@StatusActivity, "No se pudo publicar el estado.", Toast.LENGTH_LONG).show()
                publishing = false
                btnPublish.isEnabled = true
                progress.visibility = View.GONE
            }
        }
    }
}
