/*
 * Shows one photo full screen, taking its URL and an optional caption from the intent extras. The
 * whole layout is built in code: a black FrameLayout holds the image, a centred spinner, a hidden
 * error text and, if a name was given, a top-left caption. The bitmap loads in a lifecycle-bound
 * coroutine and then swaps the spinner for either the image or the error text. Tapping the
 * background, the image or the error text closes the activity.
 */
package com.landavo.app.ui

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.landavo.app.data.AppwriteClient
import kotlinx.coroutines.launch

/** Visor a pantalla completa para una foto: la muestra centrada y se cierra al tocarla. */
class PhotoViewerActivity : AppCompatActivity() {

    /**
     * These are the intent extra keys callers must use to pass the photo URL and caption.
     */
    companion object {
        const val EXTRA_URL = "photo_url"
        const val EXTRA_NAME = "photo_name"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = AppwriteClient.safeUrl(intent.getStringExtra(EXTRA_URL))
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        // The activity closes before any view is set if the cleaned URL comes back empty.
        if (url.isEmpty()) { finish(); return }

        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            setOnClickListener { finish() }
        }
        // FIT_CENTER shows the whole photo at its own aspect ratio, letterboxed on black.
        val image = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setOnClickListener { finish() }
        }
        root.addView(image, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val loading = ProgressBar(this)
        root.addView(loading, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))

        // The error text stays hidden unless loading returns null.
        val error = TextView(this).apply {
            text = "📷 No se pudo cargar la foto"; setTextColor(Color.WHITE); textSize = 16f
            gravity = Gravity.CENTER; visibility = View.GONE
            setOnClickListener { finish() }
        }
        root.addView(error, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))

        // A blank or missing name adds no caption at all.
        if (name.isNotBlank()) {
            root.addView(TextView(this).apply {
                text = name; setTextColor(Color.WHITE); textSize = 17f; setTypeface(null, Typeface.BOLD)
                setPadding(32, 32, 32, 16)
            }, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START))
        }

        setContentView(root)

        // lifecycleScope cancels this work when the activity is destroyed, and it resumes on the
        // main thread, so the views are touched there.
        lifecycleScope.launch {
            // Pedimos una versión renderizada (no original) y, si falla, el original directo.
            val bmp = if (url.startsWith("https:", ignoreCase = true))
                // The raw URL is fetched only if the rendered 1024 version returns null. Non-https
                // URLs skip the rendered request entirely.
                ImageUtils.loadBitmap(AppwriteClient.imageRenderUrl(url, 1024))
                    ?: ImageUtils.loadBitmap(url)
            else ImageUtils.loadBitmap(url)
            // The spinner hides whatever the outcome.
            loading.visibility = View.GONE
            if (bmp != null) image.setImageBitmap(bmp) else error.visibility = View.VISIBLE
        }
    }
}
