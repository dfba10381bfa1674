package com.talvanex.familycloud

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.data.PlayerHub
import com.talvanex.familycloud.stubs.AudioItem
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.FamStyle
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.saveFamStyle
import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The music and audiobook libraries, playing from them, adding to a playlist, sharing
 * into the family, saving an album to the phone, an audiobook's ebook and importing one's own
 * files. The files hold no real audio, so playback is checked by what PlayerHub queues, not by
 * what the player decodes.
 */
@RunWith(AndroidJUnit4::class)
class AudioTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() {
        server = startServer(); saveServer(server.baseUrl); saveFamStyle(app, FamStyle(navigation = "bottom"))
        // A controller an earlier test's activity built belongs to that test's app; this one connects its own.
        for (name in listOf("controller", "ready")) PlayerHub::class.java.getDeclaredField(name).apply { isAccessible = true }.set(PlayerHub, null)
    }
    // What a test left playing would stand in the mini player over the next test's screen, and an
    // album save polls its downloads until its activity's view model goes.
    @After fun stop() { PlayerHub.stop(); main.close(); server.stop() }

    private fun waitForText(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }
    private val dana get() = server.accounts.find("dana")!!

    /** An album or book of dana's own, as the import leaves it: a folder of her home's Music or Audiobooks. */
    private fun own(kind: String, title: String, vararg files: String): File =
        File(server.accounts.homeDir(dana), "${if (kind == "music") "Music" else "Audiobooks"}/$title").apply { mkdirs(); files.forEach { File(this, it).writeBytes(ByteArray(2048)) } }

    private lateinit var main: androidx.test.core.app.ActivityScenario<MainActivity>

    private fun enter(destination: String) {
        main = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("all-apps").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("all-apps").performClick()
        compose.onNodeWithTag("suite:$destination").performClick()
    }

    private fun open(destination: String, title: String) {
        enter(destination)
        waitForText(title)
        compose.onAllNodesWithText(title)[0].performClick()
    }

    /** A text field just filled never lets Compose go idle under Robolectric: the clock moves by hand meanwhile. */
    private fun byHand(vararg steps: () -> Unit) {
        compose.mainClock.autoAdvance = false
        try { steps.forEach { it(); compose.mainClock.advanceTimeBy(500) } } finally { compose.mainClock.autoAdvance = true }
    }

    @Test fun anAlbumOpensWithItsTracksAndPlays() {
        own("music", "Night Drive", "01 Opening.mp3", "02 Closing.mp3")
        open("music", "Night Drive")
        waitForText("02 Closing")
        compose.onNodeWithText(fc(app, "play")).performClick()
        // The queue starts at the first track, streamed from the server.
        waitUntil { PlayerHub.current.value?.title == "01 Opening" }
    }

    @Test fun aBookResumesFromItsSavedPosition() {
        val dir = own("books", "Long Road", "Chapter 1.mp3", "Chapter 2.mp3")
        val book = AudioItem("books", dir, "mine", "")
        File(server.dataDir, "positions/${dana.id}.json").apply { parentFile.mkdirs() }.writeText(
            """{"audio":[{"kind":"books","itemId":"${book.id}","trackId":"${book.trackId(File(dir, "Chapter 2.mp3"))}","positionSeconds":30}]}""")
        open("books", "Long Road")
        waitForText(fc(app, "resume"))
        compose.onNodeWithText(fc(app, "resume")).performClick()
        waitUntil { PlayerHub.current.value?.title == "Chapter 2" }
    }

    @Test fun aTrackIsAddedToAPlaylistWhichThenPlays() {
        own("music", "Night Drive", "01 Opening.mp3")
        val saved = File(server.dataDir, "playlists/${dana.id}.json").apply { parentFile.mkdirs(); writeText("""[{"id":"playlist-1","name":"Road trip","title":"Road trip","tracks":[]}]""") }
        open("music", "Night Drive")
        waitForText("01 Opening")
        compose.onNodeWithText("Add").performClick()
        waitForText("Road trip")
        compose.onNodeWithText("Road trip").performClick()
        val album = AudioItem("music", File(server.accounts.homeDir(dana), "Music/Night Drive"), "mine", "")
        waitUntil { saved.readText().contains(album.trackId(File("01 Opening.mp3"))) }
        // The list's own page plays it.
        compose.onNodeWithText(fc(app, "back")).performClick()
        compose.onNodeWithText(fc(app, "playlists")).performClick()
        waitForText("1 ${fc(app, "tracks")}")
        compose.onNodeWithText(fc(app, "play")).performClick()
        waitUntil { PlayerHub.current.value?.title == "01 Opening" }
    }

    @Test fun anOwnAlbumIsSharedIntoTheFamily() {
        own("music", "Night Drive", "01 Opening.mp3")
        open("music", "Night Drive")
        waitUntil { compose.onAllNodesWithTag("audio:share").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("audio:share").performClick()
        waitForText(fc(app, "audio_share_help"))
        compose.onNodeWithTag("audio:share-confirm").performClick()
        waitUntil { File(server.dataDir, "spaces/music/Night Drive/01 Opening.mp3").isFile }
    }

    @Test fun anAlbumSavedToThePhoneHoldsEveryTrack() {
        own("music", "Night Drive", "01 Opening.mp3", "02 Closing.mp3")
        open("music", "Night Drive")
        waitForText("02 Closing")
        compose.onNodeWithTag("music:save-album").performClick()
        // One download into the phone's Music a track, each of the track's stream.
        val downloads = shadowOf(app.getSystemService(android.app.DownloadManager::class.java))
        waitUntil { downloads.requestCount == 2 }
        assertTrue((0L..1L).all { shadowOf(downloads.getRequest(it)).uri.toString().endsWith("/stream") })
    }

    @Test fun aBooksEbookIsDownloadedToThePhone() {
        own("books", "Long Road", "Chapter 1.mp3", "Long Road.epub")
        open("books", "Long Road")
        waitForText(fc(app, "books_save_ebook"))
        compose.onNodeWithTag("books:save-ebook").performClick()
        val downloads = shadowOf(app.getSystemService(android.app.DownloadManager::class.java))
        waitUntil { downloads.requestCount == 1 }
        assertTrue(shadowOf(downloads.getRequest(0)).uri.toString().endsWith("/ebook"))
    }

    @Test fun ownAudioIsImportedIntoMusicOnceItsFilesAreRead() {
        val bytes = ByteArray(50_000) { (it * 7).toByte() }
        open("music", fc(app, "audio_add_music"))
        // The import button stands only once picked files have been read.
        waitForText(fc(app, "files"))
        assertEquals(1, compose.onAllNodesWithText(fc(app, "import")).fetchSemanticsNodes().size)
        compose.onAllNodesWithText(fc(app, "files"))[0].performClick()
        compose.waitForIdle()
        val file = FileProvider.getUriForFile(app, "${app.packageName}.exports", File(app.cacheDir, "exports/Morning.mp3").apply { parentFile!!.mkdirs(); writeBytes(bytes) })
        main.onActivity { a -> shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file)) }
        compose.waitUntil(20_000) { compose.onAllNodesWithText(fc(app, "import")).fetchSemanticsNodes().size == 2 }
        byHand({ compose.onAllNodesWithText(fc(app, "import"))[1].performClick() })
        // The server makes the album's folder; the file then uploads into it.
        val album = File(server.accounts.homeDir(dana), "Music/Morning")
        waitUntil { album.isDirectory }
        val wm = androidx.work.WorkManager.getInstance(app)
        waitUntil { wm.getWorkInfosForUniqueWork("transfer-drain").get().any { it.state == androidx.work.WorkInfo.State.ENQUEUED } }
        wm.getWorkInfosForUniqueWork("transfer-drain").get().forEach { androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
        waitUntil { File(album, "Morning.mp3").isFile }
        assertArrayEquals(bytes, File(album, "Morning.mp3").readBytes())
    }
}
