package com.talvanex.familycloud

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.FamStyle
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.saveFamStyle
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Jobs 38, 39, 41 and 42: the movies and TV library, a title's page, the video workspace and the
 * watchlist.
 */
@RunWith(AndroidJUnit4::class)
class MediaTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() { server = startServer(); saveServer(server.baseUrl); saveFamStyle(app, FamStyle(navigation = "bottom")) }
    @After fun stop() = server.stop()

    private fun waitForText(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }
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
        // Reopened, the page offers to resume from the saved second.
        androidx.test.espresso.Espresso.pressBack()
        waitForText("Heat")
        compose.onAllNodesWithText("Heat")[0].performClick()
        waitForText(fc(app, "resume"))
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

    @Test fun theVideoWorkspaceOpensTheLinkTheServerGives() {
        openLibrary("videos")
        // The server is asked for a link into its video host, and the page loads it.
        waitUntil { File(server.dataDir, "jellyfin/connect.jsonl").takeIf { it.isFile }?.readText().orEmpty().contains("\"dana\"") }
        var url: String? = null
        waitUntil { main.onActivity { a -> url = webViews(a.window.decorView).firstNotNullOfOrNull { shadowOf(it).lastLoadedUrl } }; url != null }
        assertTrue(url!!, url!!.startsWith("https://videos.family.example/enter?code="))
    }

    private fun webViews(v: View): List<WebView> = if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()
}
