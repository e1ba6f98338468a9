/*
 * Drives pairing of an unpaired screen against the backend that screen(id) reads and operator(...)
 * sends to. MainActivity must show the pair code and its QR text, poll for status, open
 * PlayerActivity once paired, and stop polling after it is destroyed or paired. Each test uses its
 * own ANDROID_ID and clears shared state in tearDown. Requests run off the main thread, so the
 * tests wait with idleUntil and idleFor instead of asserting straight after an action. The last
 * two tests swap in an HTTP client that feeds ProvisioningManager one local answer and record
 * which callback it chooses.
 */
package com.evvotec.vistaplayer

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    /**
     * Runs after each test, so state left by one test's activities and managers is cleared before
     * the next test starts.
     */
    @After fun tearDown() = resetApp()

    /**
     * Counts the authorizations the backend recorded for the screen, which serves as the number of
     * requests the app has made.
     */
    private fun requests(id: String) = screen(id).getJSONArray("authorizations").length()

    /** MainActivity up on an unpaired screen, its pair code shown. */
    private fun unpaired(androidId: String): Pair<String, ActivityController<MainActivity>> {
        // The returned id is the one every later screen(id) lookup and operator path uses.
        val id = useAndroidId(androidId)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The pair code arrives asynchronously, so right after setup() the TextView can still be
        // empty.
        idleUntil { controller.get().findViewById<TextView>(R.id.pair_code).text.isNotEmpty() }
        return id to controller
    }

    /** The operator pairs the screen of a running MainActivity; returns the intent it starts. */
    private fun pair(id: String, controller: ActivityController<MainActivity>): Intent {
        // Waits until the backend reports the screen connected, so the operator's pair request
        // finds a live connection.
        idleUntil { screen(id).getBoolean("connected") }
        operator("/operator/pair", JSONObject().put("pairCode", screen(id).getString("pairCode")).put("name", "Lobby")
            .put("playlist", JSONObject().put("name", "Morning").put("files", JSONArray())))
        // Peeks first so the intent stays queued, because nextStartedActivity removes it.
        idleUntil { shadowOf(controller.get()).peekNextStartedActivity() != null }
        return shadowOf(controller.get()).nextStartedActivity
    }

    @Test fun unpairedScreenShowsQrOfPairCodeAndPollsEvery10SecondsUntilDestroyed() {
        val (id, controller) = unpaired("pairing-unpaired")
        val activity = controller.get()
        val pairCode = screen(id).getString("pairCode")
        assertEquals(pairCode, activity.findViewById<TextView>(R.id.pair_code).text.toString())
        // The QR text is the activation address with the current pair code as its param value.
        assertEquals("https://player-portal.example/activate?param=$pairCode", qrText(activity.findViewById(R.id.qr_code_view)))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.qr_container).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash_container).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.retry_button).visibility)

        // Ten seconds of looper time must let exactly one more poll through, so the count has to
        // reach before+1.
        val before = requests(id)
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(10))
        idleUntil { requests(id) == before + 1 }

        // After destroy, 30 more seconds of looper time (three poll periods) plus a real second
        // for calls in flight must leave the count at before+1. Polling therefore ends with the
        // activity.
        controller.destroy()
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(30))
        idleFor(1000)
        assertEquals(before + 1, requests(id))
    }

    @Test fun pairedScreenSavesDeviceIdOpensPlayerAndStopsPolling() {
        val (id, controller) = unpaired("pairing-paired")
        val intent = pair(id, controller)
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        // CLEAR_TASK together with NEW_TASK removes MainActivity from the task, so the pairing
        // screen is not left behind the player.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
        assertEquals(id, prefs.getString("device_id", null))

        // The same check after pairing: 30 seconds of looper time must add no request.
        val after = requests(id)
        shadowOf(controller.get().mainLooper).idleFor(java.time.Duration.ofSeconds(30))
        idleFor(1000)
        assertEquals(after, requests(id))
    }

    @Test fun retryWhileTheSocketConnectsLeavesOneConnection() {
        val (id, controller) = unpaired("pairing-retry")
        // Stops the manager first, then clicks retry twice in a row. It must still end with one
        // connection: a single heartbeat request must raise heartbeatCount to exactly 1, where two
        // connections would answer twice.
        ProvisioningManager.stop()
        val retry = controller.get().findViewById<View>(R.id.retry_button)
        retry.performClick()
        retry.performClick()
        awaitConnected(id)
        idleFor(1000)
        operator("/operator/screens/$id/heartbeat", JSONObject())
        idleUntil { screen(id).getInt("heartbeatCount") > 0 }
        idleFor(1000)
        assertEquals(1, screen(id).getInt("heartbeatCount"))
    }

    @Test fun requestsCarryDeviceAuthorizationOnceDeviceIdIsSaved() {
        val (id, controller) = unpaired("pairing-auth")
        // Before pairing no device id is saved, so no Authorization value is recorded.
        // JSONObject.NULL is mapped to null for this check.
        assertNull(screen(id).opt("lastAuthorization").takeIf { it != JSONObject.NULL })
        val intent = pair(id, controller)
        val before = requests(id)
        // Once the id is saved, PlayerActivity's own requests must carry "Device <id>".
        Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        idleUntil { requests(id) > before }
        assertEquals("Device $id", screen(id).getString("lastAuthorization"))
    }

    /**
     * Puts one string per callback into a blocking queue, because ProvisioningManager reports from
     * another thread.
     */
    private class Recorder : ProvisioningCallback {
        val events = LinkedBlockingQueue<String>()
        override fun onProvisioned(data: JSONObject) { events.add("provisioned") }
        override fun onNotProvisioned(pairCode: String?) { events.add("not provisioned $pairCode") }
        override fun onError(e: Exception) { events.add("error") }
        override fun resetPlaylist() {}
    }

    /** What ProvisioningManager reports for one HTTP answer (or a failure to get one). */
    private fun reportFor(code: Int = 200, body: String = "", fail: Boolean = false): String? {
        // The interceptor answers every request locally with the given code and body, or throws
        // IOException when fail is set, so no server is reached.
        useHttpClient(OkHttpClient.Builder().addInterceptor { chain ->
            if (fail) throw IOException("unreachable")
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("answer")
                .body(body.toResponseBody()).build()
        }.build())
        val recorder = Recorder()
        ProvisioningManager.start("rules", RuntimeEnvironment.getApplication(), recorder)
        // Waits up to 10 s for the first callback and returns null if none arrives.
        return recorder.events.poll(10, TimeUnit.SECONDS)
    }

    @Test fun answersThatAreNotAPairedScreenWithAssetsAreNotProvisioned() {
        // The assets fields added to the bodies below. Triple quotes keep the JSON quotes literal.
        val assets = """"assetsList":[],"assetsListChecksum":"c""""
        // Only a 200 answer with isPaired true and the assets fields is provisioned. An unpaired
        // screen, missing assets or a 500 status is not provisioned and reports the body's
        // pairCode, or null when the body has none.
        assertEquals("provisioned", reportFor(body = """{"screen":{"isPaired":true,"pairCode":"P1"},$assets}"""))
        assertEquals("not provisioned P1", reportFor(body = """{"screen":{"isPaired":false,"pairCode":"P1"},$assets}"""))
        assertEquals("not provisioned P1", reportFor(body = """{"screen":{"isPaired":true,"pairCode":"P1"}}"""))
        assertEquals("not provisioned null", reportFor(code = 500, body = """{"screen":{"isPaired":true},$assets}"""))
    }

    @Test fun unreachableOrEmptyAnswerIsReportedAsError() {
        // An IOException and an empty 200 body both end in onError, not in onNotProvisioned.
        assertEquals("error", reportFor(fail = true))
        assertEquals("error", reportFor(body = ""))
    }
}
