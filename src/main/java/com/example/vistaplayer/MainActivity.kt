package com.example.vistaplayer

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

import androidx.appcompat.app.AppCompatActivity

import com.evvotec.vistaplayer.SettingsActivity
import com.evvotec.vistaplayer.WelcomeActivity
import com.evvotec.vistaplayer.ui.components.QrCodeView
import com.google.android.exoplayer2.ui.PlayerView

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    // Vista para mostrar el código QR
    private lateinit var qrCodeView: QrCodeView

    // Vista para mostrar el video
    private lateinit var playerView: PlayerView

    // Botón para reintentar la provisión
    private lateinit var retryButton: Button

    // Botón para abrir la configuración
    private lateinit var settingsButton: Button

    // Contenedor para el código QR y el mensaje de estado
    private lateinit var qrContainer: LinearLayout
    // Contenedor para la interfaz de reproducción (PlayerView, logo, etc.)
    private lateinit var playerContainer: FrameLayout
    // Contenedor para la vista de carga (Loading)
    private lateinit var loadingContainer: FrameLayout

    // Android ID del dispositivo
    private lateinit var androidId: String

    // Etiqueta para logging
    private val TAG = "REFACTOR"

    private val loadingDelayMillis = 500L

    // Cambia esto a true para simular un Android ID de prueba; false para obtener el real
    private var useFakeAndroidId = false
    // Cambia esto a true para usar el hash del ID, o false para usarlo en crudo
    private val useHashAndroidId = true

    override fun onCreate(savedInstanceState: Bundle?) {
        supportActionBar?.hide()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Inicializar las vistas
        qrCodeView = findViewById(R.id.qr_code_view)
        playerView = findViewById(R.id.player_view)
        retryButton = findViewById(R.id.retry_button)
        settingsButton = findViewById(R.id.settings_button)
        qrContainer = findViewById(R.id.qr_container)
        playerContainer = findViewById(R.id.player_container)
        loadingContainer = findViewById(R.id.loading_container)

        // Obtener el Android ID real o de prueba según el flag
        val tempId = if (useFakeAndroidId) {
            "RAZON"
        } else {
            // The `!!` makes onCreate throw a NullPointerException if the system returns no
            // ANDROID_ID.
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)!!
        }
        // Aplicar hash si está activado
        androidId = if (useHashAndroidId) hashString("SHA-256", tempId) else tempId
        Log.d(TAG, "MainActivity onCreate: androidId = $androidId")

        // Configurar listener de reintento
        retryButton.setOnClickListener {
            // A retry restarts provisioning with the same id and callback, so a success still goes
            // through the same loading-then-Welcome path.
            ProvisioningManager.start(androidId, this, provisioningCallback)
        }

        // Configurar listener de configuración
        settingsButton.setOnClickListener { openSettings() }

        // Iniciar el proceso de provisión
        ProvisioningManager.start(androidId, this, provisioningCallback)
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // D-pad up and Menu both open settings. Returning true consumes the key, so super never
        // sees it. Every other key keeps the default handling.
        return if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_MENU) {
            openSettings()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    // En onProvisioned(data) se navega a WelcomeActivity; en caso contrario se muestra el QR.
    private val provisioningCallback = object : ProvisioningCallback {
        // runOnUiThread lets the callback be invoked from any thread, because the views below may
        // only be touched on the UI thread.
        override fun onProvisioned(data: JSONObject) {
            Log.d(TAG, "Callback onProvisioned received")
            runOnUiThread {
                // Ocultar la vista del QR y mostrar el contenedor de carga
                qrContainer.visibility = View.GONE
                loadingContainer.visibility = View.VISIBLE

                // Esperar un momento mostrando el loading antes de pasar a WelcomeActivity
                Handler(Looper.getMainLooper()).postDelayed({
                    // This runs loadingDelayMillis (500 ms) after the QR is hidden. The device id
                    // is saved before WelcomeActivity starts.
                    loadingContainer.visibility = View.GONE

                    // Navegar a WelcomeActivity
                    val intent = Intent(this@MainActivity, WelcomeActivity::class.java)

                    // Guardar el deviceId en SharedPreferences
                    val sharedPref = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                    // apply() writes to disk asynchronously, but reads of the same preferences in
                    // this process see the new value right away.
                    with(sharedPref.edit()) {
                        putString("device_id", androidId)
                        apply()
                    }
                    Log.d("RefactorSprint1_WelcomeActivity", "Device ID guardado en SharedPreferences: $androidId")

                    startActivity(intent)
                    // finish() removes this screen, so Back from WelcomeActivity does not return
                    // to the QR.
                    finish()
                }, loadingDelayMillis)
            }
        }

        override fun onNotProvisioned() {
            Log.d(TAG, "Callback onNotProvisioned received")
            runOnUiThread {
                // Mostrar el QR y ocultar los otros contenedores
                qrContainer.visibility = View.VISIBLE
                playerContainer.visibility = View.GONE
                loadingContainer.visibility = View.GONE
                showQrCode()
            }
        }


        // An error is shown the same way as "not provisioned": the QR and retry button reappear,
        // so the user can try again.
        override fun onError(e: Exception) {
            Log.e(TAG, "Callback onError received", e)
            runOnUiThread {
                qrContainer.visibility = View.VISIBLE
                playerContainer.visibility = View.GONE
                loadingContainer.visibility = View.GONE
                showQrCode()
            }
        }
    }

    private fun hashString(type: String, input: String): String {
        val bytes = java.security.MessageDigest.getInstance(type)
            .digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits. Negative bytes are printed unsigned, so 10
        // gives "0a" and -1 gives "ff". SHA-256's 32 bytes give 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * If QR generation throws, the visibility changes after it are skipped and only a log line is
     * written, so the retry button may stay hidden.
     */
    private fun showQrCode() {
        try {
            // Generar la URL completa utilizando androidId
            val url = "https://device.signage.example/devices/$androidId"
            // Log adicional para confirmar la URL generada
            Log.d("RefactorSprint_WelcomeStartup", "QR Code URL generada: $url")
            // Generar el QR con la URL completa
            qrCodeView.setQrCodeText(url, 300)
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
        super.onDestroy()
        // Provisioning started in onCreate or by retry is stopped when this activity is destroyed.
        ProvisioningManager.stop()
    }
}
