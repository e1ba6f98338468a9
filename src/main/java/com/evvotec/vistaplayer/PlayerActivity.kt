/*
 * Fullscreen playback screen that keeps the display on, shows a clock and an optional downloaded
 * logo image over the video, and starts provisioning with a SHA-256 hex digest of the device's
 * Android ID. Overlay visibility comes from SharedPreferences and is applied again each time
 * provisioning succeeds. On success the activity shows a loading view for half a second, hands the
 * provisioning JSON to PlaylistManager, reattaches MediaPlaybackManager's player to the view and
 * starts playback. onDestroy cancels pending handler work and stops provisioning and the player,
 * and up, center or enter presses open WelcomeActivity.
 */
package com.evvotec.vistaplayer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ui.PlayerView
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlayerActivity : AppCompatActivity() {

    private val TAG = "#REFACTOR PlayerActivity:"
    private lateinit var playerView: PlayerView
    private lateinit var playerContainer: FrameLayout
    private lateinit var loadingContainer: FrameLayout
    private lateinit var timeOverlay: TextView
    private lateinit var imageOverlay: ImageView
    private lateinit var imageOverlayContainer: View
    /**
     * Both handlers use the main looper, so the clock tick and the delayed loading step touch
     * views on the UI thread.
     */
    private val timeHandler = Handler(Looper.getMainLooper())
    private val loadingHandler = Handler(Looper.getMainLooper())
    /**
     * Gives a 24-hour hours and minutes string such as 14:05, in the device's default locale.
     */
    private val timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Time the loading view stays up after provisioning before playback begins.
     */
    private val loadingDelayMillis = 500L

    /**
     * Self-rescheduling tick: each run writes the current time and posts itself again one second
     * later, until stopTimeOverlay removes it.
     */
    private val updateTimeRunnable = object : Runnable {
        override fun run() {
            // Guards against a run before onCreate has bound the view.
            if (!::timeOverlay.isInitialized) return
            timeOverlay.text = timeFormatter.format(Date())
            if (timeOverlay.visibility != View.VISIBLE) {
                timeOverlay.visibility = View.VISIBLE
            }
            timeHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Digests the string's UTF-8 bytes with the named algorithm and renders each byte as two
     * lowercase hex characters, so SHA-256 yields a 64-character string.
     */
    private fun hashString(type: String, input: String): String {
        return MessageDigest.getInstance(type)
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Mantener la pantalla encendida mientras esta actividad está activa
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Views must be bound here, before resizeLogoOverlay and applyOverlaySettingsFromPrefs
        // read them; hideLogoOverlay uses the logo views without an initialization check.
        setContentView(R.layout.activity_player)
        playerView = findViewById(R.id.player_view)
        playerContainer = findViewById(R.id.player_container)
        loadingContainer = findViewById(R.id.loading_container)
        timeOverlay = findViewById(R.id.time_overlay)
        imageOverlay = findViewById(R.id.image_overlay)
        imageOverlayContainer = findViewById(R.id.image_overlay_container)

        playerView.keepScreenOn = true
        // No on-screen controls are shown; key presses are handled in dispatchKeyEvent instead.
        playerView.useController = false

        // Ajustar el contenedor del logo a 1/12 del ancho de pantalla, cuadrado
        resizeLogoOverlay()

        // Applies the stored overlay settings at once; onProvisioned calls this again later.
        applyOverlaySettingsFromPrefs()

        // Inicializar el player usando MediaPlaybackManager
        MediaPlaybackManager.initializePlayer(this, playerView)

        // Obtener y hashear el androidId
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // Only this digest, not the raw ID, is logged and passed to ProvisioningManager.
        val androidIdHashed = hashString("SHA-256", androidId)
        Log.d(TAG, "PlayerActivity onCreate: androidId = $androidIdHashed")

        // Iniciar ProvisioningManager con callback
        Log.d(TAG, "PlayerActivity onCreate: Iniciando ProvisioningManager")
        // Results come back through provisioningCallback, whose onProvisioned posts its view work
        // with runOnUiThread.
        ProvisioningManager.start(androidIdHashed, this, provisioningCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTimeOverlay()
        // Drops a pending loading-to-playback step so it cannot run after teardown.
        loadingHandler.removeCallbacksAndMessages(null)
        hideLogoOverlay()
        ProvisioningManager.stop()
        MediaPlaybackManager.releasePlayer()
        // Liberar el flag de mantener pantalla encendida cuando se destruye la actividad
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Only onProvisioned changes the screen; the error and not-provisioned cases just log, and
     * resetPlaylist asks ProvisioningManager to refresh provisioning.
     */
    private val provisioningCallback = object : ProvisioningCallback {
        override fun onProvisioned(data: JSONObject) {
            Log.d(TAG, "PlayerActivity - onProvisioned received")
            runOnUiThread {
                applyOverlaySettingsFromPrefs()
                loadingContainer.visibility = View.VISIBLE
                // After 500 ms the loading view is hidden, the playlist is rebuilt from data, and
                // the player is reattached and started; a null player skips the play call.
                loadingHandler.postDelayed({
                    loadingContainer.visibility = View.GONE
                    playerContainer.visibility = View.VISIBLE
                    PlaylistManager.updateFromProvisioning(this@PlayerActivity, data)
                    Log.d(TAG, "PlayerActivity - Se llamó a updateFromProvisioning")
                    playerView.player = MediaPlaybackManager.player
                    MediaPlaybackManager.player?.play()
                    Log.d(TAG, "PlayerActivity - Reatachado el ExoPlayer a la vista")
                }, loadingDelayMillis)
            }
        }

        override fun onNotProvisioned(pairCode: String?) {
            Log.d(TAG, "PlayerActivity - onNotProvisioned received")
        }

        override fun onError(e: Exception) {
            Log.e(TAG, "PlayerActivity - onError received", e)
        }

        override fun resetPlaylist() {
            Log.d(TAG, "PlayerActivity - resetPlaylist callback received")
            ProvisioningManager.refreshProvisioning()
        }
    }

    /**
     * Removing first keeps a single tick chain, so repeated calls do not speed up the updates; run
     * draws at once instead of waiting a second.
     */
    private fun startTimeOverlay() {
        timeHandler.removeCallbacks(updateTimeRunnable)
        updateTimeRunnable.run()
    }

    private fun stopTimeOverlay() {
        timeHandler.removeCallbacks(updateTimeRunnable)
        if (::timeOverlay.isInitialized) {
            timeOverlay.visibility = View.GONE
        }
    }

    /**
     * decodeFile returns null for a missing or undecodable file, in which case the logo is hidden
     * rather than left empty.
     */
    private fun showBugOverlayFromFile(imagePath: String) {
        val bitmap = BitmapFactory.decodeFile(imagePath)
        if (bitmap == null) {
            Log.w(TAG, "No se pudo decodificar imagen de bug: $imagePath")
            hideLogoOverlay()
            return
        }
        imageOverlay.setImageBitmap(bitmap)
        imageOverlayContainer.visibility = View.VISIBLE
        imageOverlay.visibility = View.VISIBLE
    }

    private fun hideLogoOverlay() {
        imageOverlayContainer.visibility = View.GONE
        imageOverlay.visibility = View.GONE
    }

    /**
     * Makes the logo container a square one twelfth of the screen width, for example 160 by 160 px
     * on a 1920 px wide screen.
     */
    private fun resizeLogoOverlay() {
        if (!::imageOverlayContainer.isInitialized) return
        val targetWidth = resources.displayMetrics.widthPixels / 12
        // New LayoutParams are created only when the view has none yet.
        val params = (imageOverlayContainer.layoutParams
            ?: ViewGroup.LayoutParams(targetWidth, targetWidth)).apply {
            width = targetWidth
            height = targetWidth
        }
        imageOverlayContainer.layoutParams = params
    }

    /**
     * Both clock and logo default to shown, but the logo also needs a non-blank URL.
     */
    private fun applyOverlaySettingsFromPrefs() {
        val prefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val showClock = prefs.getBoolean("overlay_show_clock", true)
        val showBug = prefs.getBoolean("overlay_show_bug", true)
        val bugUrl = prefs.getString("overlay_bug_url", "") ?: ""

        if (showClock) startTimeOverlay() else stopTimeOverlay()

        if (showBug && bugUrl.isNotBlank()) {
            // Downloader.downloadAlways is called on every apply, writing to
            // files/overlay/bug.png, and the logo stays hidden until its result arrives.
            val targetFile = File(filesDir, "overlay/bug.png")
            hideLogoOverlay()
            // The result is handled inside runOnUiThread because the logo views are changed there.
            Downloader.downloadAlways(bugUrl, targetFile) { ok, path ->
                runOnUiThread {
                    if (ok && path.isNotBlank()) showBugOverlayFromFile(path)
                    else hideLogoOverlay()
                }
            }
        } else {
            hideLogoOverlay()
        }
    }

    /**
     * Only key-down events for up, center and enter are consumed; all other events, including
     * their key-up events, go to the default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    Log.d(TAG, "Tecla de control presionada, abriendo WelcomeActivity")
                    val intent = Intent(this, WelcomeActivity::class.java)
                    startActivity(intent)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
