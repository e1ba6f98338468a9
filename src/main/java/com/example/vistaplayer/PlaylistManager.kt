package com.example.vistaplayer

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 🎯 GESTIÓN DE PLAYLIST - PLAYLISTMANAGER
 * 
 * Responsabilidades:
 * 1. ✅ Crear playlist.json basado en assetsList
 * 2. ✅ Validar archivos locales existentes
 * 3. ✅ Descargar archivos faltantes (se encarga Downloader.kt)
 * 4. ✅ Actualizar playlist.json con estados correctos
 * 5. ✅ Alimentar MediaPlaybackManager con rutas AVAILABLE
 */
object PlaylistManager {
    
    private const val TAG = "REFACTOR"
    private const val PLAYLIST_FILE = "playlist.json"

    /**
     * 🎯 MÉTODO PRINCIPAL: Crear/actualizar playlist basado en provisioning
     * 
     * Flujo:
     * 1. Extrae assetsList de los datos recibidos
     * 2. Crea/actualiza playlist.json con todos los assets
     * 3. Marca todos como PENDING inicialmente
     * 4. Llama a validateAndDownloadVideos() para verificar archivos locales
     */
    fun updateFromProvisioning(context: Context, data: JSONObject) {
        // Any exception in this method, including malformed JSON in an existing playlist file, is
        // logged and ends the update before validation runs.
        try {
            Log.d(TAG, "PlaylistManager: updateFromProvisioning called")
            val checksum = data.optJSONObject("screen")?.optString("assetsListChecksum", "") ?: ""
            // A missing assetsList becomes an empty array, so the playlist is still written with
            // zero assets and validation has nothing to check.
            val assetsList = data.optJSONArray("assetsList") ?: JSONArray()
            val file = getPlaylistFile(context)
            // The player queue is reset only when a previous playlist file exists. A first
            // provisioning skips the reset and goes straight to the rewrite.
            if (file.exists()) {
                JSONObject(file.readText()).optString("checksumAssetsList", "")
                // 🔥 Ya existía una playlist: resetear playerQueue
                MediaPlaybackManager.resetPlayerQueue()
            }
            val localAssets = JSONArray()
            // Each received asset object is changed in place and reused, keeping its server
            // fields. It starts as PENDING with a JSON null path until validation confirms the
            // file.
            for (i in 0 until assetsList.length()) {
                val asset = assetsList.getJSONObject(i)
                asset.put("localState", "PENDING")
                asset.put("localPath", JSONObject.NULL)
                localAssets.put(asset)
            }
            val playlistObj = JSONObject()
            playlistObj.put("checksumAssetsList", checksum)
            playlistObj.put("assetsList", localAssets)
            // Written with an indent of 4 spaces per level.
            val playlistJson = playlistObj.toString(4)
            file.writeText(playlistJson)
            Log.d(TAG, "PlaylistManager: playlist.json actualizado con checksum: $checksum")
            // Validation must run after the write, because it rereads playlist.json from disk
            // rather than using localAssets.
            validateAndDownloadVideos(context)
        } catch (e: Exception) {
            Log.e(TAG, "PlaylistManager: Error en updateFromProvisioning: ${e.message}", e)
        }
    }

    /**
     * 🔍 VALIDAR ARCHIVOS Y FORZAR DESCARGA SI FALTAN
     * 
     * Para cada archivo en playlist.json:
     * 1. Verifica si existe localmente
     * 2. Si existe: marca AVAILABLE y lo agrega a MediaPlaybackManager
     * 3. Si NO existe: se encarga Downloader.kt
     */
    private fun validateAndDownloadVideos(context: Context) {
        try {
            val playlistFile = getPlaylistFile(context)
            if (!playlistFile.exists()) {
                Log.e(TAG, "PlaylistManager: playlist.json no existe, no se pueden validar archivos")
                return
            }
            
            val existingPlaylist = JSONObject(playlistFile.readText())
            val assetsList = existingPlaylist.optJSONArray("assetsList") ?: JSONArray()
            
            Log.d(TAG, "PlaylistManager: Validando ${assetsList.length()} archivos en assetsList")

            // getString throws when an asset has no "url". The catch below then skips the
            // remaining assets.
            for (i in 0 until assetsList.length()) {
                val asset = assetsList.getJSONObject(i)
                val fileUrl = asset.getString("url")
                // The local name is the last URL segment. For example, a URL ending in /a/clip.mp4
                // maps to filesDir/videos/clip.mp4, so two URLs with the same last segment share
                // one local file.
                val fileName = fileUrl.substringAfterLast("/")
                val localFile = File(context.filesDir, "videos/$fileName")
                
                Log.d(TAG, "PlaylistManager: Validando archivo local: $fileName")
                
                // 🔥 Verificar si el archivo existe y descargar si no
                Downloader.verifyOrDownload(context, fileUrl, localFile) { exists, localPath ->
                    if (exists) {
                        // Archivo existe: marcar como AVAILABLE
                        asset.put("localState", "AVAILABLE")
                        asset.put("localPath", localPath)
                        // The whole playlist is rewritten after each confirmed file, so states
                        // persist as files are confirmed. Every callback in this loop mutates the
                        // same existingPlaylist object.
                        playlistFile.writeText(existingPlaylist.toString(4))
                        Log.d(TAG, "PlaylistManager: Archivo validado: $fileName")
                        
                        // 🔥 AGREGAR AL PLAYLIST DE REPRODUCCIÓN
                        MediaPlaybackManager.addVideoToPlaylist(localPath)
                    } else {
                        // Archivo en descarga (Downloader.kt se encarga)
                        Log.d(TAG, "PlaylistManager: Archivo en descarga: $fileName")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "PlaylistManager: Error en validateAndDownloadVideos: ${e.message}", e)
        }
    }

    /**
     * 🔍 VERIFICAR SI EXISTE playlist.json
     */
    fun playlistExists(context: Context): Boolean {
        val file = getPlaylistFile(context)
        return file.exists()
    }

    /**
     * 📁 OBTENER RUTA DE playlist.json
     * 
     * Método auxiliar que retorna el archivo playlist.json
     * Crea el directorio playlists si no existe
     */
    private fun getPlaylistFile(context: Context): File {
        // The playlists directory is created on first access so writeText has a parent. This also
        // happens as a side effect of playlistExists.
        val playlistsDir = File(context.filesDir, "playlists")
        if (!playlistsDir.exists()) {
            playlistsDir.mkdirs()
        }
        return File(playlistsDir, PLAYLIST_FILE)
    }
    
    /**
     * 🔄 REFRESCAR PLAYLIST PARA REPRODUCCIÓN
     * 
     * Si existe playlist.json, vuelve a validar sus archivos
     */
    fun refreshPlaylistForPlayback(context: Context) {
        // Unlike updateFromProvisioning, this path revalidates the stored assets without resetting
        // the player queue first.
        if (playlistExists(context)) {
            Log.d(TAG, "PlaylistManager: Refrescando playlist para reproducción")
            validateAndDownloadVideos(context)
        } else {
            Log.d(TAG, "PlaylistManager: No existe playlist.json, no se puede refrescar playlist")
        }
    }
}
