/*
 * Runs PlayerActivity on paired screens and checks what it builds from the screen's playlist,
 * radio and overlay settings. These are the files downloaded into filesDir/videos, the shared
 * MediaPlaybackManager queue, the states in playlist.json, the radio player, the clock and bug
 * image, and the heartbeat sent once downloads finish. NATIVE graphics mode gives real bitmaps,
 * which the bug-image tests need in order to encode and decode a PNG. Helpers read the queue, the
 * stored playlist and RadioPlaybackManager's private radioPlayer field by reflection.
 */
package com.evvotec.vistaplayer

import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The folder the assertions expect downloaded playlist files in.
     */
    private val videos get() = File(app.filesDir, "videos")

    @After fun tearDown() = resetApp()

    private fun startPlayer(id: String): PlayerActivity {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        awaitConnected(id)
        return activity
    }

    /**
     * Maps each queued item to its URI string, in queue order. Throws if no shared player exists
     * yet.
     */
    private fun queue(): List<String> = MediaPlaybackManager.player!!.let { player ->
        (0 until player.mediaItemCount).map { player.getMediaItemAt(it).localConfiguration!!.uri.toString() }
    }

    /**
     * Reads localState for each asset of the stored playlist, in playlist order.
     */
    private fun playlistStates(): List<String> {
        val assets = JSONObject(File(app.filesDir, "playlists/playlist.json").readText()).getJSONArray("assetsList")
        return (0 until assets.length()).map { assets.getJSONObject(it).getString("localState") }
    }

    private fun heartbeat(id: String): JSONObject {
        // The heartbeat is sent asynchronously after downloads, so this waits until the backend
        // has recorded one.
        idleUntil { screen(id).optJSONObject("lastHeartbeat") != null }
        return screen(id).getJSONObject("lastHeartbeat")
    }

    /**
     * get(null) works because the field is static. The result may be null.
     */
    private fun radioPlayer(): ExoPlayer? =
        RadioPlaybackManager::class.java.getDeclaredField("radioPlayer").apply { isAccessible = true }.get(null) as ExoPlayer?

    @Test fun playlistIsDownloadedAndQueuedInTheSharedPlayer() {
        mediaFile("player-a.mp4", "video a"); mediaFile("player-b.mp4", "video b")
        val id = pairedScreen("player-queue", listOf("player-a.mp4", "player-b.mp4"))
        val activity = startPlayer(id)
        // Both items in the queue means both downloads finished.
        idleUntil { MediaPlaybackManager.player?.mediaItemCount == 2 }

        // Compared as sets because the order of items in the queue is not asserted.
        assertEquals(setOf(File(videos, "player-a.mp4").absolutePath, File(videos, "player-b.mp4").absolutePath), queue().toSet())
        assertEquals("video a", File(videos, "player-a.mp4").readText())
        assertEquals(listOf("AVAILABLE", "AVAILABLE"), playlistStates())
        assertEquals(Player.REPEAT_MODE_ALL, MediaPlaybackManager.player!!.repeatMode)
        // The view must hold the same ExoPlayer instance as the manager, not a separate one.
        assertSame(MediaPlaybackManager.player, activity.findViewById<PlayerView>(R.id.player_view).player)
        assertEquals(2, heartbeat(id).getInt("playlistAssetsCount"))
    }

    @Test fun radioPlaysTheScreensRadioUrlAndStopsWithoutOne() {
        val id = pairedScreen("player-radio", emptyList(), radio = JSONObject().put("name", "Jazz").put("url", "player-radio.mp3"))
        startPlayer(id)
        idleUntil { radioPlayer()?.mediaItemCount == 1 }
        // The screen gives a relative radio url, and the player must play it under stubUrl/media/.
        assertEquals("$stubUrl/media/player-radio.mp3", radioPlayer()!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(radioPlayer()!!.playWhenReady)

        // Pushing a null radio must clear the radio player's items.
        operator("/operator/screens/$id/radio", JSONObject().put("radio", JSONObject.NULL))
        idleUntil { radioPlayer()!!.mediaItemCount == 0 }
        // Starting with a url and then with an empty one leaves no items, so an empty url stops
        // the radio.
        RadioPlaybackManager.startRadio(app, "$stubUrl/media/player-radio.mp3")
        RadioPlaybackManager.startRadio(app, "")
        assertEquals(0, radioPlayer()!!.mediaItemCount)
        val stopped = radioPlayer()
        // After release, starting again must create a new player instance instead of reusing the
        // released one.
        RadioPlaybackManager.releaseRadioPlayer()
        RadioPlaybackManager.startRadio(app, "$stubUrl/media/other.mp3")
        assertTrue(stopped !== radioPlayer())
    }

    @Test fun clockTicksAndBugShowsFromOverlaySettings() {
        val bug = File(stubMedia, "player-bug.png")
        // Writes a real 8x8 PNG into stubMedia so that the bug image can decode.
        bug.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val id = pairedScreen("player-overlay", emptyList(), overlay = JSONObject().put("showClock", true).put("showBug", true).put("bugUrl", "player-bug.png"))
        val activity = startPlayer(id)
        val clock = activity.findViewById<TextView>(R.id.time_overlay)
        val container = activity.findViewById<View>(R.id.image_overlay_container)
        idleUntil { activity.findViewById<ImageView>(R.id.image_overlay).visibility == View.VISIBLE }

        assertTrue(File(app.filesDir, "overlay/bug.png").exists())
        assertEquals(View.VISIBLE, container.visibility)
        // The bug container is one twelfth of the display width. A 1920-pixel-wide display gives
        // 160.
        assertEquals(activity.resources.displayMetrics.widthPixels / 12, container.layoutParams.width)
        assertEquals(View.VISIBLE, clock.visibility)
        // The clock shows HH:mm in the default locale.
        assertEquals(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()), clock.text.toString())
        // Clears the text and waits just over one second, to check that the clock writes again on
        // its own tick.
        clock.text = ""
        idleFor(1100)
        assertTrue(clock.text.isNotEmpty())
    }

    @Test fun overlaysHideWhenSwitchedOffOrTheImageDoesNotDecode() {
        // The file holds text, so the download succeeds but decoding it as an image fails.
        mediaFile("player-not-an-image.png", "not an image")
        val id = pairedScreen("player-overlay-off", emptyList(), overlay = JSONObject().put("showClock", false).put("showBug", true).put("bugUrl", "player-not-an-image.png"))
        val activity = startPlayer(id)
        // Waits for the file, then one more second so the failed decode has time to hide the
        // container.
        idleUntil { File(app.filesDir, "overlay/bug.png").exists() }
        idleFor(1000)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.time_overlay).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.image_overlay_container).visibility)
    }

    @Test fun presentFileIsKeptAndFailedDownloadStaysPendingButCountsTowardCompletion() {
        // The local copy differs from the backend's file. The test requires it to be kept, not
        // downloaded again.
        mediaFile("player-kept.mp4", "from the backend")
        videos.mkdirs()
        File(videos, "player-kept.mp4").writeText("already here")
        val id = pairedScreen("player-rules", listOf("player-kept.mp4", "player-missing.mp4"))
        startPlayer(id)

        // Both assets count toward completion, although one download fails.
        assertEquals(2, heartbeat(id).getInt("playlistAssetsCount"))
        assertEquals("already here", File(videos, "player-kept.mp4").readText())
        // The failed file stays PENDING and is left out of the queue. Only the present file is
        // queued.
        assertEquals(listOf("AVAILABLE", "PENDING"), playlistStates())
        assertEquals(listOf(Uri.fromFile(File(videos, "player-kept.mp4")).path), queue())
    }

    @Test fun stalledDownloadFailsAndLeavesNoPartialFile() {
        // A local server that sends headers promising 1000 bytes, then only 7 bytes, and never
        // closes, so every download stalls.
        val server = ServerSocket(0)
        val stalled = mutableListOf<Socket>()
        thread(isDaemon = true) {
            runCatching { while (true) server.accept().also { stalled += it }.getOutputStream()
                .write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\npartial".toByteArray()) }
        }
        val url = "http://127.0.0.1:${server.localPort}/stalled.mp4"
        val results = LinkedBlockingQueue<Boolean>()
        // Both Downloader classes get the same stalled url. Each must report failure within 30 s
        // and leave no partial file.
        Downloader.verifyOrDownload(app, url, File(videos, "stalled.mp4")) { ok, _ -> results.add(ok) }
        com.example.vistaplayer.Downloader.verifyOrDownload(app, url, File(videos, "stalled-older.mp4")) { ok, _ -> results.add(ok) }
        assertEquals(listOf(false, false), listOf(results.poll(30, TimeUnit.SECONDS), results.poll(30, TimeUnit.SECONDS)))
        assertFalse(File(videos, "stalled.mp4").exists())
        assertFalse(File(videos, "stalled-older.mp4").exists())
        server.close()
    }

    @Test fun refreshRevalidatesTheStoredPlaylist() {
        mediaFile("player-refresh.mp4", "video")
        val id = pairedScreen("player-refresh", listOf("player-refresh.mp4"))
        startPlayer(id)
        idleUntil { MediaPlaybackManager.player?.mediaItemCount == 1 }
        // Deletes the downloaded file and refreshes, then waits for the queue to reach 2 items and
        // the file to exist again.
        File(videos, "player-refresh.mp4").delete()
        PlaylistManager.refreshPlaylistForPlayback(app)
        idleUntil { MediaPlaybackManager.player?.mediaItemCount == 2 }
        assertTrue(File(videos, "player-refresh.mp4").exists())
    }

    @Test fun emptyPlaylistReportsCompletionAtOnce() {
        val id = pairedScreen("player-empty", emptyList())
        startPlayer(id)
        // With no assets, completion is reported at once: the heartbeat shows 0 assets and the
        // queue is empty.
        assertEquals(0, heartbeat(id).getInt("playlistAssetsCount"))
        assertEquals(0, MediaPlaybackManager.player!!.mediaItemCount)
    }
}
