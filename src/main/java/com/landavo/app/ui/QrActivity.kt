/*
 * Builds, in code, a screen that shows the user's invite link as a QR bitmap with buttons to copy
 * it and the public link, and that scans other users' QR codes with the camera. Scanning runs
 * through a chain of steps: onScanClicked checks the camera permission, startScan creates a
 * background HandlerThread, a YUV ImageReader and opens the camera, and startPreview feeds the
 * TextureView and the reader from one repeating request. Each frame reaches tryDecode on the
 * background thread, and the first text it decodes is posted to onScanned on the UI thread, which
 * checks it is an invite and asks for consent. The camera objects, the thread and the scanning
 * flag are shared state that only stopScan tears down; it runs on user stop, on pause, on camera
 * errors and after a hit.
 */
package com.landavo.app.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.landavo.app.data.AppTheme
import com.landavo.app.data.SessionStore

/**
 * Pantalla de QR / invitación.
 *
 * - Muestra el QR de mi invitación personal, mi enlace de invitación y el
 *   enlace público, con botones para copiarlos.
 * - Permite escanear el QR de otro usuario con la cámara aquí mismo (ZXing), y
 *   al leer una invitación pide el consentimiento con InviteHelper.showConsent.
 */
class QrActivity : AppCompatActivity() {

  /**
   * Stays empty until onCreate reads the session; with no stored username the activity finishes
   * before any view is built.
   */
  private var meUsername: String = ""

  private lateinit var ivQr: ImageView
  private lateinit var tvInviteLink: TextView
  private lateinit var tvPublicLink: TextView
  private lateinit var textureView: TextureView
  private lateinit var btnScan: Button
  private lateinit var btnStopScan: Button
  private lateinit var tvScanResult: TextView

  /**
   * Handler+Thread en segundo plano dedicados a la cámara (preview + image
   * reader), para no mover ni bloquear JAMÁS el hilo de la UI.
   */
  private var bgThread: HandlerThread? = null
  /**
   * Camera state callbacks, the image listener and the repeating request all run on this handler;
   * it is created in startScan and nulled in stopScan.
   */
  private var bgHandler: Handler? = null
  private var cameraDevice: CameraDevice? = null
  private var captureSession: CameraCaptureSession? = null
  private var imageReader: ImageReader? = null
  /**
   * Set true in startScan and cleared after a successful decode and in stopScan; tryDecode ignores
   * every frame while it is false, so frames already queued after a hit are dropped.
   */
  @Volatile private var scanning = false

  /** Anti-acaparado: decodificar en este mismo hilo, pero sin saturarlo. */
  private var lastScanAttemptMs = 0L

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    AppTheme.applyTo(this)

    // Returning here skips all view setup, so nothing below runs without a username.
    meUsername = SessionStore.getUsername(this) ?: run {
      finish()
      return
    }

