package com.melterex.crookcatcher

import android.Manifest
import org.junit.Test
import standin.google.GoogleStandIns
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command (`mvn -B test -Dtest=StartApp`, left out of the plain test run): the
 * app on a fresh install, started from its launcher activity as the system would, with the
 * permissions a user grants at install time and the stand-ins of Google's servers running on this
 * machine. Prints the texts on screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // These are install-time permissions, granted so that the app's checks for them pass as on
        // a device.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        GoogleStandIns.start(app)
        // setup() runs the activity through create, start and resume, so the window is attached
        // and laid out for the screenshot.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // About 1 s in total: background threads get time to post back, and each idle runs what
        // they posted.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        println("=== On screen ===")
        ScreenDump.texts(activity).forEach { println(it) }
        // The path is relative to the working directory.
        val shot = File("target/start.png")
        ScreenDump.screenshot(activity, shot)
        println("=== Screenshot: ${shot.absolutePath} ===")
    }
}
