/*
 * Prepares the shared ExoPlayer, derives a hashed device id and starts provisioning with it. A
 * provisioned callback shows the loading view for half a second, then passes the provisioning data
 * to PlaylistManager and binds and plays the shared player in this view. The not-provisioned and
 * error callbacks only log. onDestroy cancels pending delayed work, stops provisioning and
 * releases the player, in that order.
 */
package com.example.vistaplayer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.android.exoplayer2.ui.PlayerView

import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var playerContainer: FrameLayout
    private lateinit var loadingContainer: FrameLayout

    private val TAG = "PlayerActivity"

    private val loadingDelayMillis = 500L
    private val loadingHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Llamar al método de la superclase (AppCompatActivity) para que configure la actividad
        super.onCreate(savedInstanceState)
        // Establece el layout XML (activity_player.xml) como contenido principal de la actividad
        setContentView(R.layout.activity_player)

        // Inicializaciones
        playerView = findViewById(R.id.player_view)
        playerContainer = findViewById(R.id.player_container)
        loadingContainer = findViewById(R.id.loading_container)

        // Builds and binds a player only when none exists yet; otherwise this view is bound later,
        // in the delayed provisioned block.
        MediaPlaybackManager.initializePlayer(this, playerView)

        // The !! throws NullPointerException in onCreate if ANDROID_ID comes back null.
        val androidIdTemp = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)!!
        // Same SHA-256 derivation MainActivity uses with its current flags, so both screens send
        // the same id.
        val androidId = hashString("SHA-256", androidIdTemp)
        Log.d(TAG, "PlayerActivity onCreate: androidId = $androidId")

        ProvisioningManager.start(androidId, this, provisioningCallback)
    }

    /**
     * Each digest byte becomes two lowercase hex digits, e.g. 10 gives "0a" and -1 gives "ff", so
     * SHA-256 yields 64 characters.
     */
    private fun hashString(type: String, input: String): String {
        val bytes = java.security.MessageDigest.getInstance(type).digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private val provisioningCallback = object : ProvisioningCallback {
        override fun onProvisioned(data: JSONObject) {
            Log.d(TAG, "PlayerActivity - onProvisioned received")

            runOnUiThread {
                // Mostrar la vista de carga
                loadingContainer.visibility = View.VISIBLE
                // Después del delay, ocultar la vista de carga y mostrar el reproductor
                loadingHandler.postDelayed({
                    loadingContainer.visibility = View.GONE
                    playerContainer.visibility = View.VISIBLE

                    // Actualiza la cola del PlaylistManager
                    PlaylistManager.updateFromProvisioning(this@PlayerActivity, data)
                    Log.d(TAG, "PlayerActivity - Se llamó a updateFromProvisioning")

                    // Forzar la re-conexión del player
                    playerView.player = MediaPlaybackManager.getPlayer()
                    // Forzar reproducción inmediata
                    MediaPlaybackManager.getPlayer()?.play()
                    Log.d(TAG, "PlayerActivity - Reatachado el ExoPlayer a la vista")
                }, loadingDelayMillis)
            }
        }

        override fun onNotProvisioned() {
            Log.d(TAG, "PlayerActivity - onNotProvisioned received")
        }

        override fun onError(e: Exception) {
            Log.e(TAG, "PlayerActivity - onError received", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancel first so a pending block never touches a released player.
        loadingHandler.removeCallbacksAndMessages(null)
        ProvisioningManager.stop()
        // releasePlayer nulls the player, so the next initializePlayer builds a fresh one.
        MediaPlaybackManager.releasePlayer()
    }
}
