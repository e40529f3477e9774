/*
 * Runs the app for a person to look at, rather than checking behaviour. It starts its own stub
 * server, points the settings at it and prints its URL. It then launches whichever Activity the
 * manifest names as launcher, runs the main looper and saves a PNG of the drawn window. The file
 * path comes from the landavo.screenshot system property and defaults to target/screen.png.
 */
package com.landavo.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.landavo.stubs.server.StubServer
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): starts the server replacement of stubs/, then the real LandaVoApp,
 * launches the manifest's launcher Activity, runs its main looper and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        private var server: StubServer? = null

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StubServer().start().also { it.applySettings() }
            println("stub server at ${server!!.baseUrl()}")
        }

        @AfterClass @JvmStatic
        fun stopServer() { server?.close() }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The Activity class is loaded from the launch intent's component name, so changing the
        // launcher in the manifest needs no edit here.
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // maxOf with 1 keeps the bitmap at least 1×1, because createBitmap rejects a width or
        // height of zero when the decor view has no size.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("landavo.screenshot", "target/screen.png"))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${app.javaClass.name} started ${activity.javaClass.name}; screen written to ${out.absolutePath}")
    }
}
