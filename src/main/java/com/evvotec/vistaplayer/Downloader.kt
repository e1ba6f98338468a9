package com.evvotec.vistaplayer

import android.content.Context
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Downloader {
    private const val TAG = "#REFACTOR Downloader:"
    private const val TIMEOUT_MS = 10_000
    /**
     * One shared single-thread executor runs every check and download one at a time, in submission
     * order, off the caller's thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Verifica si outputPath existe en local. Si no existe, inicia la descarga.
     * Retorna la ruta final mediante callback.
     */
    fun verifyOrDownload(context: Context, url: String, outputPath: File, callback: (Boolean, String) -> Unit) {
        // The callback runs on the executor thread, not on the caller's. Work on the UI inside it
        // must switch threads.
        executor.execute {
            try {
                // Existence is the only test. A file of any size at outputPath counts as present
                // and is not fetched again.
                if (outputPath.exists()) {
                    Log.d(TAG, "Archivo ya existe en local: ${outputPath.absolutePath}")
                    callback(true, outputPath.absolutePath)
                    return@execute
                }
                Log.d(TAG, "Archivo no encontrado, iniciando descarga: $url")
                downloadToFile(url, outputPath, callback)
            } catch (e: Exception) {
                Log.e(TAG, "Error verificando o descargando archivo: $url", e)
                callback(false, "")
            }
        }
    }

    /**
     * Fuerza la descarga desde URL al archivo destino, borrando si ya existe.
     * Retorna la ruta final mediante callback.
     */
    fun downloadAlways(url: String, outputPath: File, callback: (Boolean, String) -> Unit) {
        executor.execute {
            try {
                if (outputPath.exists()) {
                    outputPath.delete()
                }
                downloadToFile(url, outputPath, callback)
            } catch (e: Exception) {
                Log.e(TAG, "Error descargando archivo: $url", e)
                callback(false, "")
            }
        }
    }

    private fun downloadToFile(url: String, outputPath: File, callback: (Boolean, String) -> Unit) {
        // Missing parent directories are created first so FileOutputStream can open the target.
        outputPath.parentFile?.let { parent ->
            if (!parent.exists()) parent.mkdirs()
        }
        Log.d(TAG, "Descargando archivo desde: $url")
        // Both streams are closed even on error, and a server that stalls fails after TIMEOUT_MS.
        // A partial file is deleted, and the exception reaches the caller's catch, which reports
        // false.
        try {
            URL(url).openConnection().apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
            }.getInputStream().use { input ->
                FileOutputStream(outputPath).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Exception) {
            outputPath.delete()
            throw e
        }
        Log.d(TAG, "Descarga completada: ${outputPath.absolutePath}")
        callback(true, outputPath.absolutePath)
    }
}
