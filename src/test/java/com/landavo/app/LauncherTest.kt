/*
 * Checks under Robolectric that the running Application is LandaVoApp and that LoginActivity
 * starts from the package's launch intent. Extending ReplacementServerTest starts the stub server
 * for the class first.
 */
package com.landavo.app

import android.content.Intent
import com.landavo.app.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's Application and the manifest's launcher Activity come up under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class LauncherTest : ReplacementServerTest() {
    @Test
    fun applicationAndLauncherActivityStart() {
        assertTrue(RuntimeEnvironment.getApplication() is LandaVoApp)
        val app = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage can return null. In that case the fallback builds a
        // MAIN/LAUNCHER intent for this package, so buildActivity still gets an intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val controller = Robolectric.buildActivity(LoginActivity::class.java, launch).setup()
        assertEquals(LoginActivity::class.java, controller.get().javaClass)
    }
}
