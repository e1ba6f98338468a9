package com.example.vistaplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URISyntaxException
import kotlin.concurrent.thread

/**
 * Singleton que maneja la provisionalidad del dispositivo:
 * 1) Consulta vía HTTP el endpoint screenByIdentifier con el androidId
 *    y revisa qué devuelve (checksum + assetsList).
 * 2) Conecta vía SocketIO al servidor de websockets
 *    con extraHeaders (mid = $androidId), escuchando "RESET_PLAYLIST" y "RESET_RADIO".
 */
object ProvisioningManager {

    private const val TAG = "REFACTOR"
    /**
     * This is replaced on each start(), which closes the old one first. stop() disconnects, closes
     * and clears it so a later start() builds a fresh socket.
     */
    private var socket: Socket? = null
    private var isRunning = false

    /**
     * Llama a start() para inicializar la consulta HTTP + el WebSocket
     */
    fun start(androidId: String, context: Context, callback: ProvisioningCallback) {
        Log.d(TAG, "ProvisioningManager: start() called with androidId: $androidId")
        // The HTTP query runs on its own thread, so the socket is set up without waiting for the
        // first provisioning result.
        isRunning = true
        // 1. Consulta HTTP inicial (en un hilo)
        queryProvisioningEndpoint(androidId, context, callback)

        // 2. Configura socket (para escuchar cambios si llega RESET_PLAYLIST, etc.)
        setupSocketConnection(androidId, context, callback)
    }

    /**
     * Si necesitas detener todo, llama a stop()
     */
    fun stop() {
        Log.d(TAG, "ProvisioningManager: stop() called")
        isRunning = false
        socket?.disconnect()
        socket?.close()
        socket = null
    }

