/*
 * Launches the app through its launcher intent under Robolectric. It checks that the splash screen
 * reaches full progress, finishes and starts MainActivity, and that a fresh install shows the
 * device as not activated.
 */
package com.example.myapplication

import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {

    /** Starts the app as the launcher does and follows it to the main page. */
    @Test
    fun splashCountsToHundredThenOpensMainPage() {
        val launch = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Advances the main looper clock five seconds, so callbacks posted within that span run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

        assertEquals("加载中... 100%", splash.findViewById<TextView>(R.id.progressText).text.toString())
        assertEquals(100, splash.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertTrue(splash.isFinishing)

        // The test builds MainActivity from the very intent the splash started, following the
        // hand-off as the app would.
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val status = main.findViewById<TextView>(R.id.tv_activation_status).text.toString()
        assertEquals("🔒 设备未激活", status)
        println("Main page: $status")
    }
}
