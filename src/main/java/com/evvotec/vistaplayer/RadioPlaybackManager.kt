/*
 * Owns one ExoPlayer for streaming radio. startRadio creates it on first use and on later calls
 * stops and clears it before loading the new URL; stopRadio halts playback but keeps the player
 * for reuse; releaseRadioPlayer frees it so the next start builds a fresh one. Each call catches
 * and logs its own errors instead of throwing.
 */
package com.evvotec.vistaplayer

import android.content.Context
import android.util.Log
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem

object RadioPlaybackManager {
    private const val TAG = "#REFACTOR RadioPlaybackManager:"
    /**
     * Null before the first start and after release.
     */
    private var radioPlayer: ExoPlayer? = null

    fun startRadio(context: Context, radioUrl: String) {
        try {
            // An empty URL stops any current stream instead of loading nothing.
            if (radioUrl.isEmpty()) {
                Log.d(TAG, "RadioPlaybackManager: La URL de radio está vacía, no se inicia radio.")
                stopRadio()
                return
            }
            if (radioPlayer == null) {
                // The context is used only when the player is built; later calls ignore their
                // context argument.
                radioPlayer = ExoPlayer.Builder(context).build()
                Log.d(TAG, "RadioPlaybackManager: Radio player inicializado.")
            } else {
                radioPlayer?.stop()
                radioPlayer?.clearMediaItems()
            }

            val mediaItem = MediaItem.fromUri(radioUrl)
            radioPlayer?.setMediaItem(mediaItem)
            radioPlayer?.prepare()
            radioPlayer?.play()
            Log.d(TAG, "RadioPlaybackManager: Radio iniciada con URL: $radioUrl")
        } catch (e: Exception) {
            Log.e(TAG, "RadioPlaybackManager: Error al iniciar la radio", e)
        }
    }

    fun stopRadio() {
        try {
            radioPlayer?.apply {
                stop()
                clearMediaItems()
                Log.d(TAG, "RadioPlaybackManager: Radio detenida.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "RadioPlaybackManager: Error al detener la radio", e)
        }
    }

    fun releaseRadioPlayer() {
        try {
            radioPlayer?.release()
            radioPlayer = null
            Log.d(TAG, "RadioPlaybackManager: Radio player liberado.")
        } catch (e: Exception) {
            Log.e(TAG, "RadioPlaybackManager: Error al liberar el radio player", e)
        }
    }
}
