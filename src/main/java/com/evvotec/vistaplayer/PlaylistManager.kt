/*
 * Turns provisioning data into a playlist file at files/playlists/playlist.json and then makes
 * sure each listed video is on disk. updateFromProvisioning resets the player queue when an old
 * playlist exists, rewrites the file with every asset marked PENDING, then calls
 * validateAndDownloadVideos. That method has Downloader verify or fetch each URL into
 * files/videos, marks successes AVAILABLE with their path, adds them to MediaPlaybackManager, and
 * notifies ProvisioningManager once every callback has returned.
 */
package com.evvotec.vistaplayer

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

object PlaylistManager {
    private const val TAG = "#REFACTOR :PlaylistManager"
    private const val PLAYLIST_FILE = "playlist.json"

    /**
     * Any exception, from malformed JSON to file errors, is logged and swallowed, so the caller
     * never sees a failure.
     */
    fun updateFromProvisioning(context: Context, data: JSONObject) {
        try {
            Log.d(TAG, "PlaylistManager: updateFromProvisioning called")

            val newChecksum = data.optString("assetsListChecksum", "")
            // A missing checksum or asset list becomes an empty string or empty array, which still
            // produces a valid empty playlist.
            val assetsList = data.optJSONArray("assetsList") ?: JSONArray()

            val playlistFile = getPlaylistFile(context)
            if (playlistFile.exists()) {
                // The old file is parsed, so a corrupt file throws into the catch block before the
                // queue is reset.
                val oldJson = JSONObject(playlistFile.readText())
                val oldChecksum = oldJson.optString("checksumAssetsList", "")
                MediaPlaybackManager.resetPlayerQueue()
            }

            val parsed = JSONArray()
            // Each asset keeps all its provisioning fields and gains localState PENDING and a JSON
            // null localPath; getJSONObject throws on an entry that is not an object.
            for (i in 0 until assetsList.length()) {
                val item = assetsList.getJSONObject(i)
                // Guardar directamente referencia a la URL oficial y estado local
                item.put("localState", "PENDING")
                item.put("localPath", JSONObject.NULL)
                parsed.put(item)
            }

            val finalJson = JSONObject().apply {
                put("checksumAssetsList", newChecksum)
                put("assetsList", parsed)
            }
            // This write replaces the previous playlist completely, with four-space indentation.
            playlistFile.writeText(finalJson.toString(4))
            Log.d(TAG, "PlaylistManager: playlist.json actualizado con checksum: $newChecksum")

            // Validar archivos existentes y descargar faltantes
            validateAndDownloadVideos(context)

        } catch (e: Exception) {
            Log.e(TAG, "PlaylistManager: Error en updateFromProvisioning: ${e.message}", e)
        }
    }

    /**
     * Rereads the playlist from disk, so it serves both a fresh update and
     * refreshPlaylistForPlayback.
     */
    private fun validateAndDownloadVideos(context: Context) {
        try {
            val playlistFile = getPlaylistFile(context)
            if (!playlistFile.exists()) {
                Log.e(TAG, "PlaylistManager: playlist.json no existe, no se pueden validar archivos")
                return
            }

            val json = JSONObject(playlistFile.readText())
            val assetsList = json.optJSONArray("assetsList") ?: JSONArray()

            Log.d(TAG, "PlaylistManager: Validando ${assetsList.length()} archivos en assetsList")

            // Counts outstanding callbacks; whichever callback brings it to zero sends the
            // completion notice, in any finishing order.
            val pending = AtomicInteger(assetsList.length())
            // With no assets no callback would ever fire, so completion is signalled here
            // directly.
            if (assetsList.length() == 0) {
                // No hay assets que validar, notificar de inmediato
                ProvisioningManager.notifyPlaylistDownloadsCompleted()
                return
            }
            for (i in 0 until assetsList.length()) {
                val item = assetsList.getJSONObject(i)
                val originalUrl = item.getString("url")

                // The local name is the text after the last slash, so two URLs ending in the same
                // segment map to the same file.
                val videoFileName = originalUrl.substringAfterLast("/")
                val localPath = File(context.filesDir, "videos/$videoFileName")

                Log.d(TAG, "PlaylistManager: Validando archivo local: $videoFileName")

                // Si ya existe y es válido, marcarlo AVAILABLE y agregarlo
                Downloader.verifyOrDownload(context, originalUrl, localPath) { success, path ->
                    try {
                        if (success) {
                            // Actualizar estado en memoria y persistir
                            item.put("localState", "AVAILABLE")
                            item.put("localPath", path)
                            // The whole JSON, unfinished items included, is rewritten after each
                            // success, so the file records progress item by item.
                            playlistFile.writeText(json.toString(4))
                            Log.d(TAG, "PlaylistManager: Archivo validado: $videoFileName")
                            Log.d(TAG, "PlaylistManager: Item #${i+1} path=$path exists=${File(path).exists()}")
                        // Solo se incorpora el item al player cuando la descarga/validación termina con éxito
                        MediaPlaybackManager.addVideoToPlaylist(path)
                        } else {
                            // A false result leaves the item PENDING and out of the player.
                            Log.d(TAG, "PlaylistManager: Archivo en descarga: $videoFileName")
                        }
                    } finally {
                        // The finally block makes every callback count down, even when updating
                        // the item or writing the file throws.
                        if (pending.decrementAndGet() == 0) {
                            Log.d(TAG, "PlaylistManager: Downloads/validations completed, sending heartbeat")
                            ProvisioningManager.notifyPlaylistDownloadsCompleted()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "PlaylistManager: Error en validateAndDownloadVideos: ${e.message}", e)
        }
    }

    fun playlistExists(context: Context): Boolean {
        return getPlaylistFile(context).exists()
    }

    /**
     * Creates files/playlists on first use, so callers can read or write without checking the
     * folder.
     */
    private fun getPlaylistFile(context: Context): File {
        val folder = File(context.filesDir, "playlists").apply { if (!exists()) mkdirs() }
        return File(folder, PLAYLIST_FILE)
    }

    /**
     * Refresca la playlist existente para reproducción
     */
    fun refreshPlaylistForPlayback(context: Context) {
        // Leaves the player queue and the file's contents as they are and only reruns validation
        // on the current file.
        if (playlistExists(context)) {
            Log.d(TAG, "PlaylistManager: Refrescando playlist para reproducción")
            validateAndDownloadVideos(context)
        } else {
            Log.d(TAG, "PlaylistManager: No existe playlist.json, no se puede refrescar playlist")
        }
    }
}
