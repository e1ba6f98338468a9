/*
 * Checks the start-up path from boot. The boot receiver must set an exact wake-up alarm that opens
 * MainActivity, and the boot service must open MainActivity only when the saved auto-start flag is
 * on. It also checks that the shipped mock data parses and that several platform builders return
 * objects. Each test runs Robolectric's main looper with idle() so that broadcasts and posted work
 * finish before the assertions, then reads alarms through the shadow AlarmManager and started
 * activities through the application's shadow.
 */
package com.evvotec.vistaplayer

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.media.AudioManager
import android.media.metrics.TrackChangeEvent
import android.os.Looper
import androidx.transition.`ImageViewUtils$$ExternalSyntheticApiModelOutline0` as Platform
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootTest {
    /**
     * These are getters, not stored values, so each access reads the application and AlarmManager
     * shadow of the Robolectric environment the test is running in.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @Test fun bootCompletedSchedulesMainActivityTenSecondsLater() {
        // A broadcast to the package with any other action must leave no alarm, so the receiver
        // has to react to ACTION_BOOT_COMPLETED alone.
        app.sendBroadcast(Intent("android.intent.action.SOME_OTHER").setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(alarms.peekNextScheduledAlarm())

        // The trigger time must fall between before+10000 and now+10000. A boot sent at t=1000 ms
        // and handled by t=1005 therefore needs an alarm at 11000..11005.
        val before = System.currentTimeMillis()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertTrue(alarm.triggerAtMs in before + 10000..System.currentTimeMillis() + 10000)
        // savedIntent is the Intent inside the alarm's PendingIntent. Its flags must equal
        // NEW_TASK|CLEAR_TOP exactly, with no other flag set.
        @Suppress("DEPRECATION") val launch = shadowOf(alarm.operation).savedIntent
        assertEquals(MainActivity::class.java.name, launch.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, launch.flags)
    }

    @Test fun bootServiceStartsMainActivityInTheForegroundOnlyWhenAutoStartIsEnabled() {
        // Fails at once if the service is not declared in the manifest, which buildService by
        // itself would not reveal.
        assertNotNull(app.packageManager.getServiceInfo(ComponentName(app, BootStartupService::class.java), 0))
        // No preference has been written yet, so the flag is absent. The service must then neither
        // post a foreground notification nor start an activity, yet still stop itself.
        val off = Robolectric.buildService(BootStartupService::class.java).create().startCommand(0, 1).get()
        assertNull(shadowOf(off).lastForegroundNotification)
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(shadowOf(off).isStoppedBySelf)

        // apply() updates the in-memory preferences at once, so the service created on the next
        // line already reads true.
        app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit().putBoolean("AUTO_START_ENABLED", true).apply()
        val on = Robolectric.buildService(BootStartupService::class.java).create().startCommand(0, 2).get()
        assertEquals(R.mipmap.ic_launcher, shadowOf(on).lastForegroundNotification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(shadowOf(on).isStoppedBySelf)
    }

    @Test fun dataFetcherReadsTheShippedMockDataAndNullWhenMalformed() {
        val data = DataFetcher.fetchData(app)!!
        assertEquals("Mock screen", data.getJSONObject("screen").getString("name"))
        assertTrue(data.getJSONArray("assetsList").length() > 0)

        // Builds a zip laid out like an APK whose mock_data.json breaks off in the middle of an
        // object. It is added by reflection as an asset path on a new AssetManager and served
        // through a ContextWrapper, so fetchData must return null for malformed JSON rather than
        // throw.
        val apk = File.createTempFile("malformed", ".apk")
        ZipOutputStream(apk.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("assets/mock_data.json"))
            zip.write("{\"screen\": ".toByteArray())
        }
        val assets = AssetManager::class.java.getConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        assertNull(DataFetcher.fetchData(object : ContextWrapper(app) {
            override fun getAssets() = assets
        }))
    }

    /**
     * Each result is checked only for carrying the value passed in or for being non-null. m_6 is
     * only required not to throw.
     */
    @Test fun transitionHelperBuildsThePlatformObjects() {
        val request = Platform.m(AudioManager.AUDIOFOCUS_GAIN).build()
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, Platform.m(request).build().focusGain)
        assertEquals(TrackChangeEvent.TRACK_TYPE_AUDIO, Platform.m_5(TrackChangeEvent.TRACK_TYPE_AUDIO).build().trackType)
        assertNotNull(Platform.m().build())
        assertNotNull(Platform.m_2().setException(Exception("playback")).build())
        assertNotNull(Platform.m_3().build())
        assertNotNull(Platform.m_4().build())
        Platform.m_6()
        assertEquals("com.evvotec.vistaplayer", Platform.m("com.evvotec.vistaplayer", 1, 2).packageName)
    }
}
