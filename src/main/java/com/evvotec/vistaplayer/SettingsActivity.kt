/*
 * Shows the settings screen: it titles the action bar, lets the back button close the activity and
 * fills a text view with the installed app's version name.
 */
package com.evvotec.vistaplayer

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private val TAG = "SettingsDebug"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Mensajes de depuración para identificar problemas
        Log.d(TAG, "ActionBar -> ${supportActionBar}")
        Log.e(TAG, "🔥 DEBUG: ActionBar -> ${supportActionBar}")

        // Nothing happens here when the activity's theme provides no action bar.
        supportActionBar?.title = "Settings"

        // Obtener SharedPreferences
        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        // Referencias a botones y texto en tu layout
        val backButton = findViewById<Button>(R.id.back_button)
        val versionTextView = findViewById<TextView>(R.id.version_text)

        // The listener is attached only when the layout contains the back button, since
        // findViewById returns null otherwise.
        if (backButton != null) {
            backButton.setOnClickListener {
                finish() // 🔙 Vuelve a la pantalla anterior
            }
        }

        // If the package lookup throws, the error is logged and the text view keeps whatever text
        // the layout gave it.
        try {
            val versionName = packageManager.getPackageInfo(packageName, 0).versionName
            versionTextView.text = versionName
        } catch (e: Exception) {
            Log.e(TAG, "Error obteniendo la versión de la app", e)
        }
    }
}
