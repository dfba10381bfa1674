/*
 * Drives the app end to end against a local test server, covering members' title requests, the
 * admin's review of them, and the admin pages for acquisition, sources, downloads, cleanup and
 * video access. Each test seeds JSON files in the server's data directory, launches MainActivity,
 * signs in and opens a destination from the all-apps sheet, then drives the UI by visible text and
 * test tag. Results are checked by polling the server's files through requests() and sent(), and
 * by waiting for nodes to appear or vanish. start() must run before any seeding, because it
 * creates the server and gives Milo request access; stop() closes the activity before stopping the
 * server.
 */
package com.talvanex.familycloud

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.stubs.sha256
import com.talvanex.familycloud.ui.FamStyle
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.saveFamStyle
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A member asks for a title, with a reason, and follows the request's state. */
@RunWith(AndroidJUnit4::class)
class RequestsTest {
    /**
     * Hosts no content of its own: it attaches to whatever activity launchMain starts, so each
     * test must launch one before using compose.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Assigned anew in start() before every test, so every file write below goes to that test's
     * server.
     */
    private lateinit var server: StubServer

    /**
     * Saves the server's address so the app connects to it, and fixes bottom navigation, which
     * gives the all-apps button that signInAndOpen presses. Milo's access list is replaced
     * outright, then saved so the server reads the change.
     */
    @Before fun start() {
        server = startServer(); saveServer(server.baseUrl); saveFamStyle(app, FamStyle(navigation = "bottom"))
        // The admin has let Milo ask for titles.
        server.accounts.find("milo")!!.access = listOf("files", "music", "requests"); server.accounts.saveUsers()
    }
    // The downloads page reloads on a timer, so the activity is closed with the test.
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * The safe call covers tests that fail before launching. Closing the activity first stops its
     * timed reloads before the server goes away.
     */
    @After fun stop() { scenario?.close(); server.stop() }

    /**
     * Waits up to 20 seconds for a node whose text matches [text] exactly, since substring
     * matching is not asked for.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Returns the raw JSON the server keeps for requests, or an empty string while the file
     * doesn't exist. Waits that poll it before the first request is saved then keep waiting
     * instead of throwing.
     */
    private fun requests() = File(server.dataDir, "requests.json").takeIf { it.isFile }?.readText().orEmpty()

