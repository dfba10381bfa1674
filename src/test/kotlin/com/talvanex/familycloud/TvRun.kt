package com.talvanex.familycloud

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.stubs.sha256
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run of the TV app, not a test: `mvn -B test -Dtest=TvRun` starts TvActivity under
 * Robolectric as a television against the stand-in server in stubs/, pairs it (the code it shows
 * is confirmed as the seeded admin would), opens a movie from the library, its title page and its
 * playback, and writes a PNG of each screen to target/screens/tv-*.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TvRun {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<TvActivity>

    @Test fun run() {
        val server = StubServer(File("target/stub-data-tv").apply { deleteRecursively() }).start()
        for (name in listOf("movies/Heat (1995).mp4", "movies/Alien (1979).mp4", "tv/Harbor Lights/Season 1/Harbor Lights S01E01 The Pier.mp4"))
            File(server.dataDir, "spaces/$name").apply { parentFile.mkdirs(); writeBytes(ByteArray(64)) }
        try {
            saveServer(server.baseUrl)
            scenario = launchTv()
            val code = { rule.onAllNodesWithTag("tv-pair-code").fetchSemanticsNodes().firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString("").orEmpty() }
            until { code().isNotBlank() }
            shot("tv-1-pair")
            server.confirmTvCode(code())
            until { rule.onAllNodesWithTag("tv-tab:movies").fetchSemanticsNodes().isNotEmpty() }
            // The run draws with native graphics, where the window takes no key focus, so it
            // presses with clicks; TvTest drives the same steps with the remote's keys.
            rule.onNodeWithTag("tv-tab:movies").performClick()
            val heat = "tv-poster:movie-" + sha256("Heat (1995).mp4").take(12)
            until { rule.onAllNodesWithTag(heat).fetchSemanticsNodes().isNotEmpty() }
            shot("tv-2-library")
            rule.onNodeWithTag(heat).performClick()
            until { rule.onAllNodesWithTag("tv-play").fetchSemanticsNodes().isNotEmpty() }
            shot("tv-3-detail")
            rule.onNodeWithTag("tv-play").performClick()
            until { rule.onAllNodesWithTag("tv-player").fetchSemanticsNodes().isNotEmpty() }
            shot("tv-4-player")
        } finally {
            server.stop()
        }
    }

    private fun until(check: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); rule.waitForIdle(); check()
    }

    private fun shot(name: String) {
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            val file = File("target/screens/$name.png").absoluteFile.apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: $file")
        }
    }
}
