/*
 * Checks commands sent from the operator side to a running player. A playlist change must replace
 * the queue, a heartbeat request must be answered with the player's state, and a delete command
 * must remove only named videos. playing() brings each player to a known point first: the first
 * heartbeat recorded and every file queued. Later heartbeat counts therefore start from 1.
 */
package com.evvotec.vistaplayer

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val videos get() = File(app.filesDir, "videos")

    @After fun tearDown() = resetApp()

    /** A player running the paired screen's playlist, each file downloaded and queued. */
    private fun playing(androidId: String, vararg files: String, radio: Any? = null): String {
        files.forEach { mediaFile(it) }
        val id = pairedScreen(androidId, files.toList(), radio)
        Robolectric.buildActivity(PlayerActivity::class.java).setup()
        awaitConnected(id)
        // Waits for both the first heartbeat and a full queue, so later checks see only what the
        // command changed.
        idleUntil { screen(id).getInt("heartbeatCount") == 1 && MediaPlaybackManager.player?.mediaItemCount == files.size }
        return id
    }

    /** Runs the main looper until the stand-in has recorded another heartbeat, and returns it. */
    private fun nextHeartbeat(id: String, count: Int): JSONObject {
        // count is the number of heartbeats already seen. Returns the newest heartbeat once the
        // recorded count exceeds it.
        idleUntil { screen(id).getInt("heartbeatCount") > count }
        return screen(id).getJSONObject("lastHeartbeat")
    }

    @Test fun resetPlaylistAppliesTheChangedPlaylistInThePlayer() {
        val id = playing("push-reset", "push-a.mp4", "push-b.mp4")
        mediaFile("push-c.mp4")
        operator("/operator/screens/$id/playlist", JSONObject().put("playlist", JSONObject().put("name", "Evening").put("files", JSONArray().put("push-c.mp4"))))
        // Waits until the queue holds only the new file, so the two old files must have been
        // removed.
        idleUntil { MediaPlaybackManager.player!!.let { it.mediaItemCount == 1 && it.getMediaItemAt(0).localConfiguration!!.uri.path!!.endsWith("push-c.mp4") } }
        assertEquals("Evening", nextHeartbeat(id, 1).getString("playlistName"))
    }

    @Test fun heartbeatRequestIsAnsweredWithThePlayersStateAndDroppedWhileDisconnected() {
        val id = playing("push-heartbeat", "push-h.mp4", radio = JSONObject().put("name", "Jazz").put("url", "push-radio.mp3"))
        operator("/operator/screens/$id/heartbeat", JSONObject())
        val beat = nextHeartbeat(id, 1)

        assertEquals(id, beat.getString("androidId"))
        assertEquals("Lobby", beat.getString("deviceName"))
        assertEquals("Morning", beat.getString("playlistName"))
        // playlistId must equal the backend playlist's _id.
        assertEquals(screen(id).getJSONObject("playlist").getString("_id"), beat.getString("playlistId"))
        assertEquals(1, beat.getInt("playlistAssetsCount"))
        assertTrue(beat.getString("playlistChecksum").isNotEmpty())
        // The computed playlist checksum and the checksum received at provisioning must agree.
        assertEquals(beat.getString("playlistChecksum"), beat.getString("assetsChecksumFromProvisioning"))
        assertEquals("Jazz", beat.getString("radioName"))
        // radioUrl is reported in its resolved form, under stubUrl/media/.
        assertEquals("$stubUrl/media/push-radio.mp3", beat.getString("radioUrl"))
        assertEquals("push-h.mp4", beat.getJSONArray("storedFiles").getJSONObject(0).getString("name"))
        assertEquals(1, beat.getInt("storedFilesCount"))
        listOf("freeBytes", "freeMB", "totalBytes", "totalMB").forEach { assertTrue(it, beat.getJSONObject("storage").has(it)) }
        assertEquals("0.0.19 (26/03/2026 12:35)", beat.getString("appVersion"))
        assertEquals(35, beat.getInt("apiVersion"))
        assertEquals(1, beat.getInt("playerQueueSize"))
        assertTrue(beat.getBoolean("socketConnected"))
        listOf("androidVersion", "uptimeMs", "uptimeSeconds", "timestamp").forEach { assertTrue(it, beat.has(it)) }

        // With the connection stopped, the completion notice must not reach the backend, so
        // heartbeatCount stays at 2.
        ProvisioningManager.stop()
        ProvisioningManager.notifyPlaylistDownloadsCompleted()
        idleFor(500)
        assertEquals(2, screen(id).getInt("heartbeatCount"))
    }

    @Test fun deleteRemovesOnlyNamedVideosReportsThemAndSendsAHeartbeat() {
        val id = playing("push-delete", "push-d1.mp4", "push-d2.mp4")
        val playlist = File(app.filesDir, "playlists/playlist.json")
        // files is sent first as a single string, then as an array. The array mixes a real video,
        // a path that leads out of the videos folder and a file that does not exist.
        operator("/operator/screens/$id/delete", JSONObject().put("files", "push-d2.mp4"))
        operator("/operator/screens/$id/delete", JSONObject().put("files", JSONArray(listOf("push-d1.mp4", "../playlists/playlist.json", "push-gone.mp4"))))
        idleUntil { screen(id).getJSONArray("filesDeleted").length() > 0 }

        val reports = screen(id).getJSONArray("filesDeleted")
        // Exactly one report with one entry. The string-only command, the path out of the folder
        // and the missing name delete nothing, and the asserts below check that the playlist file
        // and push-d2.mp4 remain.
        assertEquals(1, reports.length())
        val deleted = reports.getJSONArray(0)
        assertEquals(1, deleted.length())
        assertEquals("push-d1.mp4", deleted.getJSONObject(0).getString("name"))
        // sizeBytes is the file's length, which is the length of its content "media push-d1.mp4".
        assertEquals("media push-d1.mp4".length.toLong(), deleted.getJSONObject(0).getLong("sizeBytes"))
        assertEquals(File(videos, "push-d1.mp4").absolutePath, deleted.getJSONObject(0).getString("path"))
        assertFalse(File(videos, "push-d1.mp4").exists())
        assertTrue(playlist.exists())
        assertTrue(File(videos, "push-d2.mp4").exists())
        assertEquals(1, nextHeartbeat(id, 1).getInt("storedFilesCount"))
    }
}