    val scroll = ScrollView(this)
    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(28, 28, 28, 28)
    }
    scroll.addView(root)
    setContentView(scroll)

    root.addView(TextView(this).apply {
      text = "Mi QR e invitación"
      textSize = 22f
      setTypeface(null, android.graphics.Typeface.BOLD)
    })

    root.addView(TextView(this).apply {
      text = "@$meUsername"
      textSize = 16f
      setPadding(0, 8, 0, 16)
    })

    ivQr = ImageView(this)
    root.addView(ivQr)
    // Must come after ivQr and meUsername are assigned, since renderQr reads both.
    renderQr()

    tvInviteLink = TextView(this).apply {
      text = InviteHelper.inviteUrl(meUsername)
      textSize = 14f
      setPadding(0, 16, 0, 4)
    }
    root.addView(tvInviteLink)

    root.addView(Button(this).apply {
      text = "📋 Copiar mi invitación"
      setOnClickListener {
        copy("invitación", InviteHelper.inviteUrl(meUsername))
      }
    })

    tvPublicLink = TextView(this).apply {
      text = InviteHelper.publicUrl()
      textSize = 14f
      setPadding(0, 16, 0, 4)
    }
    root.addView(tvPublicLink)

    root.addView(Button(this).apply {
      text = "📋 Copiar enlace público (#unete)"
      setOnClickListener {
        copy("enlace público", InviteHelper.publicUrl())
      }
    })

    root.addView(TextView(this).apply {
      text = "Escanear QR de otro usuario"
      textSize = 18f
      setTypeface(null, android.graphics.Typeface.BOLD)
      setPadding(0, 32, 0, 8)
    })

    // Hidden until a scan starts; it spans the full width at a fixed height of 640 px.
    textureView = TextureView(this).apply {
      visibility = View.GONE
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        640,
      )
    }
    root.addView(textureView)

    tvScanResult = TextView(this).apply {
      textSize = 15f
      setPadding(0, 8, 0, 8)
    }
    root.addView(tvScanResult)

    btnScan = Button(this).apply {
      text = "📷 Escanear QR"
      setOnClickListener { onScanClicked() }
    }
    root.addView(btnScan)

    btnStopScan = Button(this).apply {
      text = "Parar escaneo"
      visibility = View.GONE
      setOnClickListener { stopScan() }
    }
    root.addView(btnStopScan)

    root.addView(Button(this).apply {
      text = "Cerrar"
      setOnClickListener { finish() }
    })
  }

  override fun onPause() {
    super.onPause()
    // Releases the camera whenever the screen leaves the foreground; scanning does not resume on
    // its own, the user must tap the scan button again.
    stopScan()
  }

  private fun copy(label: String, text: String) {
    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(this, "Copiado ✅", Toast.LENGTH_SHORT).show()
  }

  /** Pinta el QR con la URL de mi invitación. */
  private fun renderQr() {
    // Any encoding failure hides the image view and shows the exception in a toast instead of
    // crashing the screen.
    runCatching {
      val text = InviteHelper.inviteUrl(meUsername)
      val size = 512
      val matrix = com.google.zxing.MultiFormatWriter().encode(
        text,
        com.google.zxing.BarcodeFormat.QR_CODE,
        size,
        size,
      )
      // Only black and white pixels are written, so RGB_565 is enough and uses half the memory of
      // ARGB_8888; the loop below makes 512 × 512 = 262,144 setPixel calls.
      val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
      for (y in 0 until size) {
        for (x in 0 until size) {
          // A set bit in the matrix marks a dark module.
          bmp.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
      }
      ivQr.setImageBitmap(bmp)
    }.onFailure {
      ivQr.visibility = View.GONE
      Toast.makeText(this, "No se pudo generar el QR: $it", Toast.LENGTH_LONG).show()
    }
  }

  private fun onScanClicked() {
    val granted = ContextCompat.checkSelfPermission(
      this,
      Manifest.permission.CAMERA,
    ) == PackageManager.PERMISSION_GRANTED
    // With the permission already granted the scan starts at once; otherwise the launcher asks,
    // and its callback starts the scan only if the user accepts.
    if (granted) startScan() else requestCamera.launch(Manifest.permission.CAMERA)
  }

  /**
   * Registered as a property initializer, so it exists before the activity starts, which
   * registerForActivityResult requires.
   */
  private val requestCamera = registerForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { ok ->
    if (ok) startScan()
    else Toast.makeText(this, "Sin permiso a la cámara no se puede escanear el QR.", Toast.LENGTH_LONG).show()
  }

  @Suppress("DEPRECATION")
  private fun startScan() {
    val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
    val facing = android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK
    // Picks the first back-facing camera; if there is none it falls back to the first camera of
    // any facing, and id is null only when the list is empty.
    val id = manager.cameraIdList.firstOrNull { camId ->
      val ch = manager.getCameraCharacteristics(camId)
      ch.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING) == facing
    } ?: manager.cameraIdList.firstOrNull()
    if (id == null) {
      Toast.makeText(this, "Este teléfono no tiene cámara.", Toast.LENGTH_LONG).show()
      return
    }

    // Hilo de fondo para la cámara: preview y procesado JAMÁS en el hilo de UI.
    bgThread = HandlerThread("qr-scan").also { it.start() }
    bgHandler = Handler(bgThread!!.looper)

    // ImageReader en YUV: decodificación ZXing directa sobre el plano de
    // luminancia (Y), sin conversiones de color.
    imageReader = ImageReader.newInstance(
      640, 480, ImageFormat.YUV_420_888, 2,
    ).also { reader ->
      reader.setOnImageAvailableListener({ r ->
        val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
        // acquireLatestImage discards older queued frames, and the reader holds at most two
        // images, so each acquired image must be closed in finally or no more frames arrive.
        try {
          tryDecode(image)
        } finally {
          image.close()
        }
      }, bgHandler)
    }

    // The UI switches to scanning mode before the camera opens; every failure path below calls
    // stopScan, which switches it back.
    textureView.visibility = View.VISIBLE
    btnScan.visibility = View.GONE
    btnStopScan.visibility = View.VISIBLE
    tvScanResult.text = "Apunta la cámara al QR…"
    scanning = true

    // Synchronous failures from openCamera are caught here; failures that happen later arrive
    // through onError or onDisconnected on bgHandler.
    runCatching {
      manager.openCamera(id, object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
          // A scan stopped while the camera was opening (e.g. the screen paused) closes it here.
          if (!scanning) { camera.close(); return }
          // Stored before startPreview so the texture listener can check that this device is still
          // the current one.
          cameraDevice = camera
          startPreview(camera)
        }

        // The delivered device is closed here too, since it may not be stored in cameraDevice yet.
        override fun onDisconnected(camera: CameraDevice) {
          camera.close()
          stopScan()
        }

        override fun onError(camera: CameraDevice, error: Int) {
          // This callback runs on the background thread, so the toast is posted to the UI thread;
          // stopScan posts its own view changes.
          runOnUiThread {
            Toast.makeText(this@QrActivity, "No se pudo abrir la cámara (error $error).", Toast.LENGTH_LONG).show()
          }
          camera.close()
          stopScan()
        }
      }, bgHandler)
    }.onFailure {
      Toast.makeText(this, "No se pudo abrir la cámara: ${it.message}", Toast.LENGTH_LONG).show()
      stopScan()
    }
  }

  private fun startPreview(camera: CameraDevice) {
    // Right after being made visible the TextureView may not have a SurfaceTexture yet; in that
    // case a listener waits for it and retries once.
    val surfaceTexture = textureView.surfaceTexture ?: run {
      // Aún no listo: esperar a que la textura esté disponible.
      textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
          textureView.surfaceTextureListener = null
          // The camera may have been closed or replaced in the meantime; comparing it with
          // cameraDevice keeps a stale device from starting a preview.
          if (cameraDevice == camera) startPreview(camera)
        }
        override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
        override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean = true
        override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
      }
      return
    }
    // Matches the 640×480 size of the ImageReader, so the preview and the decoder get the same
    // resolution.
    surfaceTexture.setDefaultBufferSize(640, 480)
    val previewSurface = Surface(surfaceTexture)
    // imageReader is null if stopScan already ran; then no session is created.
    val readerSurface = imageReader?.surface ?: return
    // Both surfaces are targets of one request, so every frame shown in the preview also reaches
    // the decoder.
    val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
      addTarget(previewSurface)
      addTarget(readerSurface)
      set(android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE,
        android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
      )
    }
    @Suppress("DEPRECATION")
    camera.createCaptureSession(
      listOf(previewSurface, readerSurface),
      object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
          // Kept so stopScan can close it; a failure of setRepeatingRequest, for example on a
          // session already closed, is silently ignored.
          captureSession = session
          runCatching {
            session.setRepeatingRequest(builder.build(), null, bgHandler)
          }
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
          runOnUiThread {
            Toast.makeText(this@QrActivity, "No se pudo iniciar la vista previa de la cámara.", Toast.LENGTH_LONG).show()
          }
          stopScan()
        }
      },
      bgHandler,
    )
  }

  /** Decodifica el plano Y del último cuadro buscando un QR. */
  private fun tryDecode(image: Image) {
    // Frames still arriving after a hit or after stopScan return here without work.
    if (!scanning) return
    val now = System.currentTimeMillis()
    // At 30 fps frames are about 33 ms apart, so only roughly one frame in three gets decoded.
    if (now - lastScanAttemptMs < 100) return // ~10 intentos/s como mucho
    lastScanAttemptMs = now

    val width = image.width
    val height = image.height
    val plane = image.planes[0]
    val buffer = plane.buffer
    val rowStride = plane.rowStride
    // Copiar solo los width x height bytes útiles del plano Y (descartando el
    // padding de fila que ponen algunos dispositivos).
    val yBytes = ByteArray(width * height)
    // The row buffer is one stride wide: with width 640 and rowStride 704, each read takes 704
    // bytes and only the first 640 are copied into yBytes.
    val rowBuf = ByteArray(rowStride)
    buffer.rewind()
    var off = 0
    for (y in 0 until height) {
      // La última fila puede venir sin padding: no leer más de lo que queda.
      buffer.get(rowBuf, 0, minOf(rowStride, buffer.remaining()))
      System.arraycopy(rowBuf, 0, yBytes, off, width)
      off += width
    }

    // decodeYuv returns null both when no QR is found and on any decoder error.
    val normal = decodeYuv(yBytes, width, height)
    // Probar también rotado 90° por si el QR viene de lado.
    val decoded = normal ?: decodeYuv(rotateYuv90(yBytes, width, height), height, width)
    if (decoded != null) {
      // Cleared on the background thread before posting, so frames decoded while onScanned is
      // still pending are ignored.
      scanning = false
      runOnUiThread { onScanned(decoded) }
    }
  }

  private fun decodeYuv(yBytes: ByteArray, w: Int, h: Int): String? {
    return runCatching {
      // Uses the first w×h bytes as luminance, cropped from (0,0) at full size and not mirrored.
      val source = com.google.zxing.PlanarYUVLuminanceSource(
        yBytes, w, h, 0, 0, w, h, false,
      )
      val bitmap = com.google.zxing.BinaryBitmap(
        com.google.zxing.common.HybridBinarizer(source),
      )
      val hints = java.util.EnumMap<com.google.zxing.DecodeHintType, Any>(
        com.google.zxing.DecodeHintType::class.java,
      ).apply {
        // TRY_HARDER makes ZXing spend more time per frame to find codes it would otherwise miss.
        put(com.google.zxing.DecodeHintType.TRY_HARDER, true)
        put(
          com.google.zxing.DecodeHintType.POSSIBLE_FORMATS,
          listOf(com.google.zxing.BarcodeFormat.QR_CODE),
        )
      }
      // QRCodeReader throws when there is no code or it cannot be read; runCatching turns every
      // such case into null.
      com.google.zxing.qrcode.QRCodeReader().decode(bitmap, hints).text
    }.getOrNull()
  }

  /** Rota un plano YUV 90° (para QR escaneados de lado). */
  private fun rotateYuv90(src: ByteArray, w: Int, h: Int): ByteArray {
    val dst = ByteArray(src.size)
    for (y in 0 until h) {
      for (x in 0 until w) {
        // Clockwise rotation into a plane h wide: with w=3 and h=2, the source pixel (x=0,y=0)
        // lands at index 0*2+1 = 1, which is the top-right of the new 2-wide row.
        dst[x * h + (h - 1 - y)] = src[y * w + x]
      }
    }
    // nuevo ancho = h, nuevo alto = w
    return dst
  }

  private fun onScanned(text: String) {
    // The camera is released first, whether or not the text turns out to be an invite.
    stopScan()
    val username = InviteHelper.parseInvite(text)
    // A null from parseInvite is treated as "not an invite" and ends the flow here.
    if (username == null) {
      tvScanResult.text = "Ese QR no es una invitación de LandaVo."
      Toast.makeText(this, "Ese QR no es una invitación de LandaVo.", Toast.LENGTH_LONG).show()
      return
    }
    // Scanning your own code is rejected before any consent dialog is shown.
    if (username == meUsername) {
      tvScanResult.text = "Ese es tu propio QR."
      Toast.makeText(this, "Ese es tu propio QR.", Toast.LENGTH_SHORT).show()
      return
    }
    tvScanResult.text = "Invitación de @$username"
    // The consent step receives this activity and its lifecycleScope together with the scanned
    // username.
    InviteHelper.showConsent(this, lifecycleScope, username)
  }

  /**
   * Can be called several times in a row, for example from onError and then onPause: each close is
   * wrapped in runCatching and each reference is nulled, so later calls find nothing to close. The
   * session is closed before the device, and the reader before the thread stops.
   */
  private fun stopScan() {
    scanning = false
    runCatching { captureSession?.close() }
    captureSession = null
    runCatching { cameraDevice?.close() }
    cameraDevice = null
    // The reader is closed on the background thread, after any frame it is decoding.
    imageReader?.let { r -> bgHandler?.post { runCatching { r.close() } } }
    imageReader = null
    // quitSafely lets messages already queued on the looper finish before the thread stops.
    runCatching { bgThread?.quitSafely() }
    bgThread = null
    bgHandler = null
    // stopScan is also called from camera callbacks on the background thread, so view changes are
    // posted to the UI thread; on the UI thread they run immediately.
    runOnUiThread {
      textureView.visibility = View.GONE
      btnScan.visibility = View.VISIBLE
      btnStopScan.visibility = View.GONE
    }
  }
}
