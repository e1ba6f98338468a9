package com.evvotec.vistaplayer

import android.content.Context
import android.util.Log

import java.io.BufferedReader
import java.io.InputStreamReader

import org.json.JSONObject

/**
 * DataFetcher se encarga de leer los datos mock desde el archivo JSON en assets.
 */
object DataFetcher {
    private const val TAG = "#REFACTOR DataFetcher"
    private const val MOCK_DATA_FILE = "mock_data.json"

    /**
     * Obtiene los datos mock desde assets y devuelve un JSONObject.
     * @param context el contexto de la aplicación
     * @return JSONObject con los datos mock o null en caso de error.
     */
    fun fetchData(context: Context): JSONObject? {
        // A missing asset, a read error or malformed JSON all yield null instead of an exception,
        // so callers must handle null.
        return try {
            Log.d(TAG, "Intentando leer $MOCK_DATA_FILE desde assets")
            val inputStream = context.assets.open(MOCK_DATA_FILE)
            val reader = BufferedReader(InputStreamReader(inputStream))
            // use closes the reader, and the asset stream under it, even when reading fails. The
            // whole file is held in memory as one string.
            val jsonString = reader.use { it.readText() }
            Log.d(TAG, "Lectura exitosa de $MOCK_DATA_FILE")
            JSONObject(jsonString)
        } catch (e: Exception) {
            Log.e(TAG, "Error leyendo $MOCK_DATA_FILE: ${e.message}", e)
            null
        }
    }
}
