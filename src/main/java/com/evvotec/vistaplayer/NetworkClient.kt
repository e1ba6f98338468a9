/*
 * Lazily builds one OkHttpClient using double-checked locking. The volatile fast path returns the
 * cached client, and the synchronized recheck keeps the build to a single client. Its interceptor
 * reads "device_id" from preferences on every request, so an id saved later applies without a
 * rebuild.
 */
package com.evvotec.vistaplayer

import android.content.Context
import okhttp3.Interceptor
import okhttp3.OkHttpClient

object NetworkClient {
    @Volatile private var sharedClient: OkHttpClient? = null

    fun getClient(context: Context): OkHttpClient {
        sharedClient?.let { return it }
        return synchronized(this) {
            sharedClient ?: run {
                // The cached client keeps the application context instead of the caller's context.
                val appContext = context.applicationContext
                OkHttpClient.Builder()
                    .addInterceptor(Interceptor { chain ->
                        val prefs = appContext.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                        val deviceId = prefs.getString("device_id", null)

                        val requestBuilder = chain.request().newBuilder()

                        if (!deviceId.isNullOrBlank()) {
                            // The header is added only when a non-blank id is stored, so requests
                            // made before provisioning go out without it.
                            requestBuilder.addHeader("Authorization", "Device $deviceId")
                        }

                        chain.proceed(requestBuilder.build())
                    })
                    .build()
                    .also { sharedClient = it }
            }
        }
    }
}
