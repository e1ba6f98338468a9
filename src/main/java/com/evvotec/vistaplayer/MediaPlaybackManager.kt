/*
 * Holds one process-wide ExoPlayer that loops its whole playlist. initializePlayer creates it only
 * on the first call and binds it to the given view. addVideoToPlaylist and resetPlayerQueue post
 * their work to the main looper, so callers on any thread touch the player only there, and the
 * work does nothing if no player exists when it runs. releasePlayer clears the reference, so the
 * next initializePlayer builds a new player.
 */
package com.evvotec.vistaplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

object MediaPlaybackManager {
    private const val TAG = "#REFACTOR MediaPlaybackManager:"
    private var exoPlayer: ExoPlayer? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    val player: ExoPlayer? get() = exoPlayer

    fun initializePlayer(context: Context, playerView: PlayerView) {
        // Later calls do nothing, even with a different PlayerView, so a new view is not bound to
        // the existing player.
        if (exoPlayer == null) {
            exoPlayer = ExoPlayer.Builder(context).build()
            exoPlayer?.repeatMode = Player.REPEAT_MODE_ALL
            playerView.player = exoPlayer
            Log.d(TAG, "ExoPlayer inicializado")
        }
    }

    fun addVideoToPlaylist(videoPath: String) {
        mainHandler.post {
            val mediaItem = MediaItem.fromUri(Uri.parse(videoPath))
            exoPlayer?.addMediaItem(mediaItem)
            // Every added item triggers prepare and play. With REPEAT_MODE_ALL the full list then
            // loops.
            exoPlayer?.prepare()
            exoPlayer?.play()
            Log.d(TAG, "Video agregado a la playlist: $videoPath")
        }
    }

    // Detiene el reproductor y vacía la cola de reproducción
    fun resetPlayerQueue() {
        mainHandler.post {
            Log.d(TAG, "Resetting player queue")
            exoPlayer?.stop()
            exoPlayer?.clearMediaItems()
        }
    }

    /**
     * Runs immediately on the caller's thread. Adds or resets still queued will then find a null
     * player and have no effect.
     */
    fun releasePlayer() {
        exoPlayer?.release()
        exoPlayer = null
        Log.d(TAG, "ExoPlayer liberado")
    }
}
