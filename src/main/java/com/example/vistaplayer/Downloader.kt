package com.example.vistaplayer

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Downloader {
    private const val TAG = "CacheActivity"
    private const val TIMEOUT_MS = 10_000
    /**
     * One worker thread means all checks and downloads run one at a time, in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Verifica si un archivo ya existe en local.
     * Si existe, devuelve su ruta absoluta en el callback.
     * Si no existe, inicia la descarga en segundo plano.
     */
    fun verifyOrDownload(
        context: Context,
        url: String,
        outputPath: File,
        callback: (Boolean, String) -> Unit
    ) {
        // The callback runs on this worker thread, not the main thread, so any UI work in it must
        // be posted back.
        executor.execute {
            try {
                // Any existing file counts as done, and its size and contents are not checked.
                if (outputPath.exists()) {
                    Log.d(TAG, "Archivo ya existe en local: ${outputPath.absolutePath}")
                    callback(true, outputPath.absolutePath)
                } else {
                    Log.d(TAG, "Archivo no encontrado, iniciando descarga: $url")
                    // This queues a second task on the same single thread, so the download runs
                    // after this task returns and after any tasks already queued. Its errors are
                    // caught there, not by this catch.
                    startDownload(url, outputPath, callback) // Llamada dentro del bloque try
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error verificando o descargando archivo: $url", e)
                // A false result always comes with an empty path.
                callback(false, "")
            }
        }
    }

    /**
     * Descarga un archivo desde la URL proporcionada a la ruta especificada.
     * Llama al callback con éxito (true) y la ruta del archivo si la descarga fue correcta,
     * o éxito (false) y ruta vacía si falló.
     */
    private fun startDownload(
        url: String,
        outputPath: File,
        callback: (Boolean, String) -> Unit
    ) {
        executor.execute {  // Descargamos en hilo separado para no bloquear UI
            try {
                // Creamos carpetas padre si no existen
                val parentDir = outputPath.parentFile
                // The mkdirs result is not checked. A failure surfaces when FileOutputStream opens
                // the file.
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs()
                }

                Log.d(TAG, "Descargando archivo desde: $url")
                // Descargamos y guardamos el archivo usando streams
                try {
                    URL(url).openConnection().apply {
                        connectTimeout = TIMEOUT_MS
                        readTimeout = TIMEOUT_MS
                    }.getInputStream().use { input ->
                        FileOutputStream(outputPath).use { output ->
                            input.copyTo(output)  // Copia datos directamente
                        }
                    }
                } catch (e: Exception) {
                    // A partial file would count as present on the next check.
                    outputPath.delete()
                    throw e
                }

                Log.d(TAG, "Descarga completada: ${outputPath.absolutePath}")
                callback(true, outputPath.absolutePath)  // Éxito con ruta final

            } catch (e: Exception) {
                Log.e(TAG, "Error descargando archivo: $url", e)
                callback(false, "")  // Falla con ruta vacía
            }
        }
    }
}
