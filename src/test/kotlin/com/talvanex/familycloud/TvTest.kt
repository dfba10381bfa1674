package com.talvanex.familycloud

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.data.PlayerHub
import com.talvanex.familycloud.data.TransferWorker
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.stubs.sha256
import com.talvanex.familycloud.ui.fc
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.time.Duration
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** What a signed-in account does elsewhere to pair a TV: signs in as dana and confirms the TV's code. */
fun StubServer.confirmTvCode(code: String) {
    val http = OkHttpClient()
    fun post(path: String, body: String, cookie: String?) = http.newCall(Request.Builder().url(baseUrl + path)
        .header("X-Requested-By", "family-cloud").header("Origin", baseUrl).apply { cookie?.let { header("Cookie", it) } }
        .post(body.toRequestBody("application/json".toMediaType())).build()).execute()
    val login = post("/api/login", """{"username":"dana","password":"dana-admin-pass"}""", null)
    assertEquals(200, login.code)
    assertEquals(200, post("/api/tv/pair/confirm", """{"code":"$code"}""", login.header("Set-Cookie")!!.substringBefore(';')).code)
}

/**
 * Drives the TV app from TvActivity with the remote's keys against the stand-in server. Each
 * test class runs in its own JVM, so the updater's test has a class of its own: its coroutines
 * run on the main dispatcher, which belongs to the first test's looper in a JVM.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "television")
abstract class TvDriver {
    @get:Rule val compose = createEmptyComposeRule()
    protected var server: StubServer? = null
    protected lateinit var tv: ActivityScenario<TvActivity>

    // The playback hub outlives each test's activity: an error the last test's player raised
    // would show as this test's snackbar.
    @Before fun clear() { PlayerHub.error.value = null }
    @After fun stop() { if (::tv.isInitialized) tv.close(); server?.stop() }

    protected fun start(): StubServer = startServer().also { server = it; saveServer(it.baseUrl) }
    protected fun movie(s: StubServer, name: String) = File(s.dataDir, "spaces/movies/$name").apply { parentFile.mkdirs(); writeBytes(ByteArray(64)) }

    /** Lets the clock run (the pairing polls every two seconds) until [check] holds. */
    protected fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.waitForIdle(); check()
    }
    protected fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    protected fun tagged(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    protected fun focused(node: SemanticsMatcher) = compose.onAllNodes(node and isFocused()).fetchSemanticsNodes().isNotEmpty()

    /** One press of a remote's key: down and up, as the TV delivers it. */
    protected fun press(vararg codes: Int) = codes.forEach { code ->
        tv.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)); it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
        compose.waitForIdle()
    }

    /** Launches the TV, reads the code it shows, confirms it and waits for the library. */
    protected fun pair(s: StubServer) {
        tv = launchTv()
        waitUntil { compose.onAllNodesWithTag("tv-pair-code").fetchSemanticsNodes().firstOrNull()?.config?.getOrNull(SemanticsProperties.Text)?.joinToString("").orEmpty().isNotBlank() }
        val code = compose.onNodeWithTag("tv-pair-code").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")
        s.confirmTvCode(code)
        waitUntil { tagged("tv-tab:movies") }
    }

    /** Down the tabs to settings, where the update's action has focus. */
    protected fun openSettings() {
        repeat(6) { if (compose.onAllNodes(hasTestTag("tv-settings") and isFocused()).fetchSemanticsNodes().isEmpty()) press(KeyEvent.KEYCODE_DPAD_DOWN) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { tagged("tv-update-primary") }
    }
}