    /**
     * [destination] is the suffix of the tile's tag: "my_requests" presses "suite:my_requests".
     * Pass launch = false only when an activity is already shown, as the audiobook test does after
     * relaunching.
     */
    private fun signInAndOpen(user: String, password: String, destination: String, launch: Boolean = true) {
        // Kept in the field so stop() can close it.
        if (launch) scenario = launchMain()
        compose.signInWith(user, password)
        // Home must be up before the all-apps button exists. The sheet's tiles are then awaited
        // separately before any is pressed.
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("all-apps").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("all-apps").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("suite:$destination").fetchSemanticsNodes().isNotEmpty() }
        // The admin's sheet holds more apps than fit above the dock, so the tile is pressed the way
        // accessibility presses it rather than by a touch that could land on the dock.
        compose.onNodeWithTag("suite:$destination").performSemanticsAction(SemanticsActions.OnClick)
    }

    /** The server holds Quiet Harbor; [user] finds it from the request page's search and opens it. */
    private fun openQuietHarborFromSearch(user: String, password: String) {
        // A 64-byte file of zeros is enough to give the movies space a title, named by its path
        // "Quiet Harbor (2021)". The search below finds it as "Quiet Harbor".
        File(server.dataDir, "spaces/movies/Quiet Harbor (2021).mp4").writeBytes(ByteArray(64))
        signInAndOpen(user, password, "add_media")
        compose.onNodeWithTag("add:query").performTextInput("harbor")
        // The arrow button submits the query typed into add:query.
        compose.onNodeWithText("→").performClick()
        waitForText("Quiet Harbor")
        // Opens the title's page. A member sees a request note and button there; an admin sees
        // send options instead, as aTitleAlreadySentShowsItsHelpInsteadOfASubmitButton uses.
        compose.onNodeWithText("Quiet Harbor").performClick()
    }

    @Test fun aMemberSearchesRequestsWithAReasonAndSeesTheRequestWaiting() {
        openQuietHarborFromSearch("milo", "milo-member-pass")
        compose.onNodeWithText(fc(app, "request_note")).performTextInput("For movie night")
        compose.onNodeWithText(fc(app, "request_button")).performClick()
        // The reason reaching the server's file shows that the request was saved with its note.
        compose.waitUntil(20_000) { requests().contains("For movie night") }
        // Matches exact JSON fragments, so this relies on the file being written compactly, with
        // no space after each colon.
        assertEquals(true, requests().contains("\"status\":\"pending\"") && requests().contains("\"username\":\"milo\""))
        // My requests lists it, waiting for the admin.
        compose.onNodeWithTag("all-apps").performClick()
        compose.onNodeWithTag("suite:my_requests").performClick()
        waitForText(fc(app, "request_waiting"))
        compose.onNodeWithText("Quiet Harbor").assertExists()
    }

    /**
     * The list's new-request button leads to the search page (its add:query field), and the back
     * link returns to the list.
     */
    @Test fun aMemberStartsANewRequestFromTheirListAndComesBack() {
        signInAndOpen("milo", "milo-member-pass", "my_requests")
        waitForText(fc(app, "request_media"))
        compose.onNodeWithText(fc(app, "request_media")).performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("add:query").fetchSemanticsNodes().isNotEmpty() }
        // The back link is matched by its literal English text, not through fc.
        compose.onNodeWithText("\u2190 Back to requests").performClick()
        waitForText(fc(app, "request_media"))
    }

    /** A request Milo made for [title], as the server keeps it, in [status] with the admin's [reply]. */
    private fun miloAsked(title: String, status: String = "pending", reply: String = "") {
        // Milo's real id from the server's accounts, so the seeded request belongs to him.
        val milo = server.accounts.find("milo")!!.id
        // Replaces the whole file with a single movie request with id "1" and an empty acquiredId.
        // Title, status and reply are placed into the JSON as they are, so they must contain no
        // quotes or backslashes.
        File(server.dataDir, "requests.json").writeText(
            """[{"id":"1","title":"$title","kind":"movie","year":"","provider":"","providerId":1,"status":"$status","acquiredId":"","note":"","reviewNote":"$reply","userId":$milo,"username":"milo","createdAt":0}]""")
    }

    @Test fun theAdminApprovesAMembersRequest() {
        // Only a request seeded as pending offers Approve to the admin.
        miloAsked("Quiet Harbor")
        signInAndOpen("dana", "dana-admin-pass", "my_requests")
        waitForText("Quiet Harbor")
        compose.onNodeWithText("Approve").performClick()
        // The approval is confirmed in the server's file before the UI is checked.
        compose.waitUntil(20_000) { requests().contains("\"status\":\"approved\"") }
        // Once reviewed, the row offers no more actions.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Approve").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun theAdminDeclinesWithAReply() {
        miloAsked("Quiet Harbor")
        // The admin's hub counts the request waiting and opens the review.
        signInAndOpen("dana", "dana-admin-pass", "admin")
        // The count text comes from the same string resource with 1, which matches the one seeded
        // request.
        waitForText(app.getString(R.string.fa_admin_pending_count, 1))
        // Uses press, which scrolls the hub to the tile before pressing it.
        press("admin:requests")
        waitForText("Quiet Harbor")
        compose.onNodeWithText(fc(app, "request_review_note")).performTextInput("We have it on disc")
        compose.onNodeWithText(fc(app, "decline")).performClick()
        // Declining writes the status and, as the next check shows, the admin's note as
        // reviewNote.
        compose.waitUntil(20_000) { requests().contains("\"status\":\"declined\"") }
        assertEquals(true, requests().contains("\"reviewNote\":\"We have it on disc\""))
    }

    @Test fun aMemberCancelsARequestStillWaiting() {
        miloAsked("Quiet Harbor")
        signInAndOpen("milo", "milo-member-pass", "my_requests")
        waitForText("Quiet Harbor")
        compose.onNodeWithText("Cancel").performClick()
        // Cancelling removes the request from the file entirely, not just its status, so the wait
        // checks that the title is gone.
        compose.waitUntil(20_000) { !requests().contains("Quiet Harbor") }
        // The list reads the requests again, and the withdrawn one is gone.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Quiet Harbor").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aDeclinedRequestShowsItsReplyWithNothingToCancel() {
        miloAsked("Quiet Harbor", "declined", "We have it on disc")
        signInAndOpen("milo", "milo-member-pass", "my_requests")
        // A declined request shows its declined label, the admin's reply, and no Cancel button.
        waitForText(fc(app, "request_declined"))
        compose.onNodeWithText("We have it on disc").assertExists()
        // A count of zero nodes is used rather than an existence assertion on a node that is
        // absent.
        assertEquals(0, compose.onAllNodesWithText("Cancel").fetchSemanticsNodes().size)
    }

    @Test fun aMemberChecksHowFarTheirAcquiredTitleHasCome() {
        // The title must exist in the movies space for the acquired request's progress check to
        // have something to report.
        File(server.dataDir, "spaces/movies/Quiet Harbor (2021).mp4").writeBytes(ByteArray(64))
        miloAsked("Quiet Harbor", "approved")
        // Links the request to an acquisition by rewriting the exact fragment that miloAsked
        // writes. Any other spelling of an empty acquiredId would leave the file unchanged.
        File(server.dataDir, "requests.json").writeText(requests().replace("\"acquiredId\":\"\"", "\"acquiredId\":\"1\""))
        signInAndOpen("milo", "milo-member-pass", "my_requests")
        waitForText(app.getString(R.string.review_submit_action))
        compose.onNodeWithText(app.getString(R.string.review_submit_action)).performClick()
        // After the check is sent, the row reports "sent · 1 / 1".
        waitForText("sent · 1 / 1")
    }

    /** The admin adds a title from search straight away; once sent, the page shows its help, not the button again. */
    @Test fun aTitleAlreadySentShowsItsHelpInsteadOfASubmitButton() {
        // Dana is an admin, so the title's page offers send options instead of a request form.
        openQuietHarborFromSearch("dana", "dana-admin-pass")
        waitForText("Any")
        compose.onNodeWithText("Any").performClick()
        // The root folder choice is labelled with the server's spaces directory path, so that path
        // is matched as the node's text.
        compose.onNodeWithText(File(server.dataDir, "spaces").path).performClick()
        compose.onNodeWithText(fc(app, "start_search")).performClick()
        // Once the title is sent, the page shows add_pending_help, and the start_search button is
        // gone, as the next line counts.
        waitForText(fc(app, "add_pending_help"))
        assertEquals(0, compose.onAllNodesWithText(fc(app, "start_search")).fetchSemanticsNodes().size)
        // The queued command is checked in acquisition.json, the same file that sent() reads.
        assertEquals(true, File(server.dataDir, "acquisition.json").readText().contains("\"what\":\"acquire\""))
    }

    /**
     * Raw text of acquisition.json, or an empty string while it doesn't exist. These tests find
     * the admin's commands there by their "what" value (acquire, grab, monitor, cleanup,
     * library-sync, audio-acquire) or by their path.
     */
    private fun sent() = File(server.dataDir, "acquisition.json").takeIf { it.isFile }?.readText().orEmpty()

    /** The server's set-up: one indexer source, and Quiet Harbor already handed to the downloaders. */
    private fun aTrackedTitleAndASource() {
        File(server.dataDir, "spaces/movies/Quiet Harbor (2021).mp4").writeBytes(ByteArray(64))
        // One enabled torrent source with id "7". That id shows up as the sources:test:7 tag and
        // as the "7-" prefix of release tokens.
        File(server.dataDir, "indexers.json").writeText("""[{"id":"7","name":"Open films","protocol":"torrent","enabled":true}]""")
        // Takes the first 12 hex digits of the SHA-256 of "movie/Quiet Harbor" and parses them in
        // base 16. 12 hex digits are 48 bits, so the value always fits in a Long and is never
        // negative. It becomes the providerId of the queued acquire below.
        val providerId = sha256("movie/Quiet Harbor").take(12).toLong(16)
        // A single acquire entry by dana, which is what puts Quiet Harbor among the tracked
        // movies.
        File(server.dataDir, "acquisition.json").writeText(
            """[{"id":"1","what":"acquire","path":"/api/admin/media/acquisition/movie","body":{"providerId":"$providerId","profileId":1,"rootId":1},"by":"dana"}]""")
    }

    /** Waits for the node tagged [tag], scrolls to it and presses it the way accessibility does. */
    private fun press(tag: String) {
        compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling first brings items below the fold into view. The semantics click then avoids a
        // touch landing on anything drawn over the node.
        compose.onNodeWithTag(tag).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** As [press], for a node outside any scrolling list, once it is enabled. */
    private fun tap(tag: String) {
        // Waits for the node to be enabled as well as present, since submit buttons stay disabled
        // until their options load. It does not scroll, so it suits only nodes outside scrolling
        // lists.
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag(tag) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun theAdminGrabsAReleaseAndFollowsItAmongTheDownloads() {
        aTrackedTitleAndASource()
        openTrackedQuietHarbor()
        // Manual search sits below the card's first screen, hence the scroll before the click.
        compose.onNodeWithText(fc(app, "manual_search")).performScrollTo().performClick()
        compose.onNodeWithTag("acquisition:search-indexers").performClick()
        waitForText(fc(app, "approve_download"))
        compose.onNodeWithText(fc(app, "approve_download")).performClick()
        // Approving a release asks for confirmation before the grab is sent.
        compose.onNodeWithText(fc(app, "confirm")).performClick()
        // The grab must name token "7-1", whose prefix is source 7 from aTrackedTitleAndASource.
        compose.waitUntil(20_000) { sent().contains("\"what\":\"grab\"") && sent().contains("\"releaseToken\":\"7-1\"") }
        // The grab is among the downloads the admin follows.
        compose.onNodeWithTag("admin:back").performClick()
        press("admin:downloads")
        compose.onNodeWithText("My Media").performClick()
        // Waits until the title shows twice on the downloads page, the grab included.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Quiet Harbor").fetchSemanticsNodes().size == 2 }
    }

    /** Dana opens Quiet Harbor's card among the tracked movies. */
    private fun openTrackedQuietHarbor() {
        // Signs Dana in and walks from the admin hub through media to the managed movies list.
        signInAndOpen("dana", "dana-admin-pass", "admin")
        press("admin:media")
        waitForText(fc(app, "managed_movies"))
        compose.onNodeWithText(fc(app, "managed_movies")).performClick()
        waitForText("Quiet Harbor")
        compose.onNodeWithText("Quiet Harbor").performClick()
    }

    @Test fun theAdminTurnsMonitoringOffForATrackedTitle() {
        aTrackedTitleAndASource()
        openTrackedQuietHarbor()
        // Flips the monitoring switch, which starts on, since the end of the test expects it off.
        press("monitor:enabled")
        compose.onNodeWithText(fc(app, "monitoring_save")).performScrollTo().performClick()
        // The saved monitor command must carry monitored false.
        compose.waitUntil(20_000) { sent().contains("\"what\":\"monitor\"") && sent().contains("\"monitored\":false") }
        // The card reads the title again: the server keeps it unmonitored, so no automatic search is offered.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(fc(app, "automatic_search")) and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The switch reads off after the card reloads, matching the server's saved state.
        compose.onNodeWithTag("monitor:enabled").assertIsOff()
    }

    @Test fun aReleaseThatIsNotAllowedIsOfferedWithNoApprove() {
        aTrackedTitleAndASource()
        // Rewrites the source with a quality and a rejection list, so its release comes back with
        // a reason it is not allowed.
        File(server.dataDir, "indexers.json").writeText("""[{"id":"7","name":"Open films","protocol":"torrent","enabled":true,"quality":"HDTV-720p","rejections":["Not an upgrade for the existing file"]}]""")
        openTrackedQuietHarbor()
        compose.onNodeWithText(fc(app, "manual_search")).performScrollTo().performClick()
        compose.onNodeWithTag("acquisition:search-indexers").performClick()
        waitForText("Not an upgrade for the existing file")
        // The rejected release is listed with its reason but cannot be approved.
        compose.onNodeWithText(fc(app, "approve_download")).assertIsNotEnabled()
    }

    @Test fun aServicesIssueShowsUnderItsServiceAmongTheDownloads() {
        // The issue is keyed by the "movie" service, so it belongs under the movies heading.
        File(server.dataDir, "acquisition-issues.json").writeText("""{"movie":["The download client can't be reached"]}""")
        signInAndOpen("dana", "dana-admin-pass", "admin")
        press("admin:downloads")
        compose.onNodeWithText("My Media").performClick()
        waitForText("The download client can't be reached")
        // The issue sits under the movies service's heading, above the TV one's.
        val top = { text: String -> compose.onAllNodesWithText(text).fetchSemanticsNodes().last().boundsInRoot.top }
        // A smaller top value is higher on screen, so these two checks place the issue between the
        // movies and TV headings.
        assertTrue(top(fc(app, "movies")) < top("The download client can't be reached"))
        assertTrue(top("The download client can't be reached") < top(fc(app, "tv")))
    }

    @Test fun videoAccessShowsTheVideoServersVersionAndLibraries() {
        // The video server reports version 10.9.11 as installed and running.
        File(server.dataDir, "services.json").writeText("""[{"name":"jellyfin","installed":"10.9.11","latest":"10.9.11","state":"running"}]""")
        // The two library folders produce the "movies · tv" line checked below.
        File(server.dataDir, "spaces/movies").mkdirs(); File(server.dataDir, "spaces/tv").mkdirs()
        signInAndOpen("dana", "dana-admin-pass", "admin")
        press("admin:video")
        // The connected label and the version are matched as a single text joined by a space.
        waitForText("${fc(app, "jellyfin_connected")} 10.9.11")
        compose.onNodeWithText("movies · tv").assertExists()
        compose.onNodeWithText(fc(app, "jellyfin_access_note")).assertExists()
    }

    @Test fun theAdminTestsAnIndexerSourceAndSyncsTheLibraries() {
        aTrackedTitleAndASource()
        signInAndOpen("dana", "dana-admin-pass", "admin")
        press("admin:sources")
        waitForText("Open films")
        compose.onNodeWithTag("sources:test:7").performClick()
        // A source test is recorded by its path, which carries the source's id 7.
        compose.waitUntil(20_000) { sent().contains("/api/admin/media/acquisition/sources/7/test") }
        compose.onNodeWithTag("sources:sync").performClick()
        // Syncing the libraries queues a library-sync command.
        compose.waitUntil(20_000) { sent().contains("\"what\":\"library-sync\"") }
    }

    // A tall screen, so every member's rows of the page are laid out at once.
    @Config(qualifiers = "w360dp-h1600dp")
    @Test fun theAdminLetsAMemberUseAndDownloadVideos() {
        // The tall screen lays out every member's row at once, so indexing by row finds Milo's
        // switch without scrolling.
        signInAndOpen("dana", "dana-admin-pass", "admin")
        press("admin:video")
        waitForText("Milo Reyes")
        // One row a member, in the server's order.
        compose.onAllNodesWithText("Can download media")[server.accounts.all().indexOfFirst { it.username == "milo" }].performClick()
        // Milo's id appears in the download path and in the access body checked below.
        val milo = server.accounts.find("milo")!!.id
        // The download permission is a call whose path ends in Milo's id, with enabled true as its
        // body.
        compose.waitUntil(20_000) { sent().contains("/api/admin/media/jellyfin/download/$milo\",\"body\":{\"enabled\":true}") }
        // Video access itself is turned on the same way, on the member's access row, once the page has reloaded.
        val row = server.accounts.all().indexOfFirst { it.username == "milo" }
        // Waits for more than row nodes, which keeps the index below in range once the page has
        // reloaded after the first toggle.
        compose.waitUntil(20_000) { compose.onAllNodesWithText(fc(app, "jellyfin_enable")).fetchSemanticsNodes().size > row }
        compose.onAllNodesWithText(fc(app, "jellyfin_enable"))[row].performClick()
        // Video access is sent as a body naming Milo's id with enabled true.
        compose.waitUntil(20_000) { sent().contains("\"body\":{\"userId\":$milo,\"enabled\":true}") }
    }

    @Test fun theAdminCleansUpAFinishedDownload() {
        val downloads = File(server.dataDir, "downloads.json")
        // Two downloads: a1 is finished, and b2 is stuck with canReplace. Only a1 is selected
        // below, so b2 must remain afterwards.
        downloads.writeText("""[{"hash":"a1","name":"Quiet Harbor (2021)","state":"finished","bytes":734003200,"completedAt":0,"private":false},""" +
            """{"hash":"b2","name":"Long Road","state":"stuck","progress":0.4,"stuckSince":0,"canReplace":true}]""")
        signInAndOpen("dana", "dana-admin-pass", "admin")
        press("admin:cleanup")
        // Selects only the finished download, then reviews and confirms its removal.
        press("cleanup:item:a1")
        press("cleanup:review")
        press("cleanup:confirm")
        compose.waitUntil(20_000) { sent().contains("\"what\":\"cleanup\"") }
        // The file is read just once, right after the cleanup command appears, so this assumes the
        // server removes a1 before or while recording that command.
        assertEquals(false, downloads.readText().contains("\"a1\""))
        // The page reads the list again: the stuck one stays, the removed one is gone.
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("cleanup:item:a1").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("cleanup:item:b2").assertExists()
    }

    @Test fun theAdminAcquiresAnAlbumAndFollowsItAmongTheDownloads() {
        // Creates the album folder and writes one 64-byte track into it, so the music space holds
        // "Night Drive".
        File(server.dataDir, "spaces/music/Night Drive").apply { mkdirs() }.resolve("01 Opening.mp3").writeBytes(ByteArray(64))
        signInAndOpen("dana", "dana-admin-pass", "music")
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("audio:download").fetchSemanticsNodes().isNotEmpty() }
        // Pressed through semantics, like the other download buttons here.
        compose.onNodeWithTag("audio:download").performSemanticsAction(SemanticsActions.OnClick)
        // Switches the search to music before the query is typed.
        compose.onNodeWithTag("add:kind:music").performClick()
        compose.onNodeWithTag("add:query").performTextInput("night")
        compose.onNodeWithText("→").performClick()
        waitForText("Night Drive")
        compose.onNodeWithText("Night Drive").performClick()
        // The first profile and root are chosen once the options load; then the album is sent.
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("download:submit") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Submits only once enabled, after the first profile and root are chosen.
        compose.onNodeWithTag("download:submit").performSemanticsAction(SemanticsActions.OnClick)
        // The audio acquire must carry profile 1, the first profile offered.
        compose.waitUntil(20_000) { sent().contains("\"what\":\"audio-acquire\"") && sent().contains("\"profileId\":1") }
        waitForText(fc(app, "downloads"))
        waitForText("Night Drive")
    }

    @Test fun aMembersAudiobookRequestIsReviewedAndAcquiredThroughItsReleaseSearch() {
        File(server.dataDir, "spaces/books/Long Road").apply { mkdirs() }.resolve("Chapter 1.mp3").writeBytes(ByteArray(64))
        File(server.dataDir, "indexers.json").writeText("""[{"id":"7","name":"Open books","protocol":"torrent","enabled":true}]""")
        val milo = server.accounts.find("milo")!!
        // Replaces Milo's access with audiobooks in place of music, so the books destination opens
        // for him.
        milo.access = listOf("files", "audiobooks", "requests"); server.accounts.saveUsers()
        // Milo finds the book in the books space and asks for it.
        signInAndOpen("milo", "milo-member-pass", "books")
        // tap waits until the download button is enabled.
        tap("audio:download")
        compose.onNodeWithTag("add:query").performTextInput("long")
        compose.onNodeWithText("→").performClick()
        waitForText("Long Road")
        compose.onNodeWithText("Long Road").performClick()
        tap("download:submit")
        // The request is saved with the title and kind audiobook, which come from the books space.
        compose.waitUntil(20_000) { requests().contains("\"title\":\"Long Road\"") && requests().contains("\"kind\":\"audiobook\"") }
        // Closing the activity and ending Milo's sessions makes the next launch find a remembered
        // account whose session has ended.
        scenario!!.close(); server.accounts.revokeSessions(milo.id)
        // The phone still knows Milo; it forgets him, and Dana finds the book in the review.
        scenario = launchMain()
        waitForText("Use another account")
        compose.onNodeWithText("Use another account").performClick()
        // Forgetting the remembered account clears it, so another account can sign in.
        compose.onNodeWithText("Forget").performClick()
        // Signing out passes through the splash screen, and sign-in then comes back empty.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Use another account").fetchSemanticsNodes().isEmpty() && compose.onAllNodesWithText(fc(app, "sign_in")).fetchSemanticsNodes().isNotEmpty() }
        // launch = false because the activity relaunched above is still showing.
        signInAndOpen("dana", "dana-admin-pass", "admin", launch = false)
        press("admin:requests")
        waitForText("Long Road")
        // The approval opens the book's acquisition.
        compose.onNodeWithText("Approve").performClick()
        // Approval is saved first; only then does the search for the book appear.
        compose.waitUntil(20_000) { requests().contains("\"status\":\"approved\"") }
        compose.waitUntil(20_000) { compose.onAllNodesWithText(fc(app, "search")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(fc(app, "search")).performClick()
        // The search is the stand-in's first command (1), so the source's release is "7-1".
        press("download:release:7-1")
        tap("download:submit")
        compose.waitUntil(20_000) { sent().contains("\"token\":\"7-1\"") }
        // The token is followed directly by requestId 1, which ties the acquisition to Milo's
        // request, the first one on the server.
        assertEquals(true, sent().contains("\"token\":\"7-1\",\"requestId\":1"))
    }

    @Test fun theAdminAsksForADownloadsSearchAgain() {
        File(server.dataDir, "spaces/music/Night Drive").apply { mkdirs() }.resolve("01 Opening.mp3").writeBytes(ByteArray(64))
        // The same 12-hex-digit derivation as in aTrackedTitleAndASource, here over "music/Night
        // Drive". It becomes the id of the queued album.
        val album = sha256("music/Night Drive").take(12).toLong(16)
        // A queued audio-acquire with id "1". That id appears in the search path checked below.
        File(server.dataDir, "acquisition.json").writeText(
            """[{"id":"1","what":"audio-acquire","path":"/api/admin/media/audio-acquire","body":{"id":"$album","profileId":1,"rootId":1},"by":"dana"}]""")
        signInAndOpen("dana", "dana-admin-pass", "music")
        tap("audio:download")
        // Opens the My Media tab on the downloads page, where the queued album is listed.
        compose.onNodeWithText("My Media").performClick()
        waitForText(fc(app, "request_music_search"))
        compose.onNodeWithText(fc(app, "request_music_search")).performClick()
        // The search again is recorded by its path, which carries the entry id 1.
        compose.waitUntil(20_000) { sent().contains("\"path\":\"/api/admin/media/audio-requests/1/search\"") }
        // The page confirms that the search was submitted.
        waitForText(fc(app, "download_search_submitted"))
    }
}
