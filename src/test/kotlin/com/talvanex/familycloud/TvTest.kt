package com.talvanex.familycloud

import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.data.PlayerHub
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

}

/** Pairing, the library, a title and its playback; a failed load; the catalogue's cache. */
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

    @Test fun theCatalogueIsReusedWithinTwoMinutesWhileProgressIsReadAgain() {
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
        repeat(6) { if (compose.onAllNodes(hasTestTag("tv-settings") and isFocused()).fetchSemanticsNodes().isEmpty()) press(KeyEvent.KEYCODE_DPAD_DOWN) }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil { tagged("tv-update-primary") }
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
