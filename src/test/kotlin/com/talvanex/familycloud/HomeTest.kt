/*
 * Runs Compose UI tests of Home and the settings pages against a fresh StubServer for each test.
 * Each test seeds the server's data directory or saves a FamStyle, then launches MainActivity and
 * signs in through `launchMain` and `signInWith`. It then drives the UI by test tags and checks
 * the screen, the server's files and sessions, the saved style, or the shadowed Android services.
 * The `has` and `wait…` helpers poll the semantics tree with time limits, so a missing node fails
 * the test by timeout rather than at once. `scrollTo` waits for the dashboard before scrolling it.
 */
package com.talvanex.familycloud

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.FamStyle
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.readFamStyle
import com.talvanex.familycloud.ui.saveFamStyle
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The Home hub, quick upload, sharing the server address, customising Home, appearance, the settings pages, the phone's self-update. */
@RunWith(AndroidJUnit4::class)
class HomeTest {
    /**
     * An empty rule, because each test launches its activity itself through `launchMain`, and
     * `compose` then queries whatever that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set in `start` before every test, so each test gets its own server and data directory.
     */
    private lateinit var server: StubServer
    /**
     * Assigned by `signIn` or a direct `launchMain`, and reassigned after `close` when a test
     * restarts the app.
     */
    private lateinit var main: ActivityScenario<MainActivity>

    /**
     * The server's address is saved before any activity launches, so the app reaches this test's
     * stub on its first start.
     */
    @Before fun start() { server = startServer(); saveServer(server.baseUrl) }
    @After fun stop() = server.stop()

    /**
     * Counting fetched nodes returns false instead of throwing when the tag is absent, so the same
     * helper serves both waits and the negative checks.
     */
    private fun has(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    private fun waitForTag(tag: String) = compose.waitUntil(15_000) { has(tag) }
    /**
     * `waitForIdle` on each poll lets pending recomposition and main-looper work settle before
     * `check` runs; the wait throws after 20 seconds.
     */
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }
    /**
     * Scrolls the dashboard until a node with the tag is reached, so sections below the fold can
     * be checked or clicked; waiting for the dashboard first keeps the scroll from failing while
     * Home is still loading.
     */
    private fun scrollTo(tag: String) { waitForTag("home:dashboard"); compose.onNodeWithTag("home:dashboard").performScrollToNode(hasTestTag(tag)) }

    private fun signIn(user: String, password: String) {
        main = launchMain()
        compose.signInWith(user, password)
        // The greeting tag marks Home as shown after sign-in.
        waitForTag("home:greeting")
    }

    @Test fun hubShowsTilesServerLineStorageAndNewTitles() {
        // The movie file is what makes "Heat" appear among the new titles, and the 2048-byte photo
        // gives dana's home space some content.
        File(server.dataDir, "spaces/movies/Heat.mkv").writeBytes(ByteArray(10))
        File(server.dataDir, "spaces/home/dana").mkdirs()
        File(server.dataDir, "spaces/home/dana/a.jpg").writeBytes(ByteArray(2048))
        signIn("dana", "dana-admin-pass")
        // The tiles follow the style's order, four a row, below the other sections.
        for (tile in listOf("files", "photos", "videos", "music", "books", "documents", "family")) scrollTo("home:$tile")
        scrollTo("home:server")
        scrollTo("home:manage-storage")
        scrollTo("home:new")
        // The new-titles row fills after the server has scanned the movies folder, so the test
        // polls for "Heat" rather than checking once.
        waitUntil { compose.onAllNodesWithText("Heat").fetchSemanticsNodes().isNotEmpty() }
        // A tile opens its destination.
        scrollTo("home:files"); compose.onNodeWithTag("home:files").performClick()
        // The refresh button's tag marks My Files as open.
        waitForTag("files:refresh")
    }

