/*
 * A one-shot started service that, when the AUTO_START_ENABLED preference is true, puts itself in
 * the foreground with a low-importance notification and launches MainActivity, then stops itself
 * either way. onCreate registers the notification channel first, so the channel exists before
 * onStartCommand builds a notification on CHANNEL_ID. Tapping that notification opens MainActivity
 * through its own PendingIntent.
 */
package com.evvotec.vistaplayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

class BootStartupService : Service() {
    companion object {
        private const val TAG = "#REFACTOR BootStartupService:"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "BootStartupServiceChannel"
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "BootStartupService: onCreate")
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "BootStartupService: onStartCommand - starting service")

        // Verifica se el auto inicio esta activo
        val prefs = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        // A missing key reads as false, so auto-start stays off until true is written under this
        // key in AppPreferences.
        val autoStartEnabled = prefs.getBoolean("AUTO_START_ENABLED", false)
        if (autoStartEnabled) {
            val notification = buildNotification()
            Log.d(TAG, "BootStartupService: Starting foreground service with notification")
            // The service enters the foreground before it launches the activity; NOTIFICATION_ID
            // must not be 0, because startForeground rejects a zero id.
            startForeground(NOTIFICATION_ID, notification)

            // Lanza la actividad principal
            val startIntent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            startActivity(startIntent)
            Log.d(TAG, "BootStartupService: MainActivity launched.")
        } else {
            Log.d(TAG, "BootStartupService: Auto-start is disabled, not launching MainActivity.")
        }

        // Una vez ejecutado, se detiene para que no permanezca en ejecución.
        stopSelf()
        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, and on older versions NotificationCompat
        // ignores the channel id. Creating a channel whose id already exists does not change its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Boot Startup Service Channel",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.description = "Channel for Boot Startup Service"
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
            Log.d(TAG, "BootStartupService: Notification channel created")
        }
    }

    private fun buildNotification(): Notification {
        // IMMUTABLE stops the notification system from filling in or changing the launch intent,
        // and request code 0 with UPDATE_CURRENT replaces any earlier PendingIntent for
        // MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("CartelixTv")
            .setContentText("Launching application...")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()
        Log.d(TAG, "BootStartupService: Notification built")
        return notification
    }

    /**
     * Returning null refuses every bind request, so the service can only be used through start
     * commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