/** Pairing, the library, a title and its playback, seasons and episodes; a failed load; sign-out. */
class TvTest : TvDriver() {
    @Test fun pairThenOpenAMovieAndPlayIt() {
        val s = start()
        movie(s, "Heat (1995).mp4")
        pair(s)
        // Focus starts on the first tab: down to Movies, OK, right into the grid, OK on the poster.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { shows("Heat") }
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { tagged("tv-play") }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { tagged("tv-player") }
        val log = File(s.dataDir, "playback/log.jsonl")
        assertTrue(log.isFile && log.readText().contains("\"open\""))
        // Back leaves the player for the title again.
        press(KeyEvent.KEYCODE_BACK)
        waitUntil { tagged("tv-play") }
    }

    @Test fun aFailedLoadShowsTheErrorAndItsRetryLoadsAgain() {
        val s = start()
        pair(s)
        // The server is down when the TV next starts: the session can't be checked.
        val port = s.baseUrl.substringAfterLast(':').toInt()
        tv.close()
        s.stop()
        tv = launchTv()
        waitUntil { shows(fc(app, "tv_try_again")) }
        server = StubServer(s.dataDir, port).start()
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { tagged("tv-tab:movies") }
    }

    @Test fun focusingASeasonShowsItsEpisodesAndDownEntersThem() {
        val s = start()
        listOf("Season 1/Harbor Lights S01E01 Arrival.mp4", "Season 2/Harbor Lights S02E01 Return.mp4", "Season 2/Harbor Lights S02E02 The Pier.mp4")
            .forEach { File(s.dataDir, "spaces/tv/Harbor Lights/$it").apply { parentFile.mkdirs(); writeBytes(ByteArray(64)) } }
        pair(s)
        // Down to the series tab, OK, right into the grid, OK on the poster: the first season has focus.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { shows("Harbor Lights") }
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { focused(hasTestTag("tv-season:1")) && shows("Arrival") }
        // Right to season 2 shows its episodes; down enters them at the first.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitUntil { shows("The Pier") && !shows("Arrival") }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitUntil { focused(hasText("Return", substring = true)) }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        waitUntil { focused(hasText("The Pier", substring = true)) }
    }

    @Test fun disconnectingInSettingsSignsTheTvOutAndShowsPairingAgain() {
        val s = start()
        pair(s)
        val dana = s.accounts.find("dana")!!.id
        val sessions = s.accounts.sessionCount(dana)
        openSettings()
        // Right to Disconnect, OK; in the confirmation the remote moves to its Disconnect button.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { shows(fc(app, "tv_disconnect_title")) }
        val dialog = ShadowDialog.getLatestDialog()
        val confirm = hasText(fc(app, "tv_disconnect")) and hasAnyAncestor(isDialog()) and isFocused()
        repeat(3) {
            if (compose.onAllNodes(confirm).fetchSemanticsNodes().isEmpty()) {
                dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)); dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
                compose.waitForIdle()
            }
        }
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)); dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        // Pairing shows a new code; the server has ended the TV's session, and the TV keeps none.
        // The address stays: the TV has no picker, and pairing again needs it.
        waitUntil { shows(fc(app, "tv_connect_title")) && tagged("tv-pair-code") }
        assertEquals(sessions - 1, s.accounts.sessionCount(dana))
        assertEquals(null, TransferWorker.buildApi(app).sessionToken())
        assertEquals(s.baseUrl, TransferWorker.serverUrl(app))
    }
}

/**
 * The catalogue's cache. A class of its own, run first in its JVM (after the others the library
 * sometimes never goes idle), with the refresh instrumented so that its System.currentTimeMillis()
 * is the looper's clock, which the test moves past the two minutes.
 */
