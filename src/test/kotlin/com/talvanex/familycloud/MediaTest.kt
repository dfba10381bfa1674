package com.talvanex.familycloud

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.data.PlayerHub
import com.talvanex.familycloud.stubs.AudioItem
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.stubs.sha256
import com.talvanex.familycloud.ui.FamStyle
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.saveFamStyle
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The movies and TV library, a title's page, native playback, the video workspace and
 * the watchlist. The files hold no real video, so playback is checked by what the server is asked
 * (ticket, position, release), not by what the player decodes.
 */
@RunWith(AndroidJUnit4::class)
class MediaTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() {
        server = startServer(); saveServer(server.baseUrl); saveFamStyle(app, FamStyle(navigation = "bottom"))
        // A controller an earlier test's activity built belongs to that test's app; this one connects its own.
        for (name in listOf("controller", "ready")) PlayerHub::class.java.getDeclaredField(name).apply { isAccessible = true }.set(PlayerHub, null)
    }
    @After fun stop() { PlayerHub.stop(); server.stop() }

    private fun waitForText(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }
    private fun log() = File(server.dataDir, "playback/log.jsonl").takeIf { it.isFile }?.readText().orEmpty()
    private fun state() = File(server.dataDir, "positions/${server.accounts.find("dana")!!.id}.json").takeIf { it.isFile }?.readText().orEmpty()

    private lateinit var main: ActivityScenario<MainActivity>

    private fun openLibrary(destination: String) {
        main = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("all-apps").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("all-apps").performClick()
        compose.onNodeWithTag("suite:$destination").performClick()
    }

    @Test fun aTitleGoesOnTheWatchlistAndAPositionOffersResume() {
        File(server.dataDir, "spaces/movies/Heat (1995).mkv").writeBytes(ByteArray(4096))
        openLibrary("movies")
        waitForText("Heat")
        compose.onAllNodesWithText("Heat")[0].performClick()
        // The page's watchlist button keeps the title's state on the server, a row the position joins.
        waitForText(fc(app, "watchlist"))
        compose.onNodeWithText(fc(app, "watchlist")).performClick()
        waitForText(fc(app, "watchlisted"))
        assertTrue(state().contains("\"watchlist\":true"))
        val file = File(server.dataDir, "positions/${server.accounts.find("dana")!!.id}.json")
        file.writeText(file.readText().replace("\"positionSeconds\":0.0", "\"positionSeconds\":42.0"))
        // Reopened, the page offers to resume, and playback starts at the saved second.
        androidx.test.espresso.Espresso.pressBack()
        // The title page has gone (its own "Heat" heading with it) before the library's tile is tapped.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(fc(app, "watchlisted")).fetchSemanticsNodes().isEmpty() }
        waitForText("Heat")
        compose.onAllNodesWithText("Heat")[0].performClick()
        waitForText(fc(app, "resume"))
        compose.onNodeWithText(fc(app, "resume")).performClick()
        waitUntil { PlayerHub.current.value?.title == "Heat" }
        assertTrue(PlayerHub.controller!!.currentPosition >= 42_000)
    }

    @Test fun aTitleFoundBySearchOpensFromTheLibraryGrid() {
        File(server.dataDir, "spaces/movies/Heat (1995).mkv").writeBytes(ByteArray(4096))
        File(server.dataDir, "spaces/movies/Big Trip (2019).mp4").writeBytes(ByteArray(4096))
        openLibrary("movies")
        waitForText("Heat")
        compose.onNodeWithText(fc(app, "search_all")).performTextInput("big")
        // A search lists the library as a grid; its cell opens the title from the library, with its actions.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Heat").fetchSemanticsNodes().isEmpty() }
        compose.onAllNodesWithText("Big Trip")[0].performClick()
        waitForText(fc(app, "watchlist"))
        compose.onNodeWithText(fc(app, "play")).assertExists()
    }

    @Test fun theListLayoutSortsTheLibraryByNameOrNewest() {
        saveFamStyle(app, FamStyle(navigation = "bottom", mediaLayout = "list"))
        File(server.dataDir, "spaces/movies/Heat (1995).mkv").apply { writeBytes(ByteArray(4096)); setLastModified(2_000_000_000_000) }
        File(server.dataDir, "spaces/movies/Big Trip (2019).mp4").apply { writeBytes(ByteArray(4096)); setLastModified(1_000_000_000_000) }
        openLibrary("movies")
        waitForText("Heat")
        val top = { text: String -> compose.onAllNodesWithText(text).fetchSemanticsNodes().first().boundsInRoot.top }
        assertTrue(top("Big Trip") < top("Heat"))
        // Newest first puts Heat, added later, above.
        compose.onAllNodesWithText(fc(app, "sort_new"))[0].performClick()
        waitUntil { top("Heat") < top("Big Trip") }
    }

    @Test fun aMovieIsPlayedAndStoppingReleasesItsTicket() {
        File(server.dataDir, "spaces/movies/Big Trip (2019).mp4").writeBytes(ByteArray(4096))
        openLibrary("movies")
        waitForText("Big Trip")
        compose.onAllNodesWithText("Big Trip")[0].performClick()
        waitForText(fc(app, "overview"))
        compose.onNodeWithText(fc(app, "play")).performClick()
        // The player asks the server for a ticket and is handed the stream it names.
        waitUntil { PlayerHub.current.value?.title == "Big Trip" }
        waitUntil { log().contains("\"open\"") }
        // Back leaves the full player for the mini player; Stop saves the position and ends the ticket.
        compose.onNodeWithText(fc(app, "back")).performClick()
        compose.onNodeWithText(fc(app, "stop")).performClick()
        waitUntil { log().contains("\"release\"") }
        waitUntil { state().contains("positionSeconds") }
        assertEquals(null, PlayerHub.current.value)
    }

    @Test fun homeOffersToContinueAMovieAndABookLeftPartway() {
        val dana = server.accounts.find("dana")!!
        File(server.dataDir, "spaces/movies/Heat (1995).mkv").writeBytes(ByteArray(4096))
        val book = AudioItem("books", File(server.accounts.homeDir(dana), "Audiobooks/Long Road").apply { mkdirs(); File(this, "Chapter 1.mp3").writeBytes(ByteArray(2048)) }, "mine", "")
        val movie = "movie-" + sha256("Heat (1995).mkv").take(12)
        File(server.dataDir, "positions/${dana.id}.json").apply { parentFile.mkdirs() }.writeText("""{"video":[{"id":"$movie","positionSeconds":42.0,"watched":false,"watchlist":false}],""" +
            """"audio":[{"kind":"books","itemId":"${book.id}","trackId":"${book.trackId(File("Chapter 1.mp3"))}","positionSeconds":30}]}""")
        main = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        // Both wait on Home's continue row. The movie opens its own page, which offers to resume it.
        waitUntil { compose.onAllNodesWithTag("home:recent:$movie").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("home:recent:$movie").performClick()
        waitForText(fc(app, "resume"))
        androidx.test.espresso.Espresso.pressBack()
        // The book plays from the row, in the full player (its back button, not the mini player's stop).
        waitUntil { compose.onAllNodesWithTag("home:recent:${book.id}").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("home:recent:${book.id}").performClick()
        waitUntil { PlayerHub.current.value?.title == "Chapter 1" }
        waitForText(fc(app, "back"))
        assertTrue(compose.onAllNodesWithText(fc(app, "stop")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun homeContinuesWithTheLatestSavedVideosAndBooks() {
        val dana = server.accounts.find("dana")!!
        // Seven movies left partway, one more than the row holds; the lowest id was saved last.
        val movies = (1..7).map { n -> "Film $n (2000).mkv".also { File(server.dataDir, "spaces/movies/$it").writeBytes(ByteArray(4096)) } }
            .map { "movie-" + sha256(it).take(12) }.sorted()
        val book = AudioItem("books", File(server.accounts.homeDir(dana), "Audiobooks/Long Road").apply { mkdirs(); File(this, "Chapter 1.mp3").writeBytes(ByteArray(2048)) }, "mine", "")
        val video = movies.mapIndexed { i, id -> """{"id":"$id","positionSeconds":42.0,"watched":false,"watchlist":false,"updatedAt":${7 - i}}""" }
        File(server.dataDir, "positions/${dana.id}.json").apply { parentFile.mkdirs() }.writeText("""{"video":[${video.joinToString(",")}],""" +
            """"audio":[{"kind":"books","itemId":"${book.id}","trackId":"${book.trackId(File("Chapter 1.mp3"))}","positionSeconds":30,"updatedAt":8}]}""")
        main = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        // The book, saved last of all, leads the row, and the movie saved last stays in it.
        waitUntil { compose.onAllNodesWithTag("home:recent:${book.id}").fetchSemanticsNodes().isNotEmpty() }
        waitUntil { compose.onAllNodesWithTag("home:recent:${movies[0]}").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aSeriesListsItsEpisodesAndATitleGoneFromTheLibraryShowsAsMissing() {
        File(server.dataDir, "spaces/tv/Harbor Lights/Season 1").mkdirs()
        File(server.dataDir, "spaces/tv/Harbor Lights/Season 1/Harbor Lights S01E01 The Pier.mp4").writeBytes(ByteArray(1024))
        File(server.dataDir, "spaces/tv/Harbor Lights/Season 1/Harbor Lights S01E02 Low Tide.mp4").writeBytes(ByteArray(1024))
        File(server.dataDir, "spaces/tv/Old Show").mkdirs()
        openLibrary("tv")
        waitForText("Harbor Lights")
        compose.onAllNodesWithText("Harbor Lights")[0].performClick()
        waitForText("1. The Pier")
        waitForText("2. Low Tide")
        androidx.test.espresso.Espresso.pressBack()
        // The library was read before the folder went away; its page then finds nothing.
        waitForText("Old Show")
        File(server.dataDir, "spaces/tv/Old Show").delete()
        compose.onAllNodesWithText("Old Show")[0].performClick()
        waitForText(fc(app, "media_item_missing"))
    }

    @Test fun theVideoWorkspaceIsWarmedAfterSignInAndOpensTheLinkTheServerGives() {
        main = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        // Once the frame is up, and a moment later on the app's clock, the workspace is prepared:
        // the server is asked for a link into its video host before Videos is opened.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); File(server.dataDir, "jellyfin/connect.jsonl").takeIf { it.isFile }?.readText().orEmpty().contains("\"dana\"") }
        compose.onNodeWithTag("all-apps").performClick()
        compose.onNodeWithTag("suite:videos").performClick()
        // The page asks for its own link (a warmed entry link isn't reused) and loads it.
        var url: String? = null
        waitUntil { main.onActivity { a -> url = webViews(a.window.decorView).firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl } }; url != null }
        assertTrue(url!!, url!!.startsWith("https://videos.family.example/enter?code="))
    }

    @Test fun aLinkToAnotherSiteInTheVideoWorkspaceGoesToTheBrowser() {
        main = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        // Videos opens once the workspace has been warmed, a moment after the frame is up.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); File(server.dataDir, "jellyfin/connect.jsonl").takeIf { it.isFile }?.readText().orEmpty().contains("\"dana\"") }
        compose.onNodeWithTag("all-apps").performClick()
        compose.onNodeWithTag("suite:videos").performClick()
        var web: WebView? = null
        waitUntil { main.onActivity { a -> web = webViews(a.window.decorView).firstOrNull { shadowOf(it).lastLoadedUrl != null } }; web != null }
        // The page's link is tapped: the workspace doesn't load it but hands it to the browser.
        val link = Uri.parse("https://www.example.org/trailer")
        val tap = object : WebResourceRequest {
            override fun getUrl() = link
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        var kept = false
        main.onActivity { kept = shadowOf(web!!).webViewClient.shouldOverrideUrlLoading(web!!, tap) }
        assertTrue(kept)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(link, started.data)
    }

    private fun webViews(v: View): List<WebView> = if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()
}