    @Test fun aDestinationTheAccountMayNotUseHasNoTile() {
        signIn("milo", "milo-member-pass")
        // Scrolling to tiles the member does have first proves the dashboard has filled, so the
        // absence checks below cannot pass merely because Home isn't drawn yet.
        scrollTo("home:files"); scrollTo("home:music")
        assertTrue(!has("home:videos") && !has("home:my_requests"))
        // Milo is no admin: no server line either.
        assertTrue(!has("home:server"))
    }

    @Test fun addSheetSharesTheServerAddress() {
        signIn("dana", "dana-admin-pass")
        scrollTo("home:add:more")
        compose.onNodeWithTag("home:add:more").performClick()
        waitForTag("add:computer")
        compose.onNodeWithTag("add:computer").performClick()
        var sent: Intent? = null
        // Polls until the app has started an activity; `nextStartedActivity` stays null until
        // then.
        waitUntil { sent = shadowOf(app).nextStartedActivity; sent != null }
        // The started intent is a chooser, and the share intent sits inside it as `EXTRA_INTENT`;
        // `!!` fails the test if either is missing.
        val inner = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(server.baseUrl, inner.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun quickUploadFromHomeLandsInMyFiles() {
        // 70,000 bytes with a repeating pattern (index 3 holds 21, index 37 holds 259 wrapped to
        // 3), so a truncated or reordered upload fails the byte comparison.
        val bytes = ByteArray(70_000) { (it * 7).toByte() }
        signIn("dana", "dana-admin-pass")
        scrollTo("home:add:upload")
        compose.onNodeWithTag("home:add:upload").performClick()
        main.pick(phoneFile("receipt.pdf", bytes))
        // Lets the queued upload run before the test polls for the file on the server.
        compose.drainUploads()
        val landed = File(server.dataDir, "spaces/home/dana/receipt.pdf")
        // Waits for the full length before reading, so a file still being written is not compared.
        waitUntil { landed.isFile && landed.length() == bytes.size.toLong() }
        assertArrayEquals(bytes, landed.readBytes())
        // The picker hands over to My Files, where the upload shows once it is in.
        compose.onNodeWithTag("files:refresh").performClick()
        // The unmerged tree is searched, since the item's tag may be merged into its row's
        // semantics.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("files:item:receipt.pdf", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Publishes the server's app version record; the tests below publish 93 and expect the update
     * banner to appear.
     */
    private fun publish(versionCode: Int) =
        File(server.dataDir, "app/version.json").writeText("""{"versionCode":$versionCode,"versionName":"0.14.0","notes":"Faster uploads"}""")

    @Test fun newerBuildShowsTheBannerAndInstallDownloadsItWithTheSession() {
        publish(93)
        signIn("dana", "dana-admin-pass")
        waitForTag("update:notice")
        compose.onNodeWithTag("update:install").performClick()
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        waitUntil { dm.requestCount == 1 }
        // Request ids aren't known up front, so ids from 0 to the count are tried and the first
        // one the shadow holds is taken.
        val request = shadowOf((0L..dm.requestCount).firstNotNullOf { dm.getRequest(it) })
        // The download URL carries the published versionCode as `v`.
        assertEquals("${server.baseUrl}/app/family-cloud.apk?v=93", request.uri.toString())
        // The request must carry the signed-in session cookie, so the download uses the same
        // session as the app.
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second.startsWith("session=") })
    }

    @Test fun remindLaterHidesTheBannerUntilItsTimeHasCome() {
        publish(93)
        signIn("dana", "dana-admin-pass")
        waitForTag("update:notice")
        compose.onNodeWithTag("update:remind").performClick()
        // Picks the one-day reminder option by its plural text for a quantity of 1.
        compose.onNodeWithText(app.resources.getQuantityString(R.plurals.fa_update_reminder_days_option, 1, 1)).performClick()
        compose.waitUntil(5_000) { !has("update:notice") }
        // Still hidden on the next start, within the day.
        main.close(); main = launchMain()
        waitForTag("home:greeting"); compose.waitForIdle()
        assertTrue(!has("update:notice"))
        // Once the reminder time has passed, the next start shows it again.
        val prefs = app.getSharedPreferences("famapp-update-notices", Context.MODE_PRIVATE)
        // Moves the stored reminder time 1 ms into the past; `commit` writes it synchronously, so
        // the next launch reads the new value.
        prefs.edit().putLong("remindAt", System.currentTimeMillis() - 1).commit()
        main.close(); main = launchMain()
        waitForTag("update:notice")
    }

    /** Settings from "All apps" (the bottom navigation has that slot), then the category [page]. */
    private fun openSettings(page: String) {
        // Reaches Settings through the "All apps" slot, which the bottom navigation saved by the
        // tests provides.
        compose.onNodeWithTag("all-apps").performClick()
        // The suite list may hold the settings entry off screen, so it is scrolled into view
        // first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("suite:settings"))
        compose.onNodeWithTag("suite:settings").performClick()
        waitForTag("settings:$page"); compose.onNodeWithTag("settings:$page").performClick()
    }

    @Test fun aSavedStyleSurvivesARestartAndAnUnsavedOneDoesNot() {
        // Bottom navigation is saved first, so `openSettings` finds the "All apps" slot.
        saveFamStyle(app, FamStyle(navigation = "bottom"))
        signIn("dana", "dana-admin-pass")
        openSettings("appearance")
        compose.onNodeWithTag("settings:appearance_colors").performClick()
        compose.onNodeWithText(fc(app, "light")).performClick()
        compose.onNodeWithText(fc(app, "settings_save")).performClick()
        // Saving is polled through `readFamStyle`, since the write may land after the click
        // returns.
        waitUntil { readFamStyle(app).mode == "light" }
        // A draft left with Close is dropped.
        compose.onNodeWithText(fc(app, "system")).performClick()
        compose.onNodeWithText(fc(app, "settings_close")).performClick()
        waitForTag("home:greeting")
        // The style on disk is still "light" after choosing "system" and leaving with Close.
        assertEquals("light", readFamStyle(app).mode)
        main.close(); main = launchMain()
        waitForTag("home:greeting")
        openSettings("appearance")
        compose.onNodeWithTag("settings:appearance_colors").performClick()
        // After a restart the editor shows the saved mode selected.
        compose.onNodeWithText(fc(app, "light")).assertIsSelected()
    }

    /** A bottom bar with the four pins that were once the default is a choice, not an old save to move to the workspace. */
    @Test fun aSavedBottomBarWithTheOldPinsStaysABottomBar() {
        saveFamStyle(app, FamStyle(navigation = "bottom", pinned = listOf("home", "files", "photos", "videos")))
        // Only the save and read round trip is checked: `navigation` comes back as "bottom" even
        // with those four pins.
        assertEquals("bottom", readFamStyle(app).navigation)
    }

    @Test fun movingATileDownTwiceInTheHomeEditorMovesItTwoPlaces() {
        saveFamStyle(app, FamStyle(navigation = "bottom"))
        signIn("dana", "dana-admin-pass")
        openSettings("layout")
        compose.onNodeWithTag("settings:home").performClick()
        compose.onNodeWithTag("home:editor").performScrollToNode(hasTestTag("home:order-down:files"))
        compose.onNodeWithTag("home:order-down:files").performClick()
        // Two presses move files two places, from index 0 past photos and then videos, giving
        // photos, videos, files.
        compose.onNodeWithTag("home:order-down:files").performClick()
        compose.onNodeWithText(fc(app, "settings_save")).performClick()
        waitForTag("home:greeting")
        assertEquals(listOf("photos", "videos", "files"), readFamStyle(app).homeTiles.take(3))
    }

    @Test fun hidingASectionInTheHomeEditorTakesItOffHome() {
        saveFamStyle(app, FamStyle(navigation = "bottom"))
        signIn("dana", "dana-admin-pass")
        // Scrolling to the server line first proves it was on Home before the admin section is
        // hidden.
        scrollTo("home:server")
        openSettings("layout")
        compose.onNodeWithTag("settings:home").performClick()
        compose.onNodeWithTag("home:editor").performScrollToNode(hasTestTag("home:section:admin"))
        compose.onNodeWithTag("home:section:admin").performClick()
        compose.onNodeWithText(fc(app, "settings_save")).performClick()
        waitForTag("home:greeting")
        // Both the saved hidden list and the screen are checked, so the style and the drawn Home
        // agree.
        assertTrue("admin" in readFamStyle(app).homeHidden && !has("home:server"))
    }

    @Test fun movingASectionUpInTheHomeEditorMovesItOnHome() {
        saveFamStyle(app, FamStyle(navigation = "bottom"))
        signIn("dana", "dana-admin-pass")
        openSettings("layout")
        compose.onNodeWithTag("settings:home").performClick()
        // "add" comes after the server line by default; one step up puts it first.
        compose.onNodeWithTag("home:editor").performScrollToNode(hasTestTag("home:section-up:add"))
        compose.onNodeWithTag("home:section-up:add").performClick()
        compose.onNodeWithText(fc(app, "settings_save")).performClick()
        waitForTag("home:greeting")
        assertEquals("add", readFamStyle(app).homeSections.first())
        waitForTag("home:add"); waitForTag("home:server")
        // Compares the nodes' top edges in root coordinates to prove their on-screen order, not
        // only the saved list.
        val top = { tag: String -> compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("home:add") < top("home:server"))
    }

    @Test fun inviteOnHomeOpensTheAdminsMembers() {
        signIn("dana", "dana-admin-pass")
        scrollTo("home:add:more")
        compose.onNodeWithTag("home:add:more").performClick()
        waitForTag("add:invite")
        compose.onNodeWithTag("add:invite").performClick()
        // The unmerged tree is searched for the invite control, since its tag may be merged into a
        // parent node.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("people:invite", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aStorageCategoryOnHomeOpensTheWorkspaceAtIt() {
        File(server.dataDir, "spaces/home/dana").mkdirs()
        // One photo and one text file let the test check that the photos category filters out the
        // text file.
        File(server.dataDir, "spaces/home/dana/beach.jpg").writeBytes(ByteArray(4096))
        File(server.dataDir, "spaces/home/dana/notes.txt").writeText("shopping list")
        signIn("dana", "dana-admin-pass")
        // The card's buttons come with the server's figures; the dock may cover the card, so the
        // button is pressed the way accessibility presses it.
        scrollTo("home:manage-storage")
        waitForTag("home:storage-photos")
        // Pressed through the semantics click action, which acts even if the dock covers the
        // card's centre, where a touch would land.
        compose.onNodeWithTag("home:storage-photos").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitForTag("storage:workspace")
        // The workspace lists the photos alone.
        waitUntil { compose.onAllNodesWithText("beach.jpg").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("notes.txt").fetchSemanticsNodes().isEmpty())
        // The scenario is closed explicitly here.
        main.close()
    }

    @Test fun signingOutOtherDevicesKeepsOnlyThisPhone() {
        saveFamStyle(app, FamStyle(navigation = "bottom"))
        val dana = server.accounts.find("dana")!!
        // Opens a second session for dana on the server, so there is another device to sign out.
        server.accounts.openSession(dana)
        signIn("dana", "dana-admin-pass")
        openSettings("account")
        compose.onNodeWithText(fc(app, "account_sessions")).performClick()
        // After confirming, the count must drop to 1, the session this phone holds.
        compose.onNodeWithText(fc(app, "confirm")).performClick()
        waitUntil { server.accounts.sessionCount(dana.id) == 1 }
        // This phone stays signed in: back to Home through the settings' own back arrow.
        compose.onNodeWithTag("settings:back").performClick(); compose.onNodeWithTag("settings:back").performClick()
        waitForTag("home:greeting")
        // The count is checked again after returning Home, so the phone's own session was not
        // ended.
        assertEquals(1, server.accounts.sessionCount(dana.id))
    }
}
