/*
 * Reacts to the boot-completed broadcast by scheduling an exact wake-up alarm that opens
 * MainActivity ten seconds later, instead of starting the activity at once. onReceive checks the
 * action, builds an activity PendingIntent and gives it to AlarmManager, and any exception is
 * logged and swallowed so the receiver still returns normally.
 */
package com.evvotec.vistaplayer

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * BootReceiver é responsável por lançar o aplicativo automaticamente
 * após o dispositivo ser iniciado.
 */
class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "#REFACTOR BootReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            // A null intent and every other action are ignored; only ACTION_BOOT_COMPLETED
            // schedules the alarm.
            if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
                Log.d(TAG, "BootReceiver: BOOT_COMPLETED received")
                if (context != null) {
                    // Configura um alarm para lançar MainActivity após 10 segundos
                    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // NEW_TASK is needed because the launch does not come from an activity, and
                    // CLEAR_TOP removes any activities above an existing MainActivity in its task.
                    val launchIntent = Intent(context, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    // Request code 0 with UPDATE_CURRENT means a repeated boot broadcast reuses
                    // and updates the same PendingIntent rather than adding a second one.
                    val pendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        launchIntent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    // Define alarm para disparar daqui a 10 segundos
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + 10000,
                        pendingIntent
                    )
                    Log.d(TAG, "BootReceiver: Alarm set to launch MainActivity in 10 seconds")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "BootReceiver: Exception occurred", e)
        }
    }
}
