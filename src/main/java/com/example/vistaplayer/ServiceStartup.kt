package com.example.vistaplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class ServiceStartup : BroadcastReceiver() {

    companion object {
        private const val TAG = "ServiceStartup"
    }

    /**
     * Both parameters are nullable in this override. If either is null, processing ends with an
     * error log.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // Verificar que context e intent no sean null
        if (context == null || intent == null) {
            Log.e(TAG, "onReceive: context or intent is null")
            return
        }

        // Log inicial indicando qué Intent se recibió
        Log.i(TAG, "onReceive: Action = ${intent.action}")

        when (intent.action) {
            // Boot and package install or replace events all relaunch MainActivity. PACKAGE_ADDED
            // and PACKAGE_REPLACED are sent for any package, not only this one. NEW_TASK is
            // required to start an activity from a receiver context, and CLEAR_TOP removes
            // activities above an existing MainActivity in its task.
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_PACKAGE_REPLACED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_PACKAGE_ADDED -> {
                // Crear y configurar el Intent para MainActivity
                val mainActivityIntent = Intent(context, MainActivity::class.java).apply {
                    // Flags
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    )
                }
                // Iniciar la activity
                context.startActivity(mainActivityIntent)
                // Log final indicando que se lanzó MainActivity
                Log.i(TAG, "MainActivity launched")
            }
            else -> {
                // Si el Action no coincide con ninguno de los manejados
                Log.d(TAG, "onReceive: Action not handled: ${intent.action}")
            }
        }
    }
}
