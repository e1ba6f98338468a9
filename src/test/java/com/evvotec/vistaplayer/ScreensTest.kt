/*
 * Checks the screens around the player: the key presses that open settings and the welcome screen,
 * the preference summaries and QR code on WelcomeActivity, the auto-start switch that
 * BootStartupService reads, and the autoplay countdown. Preferences are read from AppPreferences,
 * the same file in which device_id, device_name and AUTO_START_ENABLED are expected.
 */
package com.evvotec.vistaplayer

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

    @After fun tearDown() = resetApp()

    private fun welcome(): ActivityController<WelcomeActivity> = Robolectric.buildActivity(WelcomeActivity::class.java).setup()

    /**
     * Finds the preference fragment in settings_container and returns the summary for key. Throws
     * if that key is missing.
     */
    private fun summary(controller: ActivityController<WelcomeActivity>, key: String) =
        (controller.get().supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat)
            .findPreference<Preference>(key)!!.summary.toString()

    @Test fun dpadUpOrMenuOnMainOpensSettingsShowingTheVersionAndBackClosesIt() {
        useAndroidId("screens-settings")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // DPAD_DOWN on MainActivity starts nothing. DPAD_UP and MENU must each open
        // SettingsActivity, checked in turn.
        main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
        assertNull(shadowOf(main).nextStartedActivity)
        for (key in listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MENU)) {
            main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
            assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        }

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Settings shows the display version alone, with no build number added.
        assertEquals("0.0.19 (26/03/2026 12:35)", settings.findViewById<TextView>(R.id.version_text).text.toString())
        settings.findViewById<View>(R.id.back_button).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test fun keyDownOnPlayerOpensWelcomeWithTheSavedDeviceInfo() {
        val id = pairedScreen("screens-welcome", emptyList())
        prefs.edit().putString("device_id", id).apply()
        val player = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        // device_name is saved only after the player loads the screen, so this waits for it.
        idleUntil { prefs.getString("device_name", null) == "Lobby" }
        // A key-up of DPAD_CENTER and a key-down of DPAD_DOWN must start nothing. A key-down of
        // DPAD_UP, DPAD_CENTER or ENTER must be consumed and open WelcomeActivity.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertNull(shadowOf(player).nextStartedActivity)
        for (key in listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER)) {
            assertTrue(player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)))
            assertEquals(WelcomeActivity::class.java.name, shadowOf(player).nextStartedActivity.component?.className)
        }

        val welcome = welcome()
        assertEquals(id, summary(welcome, "device_id"))
        assertEquals("Lobby", summary(welcome, "device_name"))
        assertEquals("Morning", summary(welcome, "current_playlist"))
        // The welcome version summary adds the version code in parentheses after the display
        // version.
        assertEquals("0.0.19 (26/03/2026 12:35) (67)", summary(welcome, "app_version"))
        assertEquals("https://devices.signage-hub.example/devices/$id", qrText(welcome.get().findViewById(R.id.qr_code_view_welcome)))
    }

    @Test fun missingPreferencesShowNotAvailable() {
        useAndroidId("screens-empty")
        val welcome = welcome()
        // With nothing saved, each summary falls back to N/A.
        listOf("device_id", "device_name", "current_playlist").forEach { assertEquals("N/A", summary(welcome, it)) }
    }

    @Test fun autoStartupSwitchTurnsAutoStartOnWhereTheBootServiceReadsIt() {
        useAndroidId("screens-switch")
        val switch = (welcome().get().supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat)
            .findPreference<SwitchPreferenceCompat>("auto_startup")!!
        // Clicking toggles the switch. The value must be saved under AUTO_START_ENABLED, the key
        // the boot service reads.
        switch.performClick()
        assertTrue(prefs.getBoolean("AUTO_START_ENABLED", false))
        Robolectric.buildService(BootStartupService::class.java).create().startCommand(0, 1)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        switch.performClick()
        // Reading with a default of true shows the key was actually written as false, not just
        // left absent.
        assertEquals(false, prefs.getBoolean("AUTO_START_ENABLED", true))
    }

    @Test fun playNowAndTheCountdownOpenThePlayer() {
        useAndroidId("screens-autoplay")
        val controller = welcome()
        val activity = controller.get()
        val text = activity.findViewById<TextView>(R.id.autoplay_text)
        // After one second the countdown text is showing, and 30 more seconds of looper time must
        // start the player.
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(1))
        assertTrue(text.text.startsWith("Autoplay in: "))
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(30))
        assertEquals(PlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        val again = welcome()
        again.get().findViewById<View>(R.id.play_now_button).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(again.get()).nextStartedActivity.component?.className)
        // After play now, pausing and resuming must not restart the countdown, so its text stays
        // hidden.
        again.pause().resume()
        assertEquals(View.GONE, again.get().findViewById<View>(R.id.autoplay_text).visibility)
    }
}
