package com.example.vistaplayer

import android.content.Context
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

object DataFetcher {

    private const val TAG = "CacheActivity"
    private const val MOCK_DATA_FILE = "mock_data.json" // Nombre del archivo en assets

    /**
     * Lee y devuelve el contenido de mock_data.json desde assets como JSONObject.
     * Devuelve null si ocurre algún error al leer o parsear el JSON.
     */
    fun fetchData(context: Context): JSONObject? {
        // A missing asset, a read error or malformed JSON all return null instead of throwing, so
        // callers must handle null.
        return try {
            Log.d(TAG, "Intentando leer $MOCK_DATA_FILE desde assets")

            // Abrir el archivo desde assets
            val inputStream = context.assets.open(MOCK_DATA_FILE)

            // Leer todo el contenido del archivo como texto
            val reader = BufferedReader(InputStreamReader(inputStream))
            // use closes the reader and the asset stream even if readText throws. The whole file
            // is held in memory as one string.
            val jsonString = reader.use { it.readText() }
            reader.close()

            Log.d(TAG, "Lectura exitosa de $MOCK_DATA_FILE")

            // Convertir el string a JSONObject
            JSONObject(jsonString)

        } catch (e: Exception) {
            // Si no se encuentra o no se puede leer el archivo, mostrar error
            Log.e(TAG, "Error leyendo $MOCK_DATA_FILE: ${e.message}", e)
            null
        }
    }
}
