/*
 * Reacts to the boot-completed broadcast and, only when the stored auto-start flag is true,
 * schedules an exact wake-up alarm that opens MainActivity ten seconds later; otherwise it just
 * logs. The flag comes from the same preferences store and key that BootStartupService reads.
 */
package com.example.vistaplayer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Any other action, or a null intent, is ignored.
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d("BOOT", "BootReceiver: BOOT_COMPLETED received")
            // A null context skips all work, since preferences and the alarm both need it.
            context?.let { ctx ->
                // Leer bandera desde SharedPreferences
                val prefs = ctx.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                // A missing key counts as disabled, so auto-start stays off until set.
                val autoStartEnabled = prefs.getBoolean("AUTO_START_ENABLED", false)

                if (autoStartEnabled) {
                    // Programar alarma para lanzar MainActivity
                    val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    val startActivityIntent = Intent(ctx, MainActivity::class.java).apply {
                        // NEW_TASK is required because the launch comes from outside an activity;
                        // CLEAR_TOP brings an existing MainActivity forward instead of stacking
                        // another.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }

                    // Request code 0 with FLAG_UPDATE_CURRENT yields the same pending intent each
                    // time, so a later alarm replaces an earlier one.
                    val pendingIntent = PendingIntent.getActivity(
                        ctx,
                        0,
                        startActivityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    // Programar la alarma para lanzar la activity en 10 segundos (10,000 ms)
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 10000,
                        pendingIntent
                    )

                    Log.d("BOOT", "BootReceiver: Alarm set to launch MainActivity in 10 seconds")
                } else {
                    Log.d("BOOT", "BootReceiver: Auto-start is disabled, skipping launch.")
                }
            }
        }
    }
}
