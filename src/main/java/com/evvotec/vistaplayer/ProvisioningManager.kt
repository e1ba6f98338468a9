/*
 * Keeps the device in step with its backend: it fetches the screen's provisioning record over HTTP
 * on a background thread, saves playlist, radio and overlay details to the "AppPreferences" shared
 * preferences, starts or stops radio and reports the outcome through ProvisioningCallback.
 * Alongside that it holds one Socket.IO connection, identified by the androidId header, and reacts
 * to server events for playlist resets, heartbeat requests and file deletions. Heartbeats combine
 * those saved preferences with the on-disk playlist, the videos folder and storage stats, and are
 * built on the main thread. start() sets the shared androidId, context and callback fields that
 * every later call reads.
 */
package com.evvotec.vistaplayer

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.net.URISyntaxException
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object ProvisioningManager {
    private const val TAG = "#REFACTOR ProvisioningManager:"

    /**
     * The single live socket: replaced by setupSocketConnection, nulled by stop(), and checked
     * with connected() before every emit.
     */
    private var socket: Socket? = null

    /**
     * These three fields are filled by start() and reused by refreshProvisioning and the heartbeat
     * code, which have no parameters of their own.
     */
    private var androidId: String = ""
    private var context: Context? = null
    private var callback: ProvisioningCallback? = null

    /**
     * Lets emitHeartbeat move work onto the main thread when a socket event arrives on another
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun start(
        androidId: String,
        context: Context,
        callback: ProvisioningCallback
    ) {
        this.androidId = androidId
        this.context = context
        this.callback = callback
        Log.d(TAG, "ProvisioningManager: start() called with androidId: $androidId")
        isRunning = true
        // Returns at once because the query runs on its own thread, so socket setup below proceeds
        // while the request is in flight.
        queryProvisioningEndpoint(androidId, context, callback)
        // Only a connected socket counts here. One that exists but has not connected yet goes
        // through setup again, which closes it first.
        if (socket?.connected() != true) {
            setupSocketConnection(androidId, context, callback)
        } else {
            Log.d(TAG, "ProvisioningManager: Socket already connected")
        }
    }

    /**
     * Only the socket is torn down: radio keeps playing, a query already running still reaches the
     * callback, and the stored context and callback remain set.
     */
    fun stop() {
        Log.d(TAG, "ProvisioningManager: stop() called")
        isRunning = false
        socket?.disconnect()
        socket?.close()
        socket = null
    }

    /**
     * Requires start() to have run first, since context and callback are read with !! and would
     * throw otherwise.
     */
    fun refreshProvisioning() {
        queryProvisioningEndpoint(androidId, context!!, callback!!)
    }

    private fun queryProvisioningEndpoint(
        androidId: String,
        context: Context,
        callback: ProvisioningCallback
    ) {
        // A new thread per call, so overlapping refreshes can run at once; all three callback
        // methods are invoked on this background thread, while radio changes are posted to the
        // main thread.
        thread {
            try {
                val client = NetworkClient.getClient(context)
                val url = "${BuildConfig.API_URL}/kundoPlayer/screenByIdentifier/$androidId"
                Log.d(TAG, "Querying endpoint: $url")

                val request = Request.Builder()
                    .url(url)
                    .build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: ""
                    val jsonResponse = JSONObject(responseBody)
                    // The top-level checksum is only logged; a blank value such as "" or "  "
                    // becomes null. The value saved later comes from screen.assetsListChecksum
                    // instead.
                    val checksumFromProvisioning =
                        jsonResponse.optString("assetsListChecksum").ifBlank { null }
                    Log.d(
                        TAG,
                        "Endpoint retornó checksum: ${checksumFromProvisioning ?: "sin checksum"}"
                    )

                    val screen = jsonResponse.optJSONObject("screen")
                    val assetsList = jsonResponse.optJSONArray("assetsList")
                    val isPaired = screen?.optBoolean("isPaired") ?: false
                    val pairCode = screen?.optString("pairCode")

                    // All three conditions are needed; for example a screen with an assetsList but
                    // isPaired false goes to onNotProvisioned with its pairCode.
                    if (screen != null && assetsList != null && isPaired) {
                        // A non-empty screen.radio.url starts that stream; a missing radio object
                        // or empty url stops radio. Being posted, this may run after onProvisioned
                        // below.
                        Handler(Looper.getMainLooper()).post {
                            val radioObject = screen.optJSONObject("radio")
                            if (radioObject != null) {
                                val radioUrl = radioObject.optString("url", "")
                                if (radioUrl.isNotEmpty()) {
                                    RadioPlaybackManager.startRadio(context, radioUrl)
                                } else {
                                    RadioPlaybackManager.stopRadio()
                                }
                            } else {
                                RadioPlaybackManager.stopRadio()
                            }
                        }
                        val deviceName = screen.optString("name", "")
                        val playlistObject = screen.optJSONObject("playlist")
                        val playlistName = playlistObject?.optString("name", "") ?: ""
                        // Prefers "_id" and falls back to "id": {"_id":"","id":"p7"} gives "p7",
                        // and a missing playlist object gives "".
                        val playlistId = playlistObject?.optString("_id", "").takeIf { !it.isNullOrBlank() }
                            ?: playlistObject?.optString("id", "")
                            ?: ""
                        val radioObject = screen.optJSONObject("radio")
                        val radioName = radioObject?.optString("name", "") ?: ""
                        val radioUrl = radioObject?.optString("url", "") ?: ""
                        val assetsListChecksum = screen.optString("assetsListChecksum", "")

                        val prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        val editor = prefs.edit()
                        editor.putString("device_name", deviceName)
                        editor.putString("playlist_name", playlistName)
                        editor.putString("playlist_id", playlistId)
                        editor.putString("radio_name", radioName)
                        editor.putString("radio_url", radioUrl)
                        editor.putString("assets_list_checksum", assetsListChecksum)

                        // Parse overlaySettings from provisioning response
                        val overlaySettings = jsonResponse.optJSONObject("overlaySettings")
                        // Overlay keys are written only when overlaySettings is present, so an
                        // absent block leaves earlier values untouched; missing flags default to
                        // true and the bug URL to "".
                        if (overlaySettings != null) {
                            val showClock = overlaySettings.optBoolean("showClock", true)
                            val showBug = overlaySettings.optBoolean("showBug", true)
                            val bugUrl = overlaySettings.optString("bugUrl", "")
                            editor.putBoolean("overlay_show_clock", showClock)
                            editor.putBoolean("overlay_show_bug", showBug)
                            editor.putString("overlay_bug_url", bugUrl)
                        }

                        // apply() updates the in-memory preferences at once and writes to disk
                        // later, so a heartbeat built right after already sees these values.
                        editor.apply()

                        Log.d(TAG, "Device Name guardado en SharedPreferences: $deviceName")
                        Log.d(TAG, "Playlist Name guardado en SharedPreferences: $playlistName")
                        Log.d(TAG, "Radio Name guardado en SharedPreferences: $radioName")
                        Log.d(TAG, "Radio URL guardado en SharedPreferences: $radioUrl")
                        Log.d(TAG, "Assets List Checksum guardado en SharedPreferences: $assetsListChecksum")

                        Log.d(TAG, "ProvisioningManager: Provisioned")
                        callback.onProvisioned(jsonResponse)
                    } else {
                        Log.d(TAG, "ProvisioningManager: Not provisioned (faltan datos)")
                        // Stopping radio here keeps a device that is unpaired or has incomplete
                        // data silent.
                        Handler(Looper.getMainLooper()).post {
                            RadioPlaybackManager.stopRadio()
                        }
                        callback.onNotProvisioned(pairCode)
                    }
                } else {
                    Log.d(TAG, "ProvisioningManager: Respuesta del endpoint no exitosa")
                    // Only this branch closes the response explicitly; on success, reading the
                    // body with string() consumes it.
                    response.close()
                    callback.onNotProvisioned()
                }
            } catch (e: Exception) {
                // Network failures, a non-JSON body and JSON errors all end here and reach
                // callback.onError.
                Log.e(TAG, "ProvisioningManager: Error al consultar el endpoint", e)
                callback.onError(e)
            }
        }
    }

    private var isRunning = false

    private fun setupSocketConnection(
        androidId: String,
        context: Context,
        callback: ProvisioningCallback
    ) {
        try {
            val opts = IO.Options().apply {
                // The device id travels as the "mid" header on the socket handshake.
                extraHeaders = mapOf("mid" to listOf(androidId))
            }

            // Closing the previous socket before replacing it stops its handlers from firing
            // alongside the new ones.
            socket?.close()
            socket = IO.socket(BuildConfig.SOCKET_URL, opts)

            socket?.on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "Socket connected")
            }

            socket?.on("RESET_PLAYLIST") {
                Log.d(TAG, "Socket event RESET_PLAYLIST received")
                callback.resetPlaylist()
            }

            // RESET_RADIO is handled the same way as RESET_PLAYLIST, through
            // callback.resetPlaylist().
            socket?.on("RESET_RADIO") {
                Log.d(TAG, "Socket event RESET_RADIO received")
                callback.resetPlaylist()
            }

            socket?.on("REQUEST_HEART_BEAT") {
                Log.d(TAG, "Socket event REQUEST_HEART_BEAT received")
                emitHeartbeat()
            }

            socket?.on("DELETE_FILES") { args ->
                Log.d(TAG, "Socket event DELETE_FILES received")
                // The first event argument must be a JSONArray of file names inside the videos
                // folder; anything else is only logged.
                val payload = args.getOrNull(0)
                if (payload is JSONArray) {
                    deleteFilesFromPayload(context, payload)
                } else {
                    Log.w(TAG, "DELETE_FILES payload no es JSONArray: $payload")
                }
            }

            socket?.on(Socket.EVENT_DISCONNECT) {
                Log.d(TAG, "Socket disconnected")
            }

            // connect() does not wait for the connection; EVENT_CONNECT logs once it is up.
            socket?.connect()
            Log.d(TAG, "ProvisioningManager: Socket connection setup complete")
        } catch (e: URISyntaxException) {
            Log.e(TAG, "ProvisioningManager: Socket URISyntaxException", e)
            callback.onError(e)
        }
    }

    private fun emitHeartbeat() {
        val currentContext = context
        // Heartbeats are skipped until start() has supplied a context.
        if (currentContext == null) {
            Log.w(TAG, "emitHeartbeat: context is null, cannot send heartbeat")
            return
        }
        // Runs inline when already on the main thread and posts otherwise, so the payload is
        // always built there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            buildAndSendHeartbeat(currentContext)
        } else {
            mainHandler.post { buildAndSendHeartbeat(currentContext) }
        }
    }

    /**
     * Lets download code report new files to the server right away instead of waiting for a
     * REQUEST_HEART_BEAT.
     */
    fun notifyPlaylistDownloadsCompleted() {
        Log.d(TAG, "notifyPlaylistDownloadsCompleted: sending heartbeat after downloads")
        emitHeartbeat()
    }

    private fun buildAndSendHeartbeat(currentContext: Context) {
        try {
            val payload = buildHeartbeatPayload(currentContext)
            // A heartbeat built while disconnected is dropped, not queued.
            if (socket?.connected() == true) {
                socket?.emit("HEART_BEAT", payload)
                Log.d(TAG, "emitHeartbeat: payload sent $payload")
            } else {
                Log.w(TAG, "emitHeartbeat: socket not connected, heartbeat not sent")
            }
        } catch (e: Exception) {
            Log.e(TAG, "emitHeartbeat: error building/sending heartbeat", e)
        }
    }

    private fun buildHeartbeatPayload(context: Context): JSONObject {
        val prefs = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        val playlistName = prefs.getString("playlist_name", "") ?: ""
        val playlistId = prefs.getString("playlist_id", "") ?: ""
        val deviceName = prefs.getString("device_name", "") ?: ""
        val radioName = prefs.getString("radio_name", "") ?: ""
        val radioUrl = prefs.getString("radio_url", "") ?: ""
        val assetsCheckSumFromProvisioning = prefs.getString("assets_list_checksum", "") ?: ""

        // Counts and checksum come from the downloaded playlist file, while
        // assetsChecksumFromProvisioning comes from preferences, so both values travel side by
        // side.
        val (playlistCount, playlistChecksum) = readPlaylistInfo(context)
        val storedFiles = readStoredFiles(context)
        val storageInfo = readStorageInfo(context)

        // Milliseconds since boot, including deep sleep; 90500 ms becomes uptimeSeconds 90 by
        // integer division.
        val uptimeMs = SystemClock.elapsedRealtime()
        // Reports 0 when MediaPlaybackManager has no player.
        val playerQueueSize = MediaPlaybackManager.player?.mediaItemCount ?: 0

        return JSONObject().apply {
            put("androidId", androidId)
            put("deviceName", deviceName)
            put("playlistName", playlistName)
            put("playlistId", playlistId)
            put("playlistAssetsCount", playlistCount)
            put("playlistChecksum", playlistChecksum)
            put("assetsChecksumFromProvisioning", assetsCheckSumFromProvisioning)
            put("radioName", radioName)
            put("radioUrl", radioUrl)
            put("storedFiles", storedFiles)
            put("storedFilesCount", storedFiles.length())
            put("storage", storageInfo)
            put("appVersion", BuildConfig.VERSION_NAME)
            put("androidVersion", Build.VERSION.RELEASE ?: "")
            put("apiVersion", Build.VERSION.SDK_INT)
            put("uptimeMs", uptimeMs)
            put("uptimeSeconds", uptimeMs / 1000)
            put("playerQueueSize", playerQueueSize)
            put("timestamp", System.currentTimeMillis())
            put("socketConnected", socket?.connected() == true)
        }
    }

    /**
     * Returns (asset count, checksumAssetsList); a missing or unparsable file gives (0, "") and a
     * file without assetsList gives count 0.
     */
    private fun readPlaylistInfo(context: Context): Pair<Int, String> {
        val file = File(context.filesDir, "playlists/playlist.json")
        if (!file.exists()) return 0 to ""
        return try {
            val json = JSONObject(file.readText())
            val assets = json.optJSONArray("assetsList") ?: JSONArray()
            assets.length() to json.optString("checksumAssetsList", "")
        } catch (e: Exception) {
            Log.e(TAG, "readPlaylistInfo: error leyendo playlist.json", e)
            0 to ""
        }
    }

    private fun readStoredFiles(context: Context): JSONArray {
        val videosDir = File(context.filesDir, "videos")
        val result = JSONArray()
        // listFiles() is null when the folder does not exist, giving an empty array; subfolders
        // are left out.
        videosDir.listFiles()?.filter { it.isFile }?.forEach { file ->
            result.put(
                JSONObject().apply {
                    put("name", file.name)
                    put("sizeBytes", file.length())
                    put("lastModified", file.lastModified())
                }
            )
        }
        return result
    }

    private fun readStorageInfo(context: Context): JSONObject {
        // availableBytes is the space this app may use; 5368709120 bytes reports as 5120 MB, and
        // smaller remainders are cut off by integer division.
        val stat = StatFs(context.filesDir.path)
        val freeBytes = stat.availableBytes
        val totalBytes = stat.totalBytes
        return JSONObject().apply {
            put("freeBytes", freeBytes)
            put("freeMB", freeBytes / (1024 * 1024))
            put("totalBytes", totalBytes)
            put("totalMB", totalBytes / (1024 * 1024))
        }
    }

    private fun deleteFilesFromPayload(context: Context, filesToDelete: JSONArray) {
        if (filesToDelete.length() == 0) return
        val videosDir = File(context.filesDir, "videos")
        // The trailing separator stops a sibling such as "videos2" from passing the prefix check
        // below.
        val videosDirPath = videosDir.canonicalPath + File.separator
        val deletedFiles = JSONArray()

        for (i in 0 until filesToDelete.length()) {
            val fileName = filesToDelete.optString(i, "")
            // optString turns non-string entries into text, and empty entries are skipped.
            if (fileName.isNullOrBlank()) continue
            val file = File(videosDir, fileName)
            // Names that resolve outside the videos folder are skipped;
            // "../playlists/playlist.json" resolves to files/playlists/... and never starts with
            // files/videos/.
            if (!file.canonicalPath.startsWith(videosDirPath)) {
                Log.w(TAG, "deleteFilesFromPayload: $fileName is outside videos directory, skipped")
                continue
            }
            // Read before delete because length() returns 0 once the file is gone.
            val sizeBeforeDelete = file.length()
            val deleted = file.delete()
            Log.d(TAG, "deleteFilesFromPayload: $fileName deleted=$deleted")
            if (deleted) {
                deletedFiles.put(
                    JSONObject().apply {
                        put("name", fileName)
                        put("sizeBytes", sizeBeforeDelete)
                        put("path", file.absolutePath)
                    }
                )
            }
        }

        // Nothing is emitted when no file was deleted; otherwise the list goes out, then a
        // heartbeat with the new file list and free space.
        if (deletedFiles.length() > 0) {
            if (socket?.connected() == true) {
                socket?.emit("FILES_DELETED", deletedFiles)
                Log.d(TAG, "deleteFilesFromPayload: emitted FILES_DELETED with ${deletedFiles.length()} items")
            } else {
                Log.w(TAG, "deleteFilesFromPayload: socket not connected, cannot emit deleted files")
            }
            emitHeartbeat()
        }
    }
}
