package com.evvotec.vistaplayer

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Duration
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The stand-in backend (stubs/server.js) that the test command starts, and the folder it serves media from. */
val stubUrl: String = System.getProperty("stub.url", "http://127.0.0.1:3457")
val stubMedia = File(System.getProperty("stub.media", "target/stub-media")).apply { mkdirs() }

/** Runs the main looper in step with real time until the condition holds. */
fun idleUntil(timeoutMs: Long = 20000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(50)
    }
}

/** Runs the main looper in step with real time for a while. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    idleUntil(ms + 5000) { System.currentTimeMillis() >= end }
}

/** Gives the device an ANDROID_ID and returns the id the app derives from it (SHA-256 hex). */
fun useAndroidId(raw: String): String {
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, raw)
    return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** Calls an operator endpoint of the stand-in: GET without a body, POST with one. */
fun operator(path: String, body: JSONObject? = null): JSONObject {
    val connection = URL(stubUrl + path).openConnection() as HttpURLConnection
    if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
}

/** What the stand-in knows of a screen (by device id or pair code). */
fun screen(id: String): JSONObject = operator("/operator/screens/$id")

/** Asks the stand-in for a screen so that it hands out a pair code, and returns that code. */
fun pairCodeOf(deviceId: String): String =
    JSONObject(URL("$stubUrl/kundoPlayer/screenByIdentifier/$deviceId").readText()).getJSONObject("screen").getString("pairCode")

/** Writes a media file into the stand-in's media folder. */
fun mediaFile(name: String, content: String = "media $name"): File = File(stubMedia, name).apply { writeText(content) }

/** Sets the process-wide HTTP client that NetworkClient hands out (null: it builds its own). */
fun useHttpClient(client: OkHttpClient?) {
    NetworkClient::class.java.getDeclaredField("sharedClient").apply { isAccessible = true }.set(null, client)
}

/** The singletons outlive a test's application under Robolectric: free them as the process end would. */
fun resetApp() {
    ProvisioningManager.stop()
    MediaPlaybackManager.releasePlayer()
    RadioPlaybackManager.releaseRadioPlayer()
    useHttpClient(null)
}

/** Reads back the text of the QR code that a QrCodeView shows. */
fun qrText(view: ImageView): String {
    val bitmap = (view.drawable as BitmapDrawable).bitmap
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
}

/** Registers the device with the stand-in and pairs it as the operator would; returns the device id. */
fun pairedScreen(androidId: String, files: List<String>, radio: Any? = null, overlay: JSONObject? = null): String {
    val id = useAndroidId(androidId)
    operator("/operator/pair", JSONObject().put("pairCode", pairCodeOf(id)).put("name", "Lobby")
        .put("playlist", JSONObject().put("name", "Morning").put("files", JSONArray(files)))
        .putOpt("radio", radio).putOpt("overlaySettings", overlay))
    return id
}

/** Waits, without running the main looper, until the device's socket is connected to the stand-in. */
fun awaitConnected(id: String) {
    val end = System.currentTimeMillis() + 10000
    while (!screen(id).getBoolean("connected")) {
        check(System.currentTimeMillis() < end) { "socket of $id not connected" }
        Thread.sleep(50)
    }
}
