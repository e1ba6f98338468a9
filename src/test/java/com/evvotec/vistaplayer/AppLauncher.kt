package com.evvotec.vistaplayer

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start, not a test (the test run leaves it out): does the Android host's part for a local run.
 * Robolectric builds the manifest's launcher activity, the main looper runs in real time for
 * -Dlaunch.seconds, each activity that the app starts is built and set up in turn, and the app's log
 * goes to stdout. -Dlaunch.android.id is the device's ANDROID_ID.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, System.getProperty("launch.android.id", "local-run"))
        val end = System.currentTimeMillis() + System.getProperty("launch.seconds", "120").toLong() * 1000
        var next = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (System.currentTimeMillis() < end) {
            next?.let {
                println("launcher: starting ${it.component?.className}")
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup()
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            next = shadowOf(app).nextStartedActivity
        }
    }
}