    /**
     * Hace la petición HTTP GET al endpoint que devuelve la info,
     * revisa si "screen" y "assetsList" no vienen vacíos y procesa:
     * - checksum,
     * - assetsList,
     * - etc.
     */
    private fun queryProvisioningEndpoint(
        androidId: String,
        context: Context,
        callback: ProvisioningCallback
    ) {
        // Each call starts a new thread. Socket events arriving close together can therefore run
        // overlapping queries and callbacks.
        thread {
            try {
                val client = OkHttpClient()
                val endpoint =
                    "https://api.staging.player.example/player/screenByIdentifier/$androidId"

                Log.d(TAG, "Querying endpoint: $endpoint")

                val request = Request.Builder()
                    .url(endpoint)
                    .build()

                // A non-2xx status reaches the else branch as not provisioned. Network failures
                // throw and are reported through onError.
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    // A missing body becomes "". JSONObject rejects that, so the request ends in
                    // onError.
                    val responseBody = response.body?.string() ?: ""
                    val jsonObject = JSONObject(responseBody)
                    // This value is used only for logging. The checksum saved to preferences is
                    // read again below with an empty default.
                    val checksum = jsonObject.optJSONObject("screen")
                        ?.optString("assetsListChecksum") ?: "sin checksum"

                    Log.d(TAG, "Endpoint retornó checksum: $checksum")

                    // Revisar la respuesta
                    val screen = jsonObject.optJSONObject("screen")
                    // assetsList is read from the top level of the response, beside screen, not
                    // from inside it.
                    val assetsList = jsonObject.optJSONArray("assetsList")

                    // Si está provisionado, screen y assetsList no deberían ser nulos
                    if (screen != null && assetsList != null) {
                        // ──────────────────────────────────────────────────────────
                        // Aquí actualizamos el radio en RadioPlaybackManager
                        // ──────────────────────────────────────────────────────────
                        Handler(Looper.getMainLooper()).post {
                            val radioObj = screen.optJSONObject("radio") // Tomamos el objeto "radio"
                            // A missing radio object and an empty url both stop the radio. A
                            // non-empty url restarts playback even when it has not changed.
                            if (radioObj != null) {
                                val newRadioUrl = radioObj.optString("url", "")
                                if (newRadioUrl.isNotEmpty()) {
                                    // Iniciar (o reiniciar) la radio con la nueva URL
                                    RadioPlaybackManager.startRadio(context, newRadioUrl)
                                } else {
                                    // Si no hay URL, detenemos radio
                                    RadioPlaybackManager.stopRadio()
                                }
                            } else {
                                // Si no existe el objeto radio, detenemos radio
                                RadioPlaybackManager.stopRadio()
                            }
                        }

                        val deviceName = screen.optString("name", "")
                        val playlistName = screen.optJSONObject("playlist")?.optString("name", "") ?: ""
                        val radioName = screen.optJSONObject("radio")?.optString("name", "") ?: ""
                        val radioUrl = screen.optJSONObject("radio")?.optString("url", "") ?: ""
                        val assetsListChecksum = screen.optString("assetsListChecksum", "")

                        // apply() updates the in-memory preferences at once and writes to disk
                        // asynchronously.
                        val sharedPreferences = context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        editor.putString("device_name", deviceName)
                        editor.putString("playlist_name", playlistName)
                        editor.putString("radio_name", radioName)
                        editor.putString("radio_url", radioUrl)
                        editor.putString("assets_list_checksum", assetsListChecksum)
                        editor.apply()

                        Log.d("RefactorSprint1_WelcomeActivity", "Device Name guardado en SharedPreferences: $deviceName")
                        Log.d("RefactorSprint1_WelcomeActivity", "Playlist Name guardado en SharedPreferences: $playlistName")
                        Log.d("RefactorSprint1_WelcomeActivity", "Radio Name guardado en SharedPreferences: $radioName")
                        Log.d("RefactorSprint1_WelcomeActivity", "Radio URL guardado en SharedPreferences: $radioUrl")
                        Log.d("RefactorSprint1_WelcomeActivity", "Assets List Checksum guardado en SharedPreferences: $assetsListChecksum")

                        Log.d(TAG, "ProvisioningManager: Provisioned")
                        // The full response, including top-level assetsList, is passed on, not
                        // just screen.
                        callback.onProvisioned(jsonObject)
                    } else {
                        // Faltan datos => no provisionado
                        Log.d(TAG, "ProvisioningManager: Not provisioned (faltan datos)")

                        // ──────────────────────────────────────────────────────────
                        // Detener la radio
                        // ──────────────────────────────────────────────────────────
                        Handler(Looper.getMainLooper()).post {
                            RadioPlaybackManager.stopRadio()
                        }
                        // This runs without waiting for the posted radio stop to execute on the
                        // main thread.
                        callback.onNotProvisioned()
                    }
                } else {
                    Log.d(TAG, "ProvisioningManager: Respuesta del endpoint no exitosa")
                    response.close()
                    callback.onNotProvisioned()
                }
            } catch (e: Exception) {
                Log.e(TAG, "ProvisioningManager: Error al consultar el endpoint", e)
                callback.onError(e)
            }
        }
    }

    /**
     * Conecta al servidor vía SocketIO
     * con extraHeaders = {"mid": [androidId]}
     * Escucha eventos "connect", "RESET_PLAYLIST", "RESET_RADIO" y "disconnect".
     */
    private fun setupSocketConnection(
        androidId: String,
        context: Context,
        callback: ProvisioningCallback
    ) {
        try {
            // Header "mid" con el androidId
            val extraHeaders: Map<String, List<String>> = mapOf(
                "mid" to listOf(androidId)
            )

            val options = IO.Options().apply {
                this.extraHeaders = extraHeaders
            }

            val serverUrl = "https://ws.staging.player.example"
            // IO.socket only builds the client. The connection starts at connect() below, after
            // every listener is registered, so no early event is missed.
            socket?.close()
            socket = IO.socket(serverUrl, options)

            // Evento "connect"
            socket?.on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "Socket connected")
            }

            // Evento "RESET_PLAYLIST"
            socket?.on("RESET_PLAYLIST") {
                Log.d(TAG, "Socket event RESET_PLAYLIST received")
                // Vuelve a consultar el endpoint HTTP
                queryProvisioningEndpoint(androidId, context, callback)
            }

            // Evento "RESET_RADIO"
            socket?.on("RESET_RADIO") {
                Log.d(TAG, "Socket event RESET_RADIO received")
                queryProvisioningEndpoint(androidId, context, callback)
            }

            // Evento "disconnect"
            socket?.on(Socket.EVENT_DISCONNECT) {
                Log.d(TAG, "Socket disconnected")
            }

            // Conectar
            socket?.connect()

            Log.d(TAG, "ProvisioningManager: Socket connection setup complete")
        } catch (e: URISyntaxException) {
            Log.e(TAG, "ProvisioningManager: Socket URISyntaxException", e)
            callback.onError(e)
        }
    }
}
