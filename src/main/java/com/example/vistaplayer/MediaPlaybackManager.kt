package com.example.vistaplayer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

/**
 * MediaPlaybackManager gestiona el reproductor global (ExoPlayer) y su playlist.
 *
 * Se encarga de agregar videos, vaciar la cola y liberar el reproductor, según sea necesario.
 */
object MediaPlaybackManager {
    private const val TAG = "CacheActivity"
    /**
     * One player is shared by all screens. It is null before initializePlayer and after
     * releasePlayer.
     */
    private var player: ExoPlayer? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Inicializa el ExoPlayer si aún no ha sido creado y lo asocia a la vista PlayerView.
     *
     * @param context El contexto de la actividad.
     * @param playerView La vista donde se renderizará el video.
     */
    fun initializePlayer(context: Context, playerView: PlayerView) {
        // Only the first call builds and attaches a player. Later calls do not bind the new
        // PlayerView, so callers must set playerView.player themselves.
        if (player == null) {
            player = ExoPlayer.Builder(context).build().apply {
                // Configurar el reproductor para repetir la playlist al finalizar.
                repeatMode = Player.REPEAT_MODE_ALL
            }
            playerView.player = player
            Log.d(TAG, "ExoPlayer inicializado")
        }
    }

    /**
     * Agrega un video a la playlist y comienza la reproducción.
     *
     * @param videoPath La ruta local del archivo de video.
     */
    fun addVideoToPlaylist(videoPath: String) {
        // Work is posted to the main looper because ExoPlayer must be used on the thread it was
        // created on. If the player is null when this runs, the item is dropped.
        mainHandler.post {
            val mediaItem = MediaItem.fromUri(Uri.parse(videoPath))
            player?.addMediaItem(mediaItem)
            player?.prepare()
            player?.play()
            Log.d(TAG, "Video agregado a la playlist: $videoPath")
        }
    }

    /**
     * Vacía la cola actual del reproductor y detiene la reproducción.
     */
    fun resetPlayerQueue() {
        // This goes through the same handler as additions, so it runs in FIFO order with them.
        mainHandler.post {
            Log.d(TAG, "Resetting player queue")
            player?.stop()
            player?.clearMediaItems()
        }
    }

    /**
     * Libera el ExoPlayer y sus recursos.
     */
    fun releasePlayer() {
        // This is not posted. Tasks queued earlier run afterwards, find player null, and do
        // nothing.
        player?.release()
        player = null
        Log.d(TAG, "ExoPlayer liberado")
    }

    /**
     * Devuelve la instancia actual del ExoPlayer.
     * Útil para reatachar el reproductor a la vista en la UI.
     *
     * @return La instancia del ExoPlayer o null si aún no se creó.
     */
    fun getPlayer(): ExoPlayer? {
        return player
    }
}
