/*
 * Keeps one shared ExoPlayer for streaming radio. startRadio either creates the player or reuses
 * it after stopping and clearing it, then loads, prepares and plays the URL. stopRadio halts and
 * clears the player but keeps the instance. releaseRadioPlayer frees it and nulls the field, so
 * the next start builds a new one. Each call catches and logs its own exceptions instead of
 * throwing.
 */
package com.example.vistaplayer

import android.content.Context
import android.util.Log
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem

object RadioPlaybackManager {

    private const val TAG = "REFACTOR"
    /**
     * Null until the first startRadio with a non-empty URL, and null again after
     * releaseRadioPlayer.
     */
    private var radioPlayer: ExoPlayer? = null

    /**
     * Crea (o recrea) la instancia de ExoPlayer para la radio
     * con la URL indicada.
     */
    fun startRadio(context: Context, radioUrl: String) {
        try {
            // An empty URL acts as a stop request, so a previous stream does not keep playing.
            if (radioUrl.isEmpty()) {
                Log.d(TAG, "RadioPlaybackManager: La URL de radio está vacía, no se inicia radio.")
                stopRadio()
                return
            }

            if (radioPlayer == null) {
                radioPlayer = ExoPlayer.Builder(context).build()
                Log.d(TAG, "RadioPlaybackManager: Radio player inicializado.")
            } else {
                // Stopping and clearing first lets the new URL replace the old stream on the same
                // player instance.
                radioPlayer?.stop()
                radioPlayer?.clearMediaItems()
            }

            val mediaItem = MediaItem.fromUri(radioUrl)
            radioPlayer?.apply {
                setMediaItem(mediaItem)
                prepare()
                play()
            }
            Log.d(TAG, "RadioPlaybackManager: Radio iniciada con URL: $radioUrl")

        } catch (e: Exception) {
            Log.e(TAG, "RadioPlaybackManager: Error al iniciar la radio", e)
        }
    }

    /**
     * Detiene la radio y limpia los items del ExoPlayer.
     */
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

    /**
     * Libera la instancia del ExoPlayer.
     */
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
