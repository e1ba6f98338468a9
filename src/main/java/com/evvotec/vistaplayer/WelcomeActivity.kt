/*
 * Shows a welcome screen that counts down 30 seconds and then opens PlayerActivity unless Play Now
 * is pressed first. It also embeds a settings fragment that shows device details and a QR code.
 * The countdown timer and the isReturningFromPlayer flag are shared by the click handler, the
 * timer callbacks and onResume: every player launch sets the flag, and the next onResume reads it
 * to hide the autoplay label and then clears it. The nested fragment loads its preferences from
 * XML, fills their summaries from the "AppPreferences" file, and copies the auto-startup switch
 * into that file.
 */
package com.evvotec.vistaplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.evvotec.vistaplayer.ui.components.QrCodeView
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class WelcomeActivity : AppCompatActivity() {

    private lateinit var autoplayText: TextView
    private lateinit var playNowButton: Button
    private lateinit var assignPlaylistButton: Button
    /**
     * Nullable so the cancel calls are no-ops before a timer exists. It holds only the most
     * recently created timer.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * The countdown length in seconds. It is multiplied by 1000 for CountDownTimer, giving 30000
     * ms with a tick every 1000 ms.
     */
    private val autoplayTimeInSeconds = 30
    /**
     * Set whenever the player is launched and consumed in the next onResume. Nothing in this class
     * restarts the countdown on resume.
     */
    private var isReturningFromPlayer = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)
        supportActionBar?.hide()

        autoplayText = findViewById(R.id.autoplay_text)
        playNowButton = findViewById(R.id.play_now_button)
        assignPlaylistButton = findViewById(R.id.assign_playlist_button)

        playNowButton.setOnClickListener {
            Log.d("RefactorSprint_WelcomeStartup", "Play Now button clicked - Starting PlayerActivity")
            // The timer is cancelled before launching the player, so onFinish cannot later start a
            // second PlayerActivity.
            countDownTimer?.cancel()
            isReturningFromPlayer = true
            startActivity(Intent(this, PlayerActivity::class.java))
        }

        assignPlaylistButton.setOnClickListener {
        }

        // replace swaps out any fragment already in the container instead of stacking another one
        // each time onCreate runs.
        supportFragmentManager.beginTransaction()
            .replace(R.id.settings_container, WelcomeSettingsFragment())
            .commit()

        // The timer is started only here, once per onCreate.
        startAutoplayCountdown()
        playNowButton.requestFocus()
    }

    private fun startAutoplayCountdown() {
        countDownTimer = object : CountDownTimer((autoplayTimeInSeconds * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 29500 ms left is shown as "29s". The first tick
                // arrives right after start, with close to 30000 ms left.
                val secondsLeft = millisUntilFinished / 1000
                autoplayText.text = "Autoplay in: ${secondsLeft}s"
            }

            override fun onFinish() {
                Log.d("RefactorSprint_WelcomeStartup", "Autoplay countdown finished - Starting PlayerActivity")
                // This sets the same flag as the Play Now path, so returning from the player hides
                // the label either way.
                isReturningFromPlayer = true
                val intent = Intent(this@WelcomeActivity, PlayerActivity::class.java)
                startActivity(intent)
            }
        }
        countDownTimer?.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops pending ticks and onFinish from updating views or starting the player
        // after the activity is destroyed.
        countDownTimer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Focus is restored on every resume, not only in onCreate.
        playNowButton.requestFocus()
        if (isReturningFromPlayer) {
            autoplayText.visibility = View.GONE
        } else {
            autoplayText.visibility = View.VISIBLE
        }
        Log.d("RefactorSprint_WelcomeStartup", "WelcomeActivity - onResume() llamado - Focus en Play Now Button, isReturningFromPlayer: $isReturningFromPlayer")
        // The flag is cleared after use, so a later resume that did not follow a player launch
        // shows the label again.
        isReturningFromPlayer = false
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun hashString(type: String, input: String): String {
        val bytes = MessageDigest.getInstance(type).digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits: byte -1 gives "ff" and byte 10 gives "0a". A
        // SHA-256 digest therefore yields 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * A nested, not inner, class, so it holds no reference to the activity. It reaches the host
     * through requireContext and requireActivity, and it keeps its own hashString.
     */
    class WelcomeSettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Verwenden Sie 'preferenceManager.sharedPreferences' für den Direktzugriff auf die Preferences.
            preferenceManager?.sharedPreferences?.let { sharedPreferences ->
                // Log für den initialen Preference-Status
                Log.d("RefactorSprint_WelcomeStartup", "WelcomeSettingsFragment - onCreatePreferences() - Estado inicial AUTO_START_ENABLED (SharedPreferences): ${sharedPreferences.getBoolean("AUTO_START_ENABLED", false)}")

                // Laden der Preferences aus der XML-Ressource
                setPreferencesFromResource(R.xml.preferences_welcome, rootKey)

                // This must run after setPreferencesFromResource, because findPreference only
                // locates keys once the XML has been inflated.
                updateDeviceInfo()

                // Listener zum Speichern des Schalterstatus
                findPreference<SwitchPreferenceCompat>("auto_startup")?.setOnPreferenceChangeListener { preference, newValue ->
                    if (preference.key == "auto_startup") {
                        // The cast assumes the switch always delivers a Boolean as its new value.
                        val isEnabled = newValue as Boolean
                        // AQUÍ ES DONDE SE GUARDA EL ESTADO EN LAS SHAREDPREFERENCES
                        // Usamos "AppPreferences", donde BootStartupService lo lee
                        val prefs = requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        if (prefs != null) {
                            val editor = prefs.edit()
                            // This copies the state under "AUTO_START_ENABLED" in AppPreferences; the
                            // switch still saves its own value under "auto_startup".
                            editor.putBoolean("AUTO_START_ENABLED", isEnabled)
                            // apply writes to disk asynchronously, while the new value is visible
                            // in memory to readers in this process at once.
                            editor.apply()
                            Log.d("RefactorSprint_WelcomeStartup", "WelcomeSettingsFragment - OnPreferenceChangeListener - Switch 'Auto Startup' cambiado - Nuevo valor: $isEnabled - Guardado en SharedPreferences")
                        } else {
                            Log.e("RefactorSprint_WelcomeStartup", "WelcomeSettingsFragment - OnPreferenceChangeListener - Error: sharedPreferences es NULO al intentar guardar el estado del Switch")
                        }
                    }
                    // Returning true accepts the change, which lets the switch persist its own
                    // value under "auto_startup".
                    true
                }
            }
        }

        private fun updateDeviceInfo() {
            val deviceIdPref = findPreference<Preference>("device_id")
            val deviceNamePref = findPreference<Preference>("device_name")
            val currentPlaylistPref = findPreference<Preference>("current_playlist")
            val appVersionPref = findPreference<Preference>("app_version")

            // "AppPreferences" is a separate file from the fragment's default preferences.
            val prefs = requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)

            // A missing key yields the "N/A" default. The elvis operator also covers a stored
            // null.
            val deviceId = prefs.getString("device_id", "N/A") ?: "N/A"
            deviceIdPref?.summary = deviceId
            Log.d("RefactorSprint_WelcomeStartup", "WelcomeActivity - Device ID dinámico recuperado y mostrado: $deviceId")

            val deviceName = prefs.getString("device_name", "N/A") ?: "N/A"
            deviceNamePref?.summary = deviceName
            Log.d("RefactorSprint_WelcomeStartup", "WelcomeActivity - Device Name dinámico recuperado y mostrado: $deviceName")

            val playlistName = prefs.getString("playlist_name", "N/A") ?: "N/A"
            currentPlaylistPref?.summary = playlistName
            Log.d("RefactorSprint_WelcomeStartup", "WelcomeActivity - Playlist Name dinámico recuperado y mostrado: $playlistName")

            try {
                val packageInfo = requireContext().packageManager.getPackageInfo(requireContext().packageName, 0)
                val versionName = packageInfo.versionName
                val versionCode = packageInfo.versionCode
                // The summary combines the version name and the version code, for example "1.2
                // (12)".
                appVersionPref?.summary = "$versionName ($versionCode)"
            } catch (e: Exception) {
                Log.e("RefactorSprint_WelcomeStartup", "Error obteniendo la versión de la app", e)
                appVersionPref?.summary = "Versión N/A"
            }

            // The view is looked up in the host activity's layout, not the fragment's. If it is
            // absent the result is null and the safe call below skips setting the QR code.
            val qrCodeView = requireActivity().findViewById<QrCodeView>(R.id.qr_code_view_welcome)
            val androidId = Settings.Secure.getString(requireContext().contentResolver, Settings.Secure.ANDROID_ID)!!
            // The link carries the 64-character SHA-256 hex of ANDROID_ID as its last path
            // segment, not the raw value.
            val deviceHash = hashString("SHA-256", androidId)
            val qrCodeUrl = "https://devices.signage-hub.example/devices/$deviceHash"
            Log.d("RefactorSprint_WelcomeStartup", "WelcomeActivity - QR Code URL generada: $qrCodeUrl")
            qrCodeView?.setQrCodeText(qrCodeUrl, 240)
        }

        private fun hashString(type: String, input: String): String {
            // Same digest-to-hex conversion as the activity's hashString, for example "SHA-256" on
            // any input gives 64 hex characters.
            val bytes = MessageDigest.getInstance(type).digest(input.toByteArray())
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
