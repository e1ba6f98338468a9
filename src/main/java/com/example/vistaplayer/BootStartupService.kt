package com.example.vistaplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Each start either goes foreground and opens MainActivity, or only logs. In both cases the
 * service then stops itself.
 */
class BootStartupService : Service() { // Definición de la clase BootStartupService que extiende de Service

    companion object {
        private const val CHANNEL_ID = "BootStartupServiceChannel" // Constante para la ID del canal de notificación
        /**
         * startForeground rejects an id of 0, so this must stay non-zero.
         */
        private const val NOTIFICATION_ID = 1 // Constante para la ID de la notificación
    }

    override fun onCreate() {
        super.onCreate()
        Log.d("BOOT", "BootStartupService: onCreate") // Log para verificar cuando el servicio es creado
        // This runs before onStartCommand, so on API 26+ the channel exists by the time
        // buildNotification uses CHANNEL_ID.
        createNotificationChannel() // Crear el canal de notificación cuando el servicio es creado
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("BOOT", "BootStartupService: onStartCommand - starting service") // Log cuando el servicio es iniciado

        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE) // Obtener instancia de SharedPreferences para leer configuraciones
        val autoStartEnabled = prefs.getBoolean("AUTO_START_ENABLED", false) // Verificar si el inicio automático está habilitado

        if(autoStartEnabled){ // Si la opción de inicio automático está habilitada
            val notification = buildNotification() // Crear la notificación para mostrar cuando se inicie el servicio
            Log.d("BOOT", "BootStartupService: Starting foreground service with notification") // Log antes de iniciar el servicio en primer plano
            // The notification is posted only when auto-start is enabled. It is taken down again
            // once stopSelf below ends the service.
            startForeground(NOTIFICATION_ID, notification) // Iniciar el servicio en primer plano con la notificación

            // Lanzar la MainActivity.
            val activityIntent = Intent(this, MainActivity::class.java).apply { // Crear Intent para lanzar la MainActivity
                // NEW_TASK is required because a service is not an activity context. CLEAR_TOP
                // reuses an existing MainActivity instance.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP) // Flags para iniciar la nueva tarea
            }
            startActivity(activityIntent) // Lanzar la actividad MainActivity
            Log.d("BOOT", "BootStartupService: MainActivity launched.") // Log para confirmar que se lanzó la actividad
        } else { // Si la opción de inicio automático está deshabilitada
            Log.d("BOOT", "BootStartupService: Auto-start is disabled, not launching MainActivity.") // Log indicando que no se lanzará la actividad
        }

        // Detener el servicio en ambos casos.
        stopSelf() // Detener el servicio
        // The service stops in both branches. START_NOT_STICKY means the system does not recreate
        // it after its process is killed.
        return START_NOT_STICKY // Retornar que el servicio no debe ser reiniciado automáticamente si es detenido
    }

    override fun onBind(intent: Intent?): IBinder? = null // No se necesita un Binder para este servicio

    private fun createNotificationChannel() {
        // NotificationChannel exists only from API 26. Below that, NotificationCompat ignores
        // CHANNEL_ID.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) { // Verificar si la versión de Android es Oreo o superior
            val channel = NotificationChannel( // Crear un canal de notificación con la ID del canal
                CHANNEL_ID,
                "Boot Startup Service Channel", // Nombre visible del canal
                NotificationManager.IMPORTANCE_LOW // Nivel de importancia baja para notificaciones
            ).apply {
                description = "Channel for Boot Startup Service" // Descripción del canal
            }

            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager // Obtener el NotificationManager
            // This repeats on every onCreate with the same CHANNEL_ID, which updates the existing
            // channel instead of adding a second one.
            manager.createNotificationChannel(channel) // Crear el canal de notificación
            Log.d("BOOT", "BootStartupService: Notification channel created") // Log para confirmar la creación del canal
        }
    }

    private fun buildNotification(): android.app.Notification {
        // Intent para lanzar la MainActivity al hacer clic en la notificación.
        val notificationIntent = Intent(this, MainActivity::class.java) // Crear un Intent para lanzar la MainActivity
        // The PendingIntent is immutable, as required when targeting API 31+. A tap opens
        // MainActivity without the NEW_TASK/CLEAR_TOP flags used for the boot launch.
        val pendingIntent = PendingIntent.getActivity(
            this, // Contexto actual
            0, // Código de solicitud para identificar el PendingIntent
            notificationIntent, // Intent para lanzar la actividad
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE // Flags para manejar el comportamiento de PendingIntent
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID) // Usar NotificationCompat para construir la notificación
            .setContentTitle("VistaPlayer") // Título de la notificación
            .setContentText("Launching application...") // Texto de la notificación
            .setSmallIcon(R.mipmap.ic_launcher) // Icono pequeño que aparece en la barra de estado
            .setContentIntent(pendingIntent) // Intent que se ejecutará cuando se haga clic en la notificación
            .build() // Construir la notificación
        Log.d("BOOT", "BootStartupService: Notification built") // Log para confirmar que se construyó la notificación
        return notification // Retornar la notificación construida
    }
}