@Config(instrumentedPackages = ["com.talvanex.familycloud.ui.TvCatalogRefresh"])
class TvCacheTest : TvDriver() {
    @Test fun progressIsReadOnEachReturnAndTheCatalogueOnlyAfterTwoMinutes() {
        val s = start()
        movie(s, "Heat (1995).mp4")
        pair(s)
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { shows("Heat") }
        // Meanwhile a title is added and Heat is half watched (on another device).
        movie(s, "Alien (1979).mp4")
        val heat = "movie-" + sha256("Heat (1995).mp4").take(12)
        File(s.dataDir, "positions/${s.accounts.find("dana")!!.id}.json").apply { parentFile.mkdirs() }
            .writeText("""{"video":[{"id":"$heat","positionSeconds":30.0,"watched":false,"watchlist":false}]}""")
        // Back to the app within two minutes: progress is read again, the catalogue is kept.
        tv.moveToState(Lifecycle.State.STARTED); tv.moveToState(Lifecycle.State.RESUMED)
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { tagged("tv-poster:$heat") }
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { shows("Heat") }
        assertFalse(shows("Alien"))
        // Past two minutes (on the looper's clock, which the refresh reads here), a return loads it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        tv.moveToState(Lifecycle.State.STARTED); tv.moveToState(Lifecycle.State.RESUMED)
        waitUntil { shows("Alien") }
    }
}

/** The TV's self-update refuses an APK whose hash or signing certificate doesn't match. */
class TvUpdateTest : TvDriver() {
    @Test fun anUpdateWhoseHashOrCertificateDoesNotMatchIsRefused() {
        val s = start()
        val apk = File(s.dataDir, "app/famapp-1.2.0.apk").apply { writeBytes("not a signed build of this app".toByteArray()) }
        fun manifest(sha: String) = File(s.dataDir, "app/version.json").writeText("""{"versionCode":93,"versionName":"1.2.0","sha256":"$sha","notes":"Fixes"}""")
        val invalid = fc(app, "tv_update_invalid")
        manifest("0".repeat(64))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        pair(s)
        // Down the tabs to settings, where the update's own action is focused (a check first,
        // should the one at start not have finished): the download starts, and the hash doesn't match.
        openSettings()
        if (!shows(fc(app, "tv_update_now"))) press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { shows(fc(app, "tv_update_now")) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { shows(invalid) }
        // The hash now matches, but the bytes are no build signed as this app is: refused too.
        manifest(MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { shows(fc(app, "tv_update_now")) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { shows(invalid) }
        assertFalse(File(app.filesDir, "app-updates/ready.apk").exists())
    }
}

/**
 * The skip prompt over an episode's intro. A class of its own: after the other tests' playback in
 * the same JVM, the hub's player never offers it.
 */
class TvSkipTest : TvDriver() {
    @Test fun anEpisodesIntroOffersSkipAndOkSkipsIt() {
        // The intro's markers are what the server's seed holds for a file: no bytes here tell them.
        val seed = Files.createTempFile("seed", ".json").toFile().apply {
            writeText(File("stubs/seed.json").readText().replaceFirst("{", """{"videos":{"tv/Harbor Lights/Harbor Lights S01E01 Arrival.mp4":{"durationSeconds":60,"segments":[{"type":"Intro","start":0,"end":20}]}},"""))
        }
        val s = StubServer(Files.createTempDirectory("fc-stub").toFile(), 0, seed).start().also { server = it; saveServer(it.baseUrl) }
        File(s.dataDir, "spaces/tv/Harbor Lights/Harbor Lights S01E01 Arrival.mp4").apply { parentFile.mkdirs(); writeBytes(ByteArray(64)) }
        pair(s)
        // The series tab, its poster, down from the season to the episode, OK: the player.
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { shows("Harbor Lights") }
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { focused(hasTestTag("tv-season:1")) }
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { tagged("tv-player") }
        // At the start the intro runs: the prompt offers to skip it, down reaches it and OK skips.
        fun skip(): android.view.View? { var v: android.view.View? = null; tv.onActivity { v = it.window.decorView.findViewWithTag("tv-skip-intro") }; return v }
        waitUntil { tagged("tv-playback-prompts") && skip()?.visibility == android.view.View.VISIBLE }
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(skip()!!.isFocused)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { PlayerHub.controller!!.currentPosition >= 20_000 && !tagged("tv-playback-prompts") }
    }
}
