/*
 * Runs device provisioning at launch and switches the screen according to the result. onCreate
 * builds a device id (by default the SHA-256 hex of ANDROID_ID), starts ProvisioningManager with
 * provisioningCallback, and schedules provisioningRunnable to call refreshProvisioning every 10 s
 * on the main looper. The callback moves the UI on the main thread. A provisioned device sees a
 * loading screen for loadingDelayMillis, has its id saved under "device_id" in "AppPreferences",
 * and is sent to PlayerActivity. An unprovisioned device sees a QR code and pair code with a retry
 * button. Polling stops once the device is provisioned or the activity is destroyed.
 */
package com.evvotec.vistaplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.google.android.exoplayer2.ui.PlayerView
import com.evvotec.vistaplayer.ui.components.QrCodeView
import java.security.MessageDigest
import org.json.JSONObject

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * When true, the fixed id replaces ANDROID_ID. The hash step below still runs on it if
         * USE_HASH_ANDROID_ID is also true.
         */
        private const val USE_FAKE_ANDROID_ID = false
        private const val USE_HASH_ANDROID_ID = true
        private const val EVVOTEC_URL = "https://player-portal.example"
    }

    private val TAG = "REFACTOR"

    private lateinit var qrCodeView: QrCodeView
    private lateinit var playerView: PlayerView
    private lateinit var qrContainer: LinearLayout
    private lateinit var splashContainer: LinearLayout



    private lateinit var playerContainer: FrameLayout
    private lateinit var loadingContainer: FrameLayout
    /**
     * Time the loading screen stays visible before PlayerActivity is launched.
     */
    private val loadingDelayMillis = 500L
    private lateinit var retryButton: Button
    private lateinit var rtTestButton: Button
    private lateinit var settingsButton: Button

    /**
     * Assigned once in onCreate. The same value is passed to every start call and is the one
     * persisted as "device_id".
     */
    private lateinit var androidId: String

    private val provisioningHandler = Handler(Looper.getMainLooper())

    /**
     * Re-posts itself on the main looper every 10 s; onProvisioned and onDestroy remove it.
     */
    private val provisioningRunnable = object : Runnable {
        override fun run() {
            ProvisioningManager.refreshProvisioning()
            provisioningHandler.postDelayed(this, 10000) // 10 segundos
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        this.supportActionBar?.hide() // Oculta la barra de acción (title bar)
        super.onCreate(savedInstanceState)
        Log.d(TAG, "MainActivity: onCreate - App process started at ${System.currentTimeMillis()}")
        Log.i("MainActivity", "MainActivity onCreate started")
        setContentView(R.layout.activity_main)


        // Inicializar vistas
        qrCodeView = findViewById(R.id.qr_code_view)
        playerView = findViewById(R.id.player_view)
        qrContainer = findViewById(R.id.qr_container)

        splashContainer = findViewById(R.id.splash_container)

        playerContainer = findViewById(R.id.player_container)
        loadingContainer = findViewById(R.id.loading_container)
        retryButton = findViewById(R.id.retry_button)

        androidId = if (USE_FAKE_ANDROID_ID) {
            "RAZON"
        } else {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        }

        if (USE_HASH_ANDROID_ID) {
            // SHA-256 gives 32 bytes, which become a 64-character lowercase hex id, so the raw
            // ANDROID_ID is never sent or stored.
            androidId = hashString("SHA-256", androidId)
        }
        Log.d(TAG, "MainActivity onCreate: androidId obtenido")


        // The splash stays up until a callback chooses either the loading screen or the QR screen.
        splashContainer.visibility = View.VISIBLE
        qrContainer.visibility = View.GONE

        // A retry restarts provisioning with the same id and callback.
        retryButton.setOnClickListener {
            ProvisioningManager.start(androidId, this, provisioningCallback)
        }

        ProvisioningManager.start(androidId, this, provisioningCallback)
        // The first poll comes 10 s after the initial start call, and the runnable keeps itself
        // scheduled after that.
        provisioningHandler.postDelayed(provisioningRunnable, 10000)
    }



    /**
     * The provisioning and not-provisioned paths wrap their UI work in runOnUiThread, so they can
     * run on the main thread whichever thread invokes them.
     */
    private val provisioningCallback = object : ProvisioningCallback {
        override fun onProvisioned(data: JSONObject) {
            Log.d(TAG, "MAINACTIVITY Callback onProvisioned received")
            runOnUiThread {
                // Polling must stop before leaving, or refreshProvisioning would keep firing for
                // this activity.
                provisioningHandler.removeCallbacks(provisioningRunnable)
                splashContainer.visibility = View.GONE

                loadingContainer.visibility = View.VISIBLE

                // This uses a separate Handler with a lambda, so the removeCallbacks call in
                // onDestroy does not cancel this delayed launch.
                Handler(Looper.getMainLooper()).postDelayed({
                    loadingContainer.visibility = View.GONE

                    // NetworkClient's interceptor reads this stored id and sends it as
                    // "Authorization: Device <id>" on each request.
                    val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                    prefs.edit {
                        putString("device_id", androidId)
                    }
                    Log.d(TAG, "Device ID guardado en SharedPreferences")

                    val intent = Intent(this@MainActivity, PlayerActivity::class.java)
                    // CLEAR_TASK together with NEW_TASK removes this activity from the task, so
                    // Back does not return to the provisioning screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }, loadingDelayMillis)
            }
        }

        override fun onNotProvisioned(pairCode: String?) {
            Log.d(TAG, "Callback onNotProvisioned received")
            runOnUiThread {
                qrContainer.visibility = View.VISIBLE
                playerContainer.visibility = View.GONE
                loadingContainer.visibility = View.GONE
                splashContainer.visibility = View.GONE
                showQrCode(pairCode)
            }
        }

        override fun onError(e: Exception) {
            Log.e(TAG, "Callback onError received", e)
            runOnUiThread {
            }
        }
        // The reset only triggers a provisioning refresh and does not touch the UI.
        override fun resetPlaylist() {
            Log.d(TAG, "MAINACTIVITY - callback resetPlaylist received")
            ProvisioningManager.refreshProvisioning()
        }
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * D-pad Up or Menu opens settings and consumes the event. Every other key goes to the default
     * handling.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MENU -> {
                openSettings()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }



    /**
     * Each digest byte becomes two lowercase hex digits, with negative bytes wrapping (-1 gives
     * "ff", 10 gives "0a").
     */
    private fun hashString(type: String, input: String): String {
        val bytes = MessageDigest.getInstance(type).digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun showQrCode(pairCode: String?) {
        try {
            // A null pairCode is interpolated as the text "null" in the URL.
            val qrUrl = "$EVVOTEC_URL/activate?param=${pairCode}"
            Log.d(TAG, "QR Code URL generada: $qrUrl")

            // Actualizar código y QR
            val pairCodeTextView = findViewById<TextView>(R.id.pair_code)
            pairCodeTextView.text = pairCode

            qrCodeView.setQrCodeText(qrUrl, 300)
            qrCodeView.visibility = View.VISIBLE
            playerContainer.visibility = View.GONE
            loadingContainer.visibility = View.GONE
            retryButton.visibility = View.VISIBLE
            Log.d(TAG, "Showing QR Code")
        } catch (e: Exception) {
            Log.e(TAG, "Error showing QR Code", e)
        }
    }


    override fun onDestroy() {
        Log.d(TAG, "MainActivity: onDestroy called")
        // Stops the 10 s polling loop so it does not outlive the activity.
        provisioningHandler.removeCallbacks(provisioningRunnable)
        super.onDestroy()
    }

}
