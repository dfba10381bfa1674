/*
 * Runs the phone app's storage screens end to end under Robolectric, each test against its own
 * fresh test server. A test seeds files or JSON straight into the server's data folder, signs in
 * through launchMain and signInWith, and reaches each screen by test tags. It then checks the
 * outcome on the server's disk (storage-requests.json, Milo's home folder, the trash folder) or in
 * the rendered text. The server and the launched activity are the only state the tests share;
 * start creates the server before each test, and stop closes the activity and then the server.
 */
package com.talvanex.familycloud

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.FamStyle
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.saveFamStyle
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Storage requests and their review, the server trash and the clean-up workspace. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1400dp")
class StorageTest {
    /**
     * The rule launches no activity itself; signIn launches MainActivity, and the rule's finders
     * then search whichever activity is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    /**
     * Runs before anything is launched, so the app starts against this test's server URL with
     * bottom navigation, the layout whose navigation bar openStorage scrolls the grid clear of.
     */
    @Before fun start() { server = startServer(); saveServer(server.baseUrl); saveFamStyle(app, FamStyle(navigation = "bottom")) }
    // Each test's activity is closed with it: with earlier tests' pages still open, a later test's
    // dialog now and then never let Compose go idle.
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * scenario stays null if a test never signed in, hence the safe call; the server is stopped
     * after the activity closes.
     */
    @After fun stop() { scenario?.close(); server.stop() }

    /**
     * A getter, so each test resolves the file in its own server's data folder; the file is absent
     * until a request is stored.
     */
    private val requests get() = server.dataDir.resolve("storage-requests.json")
    /**
     * Polls for up to 15 s for a node whose whole text equals the text, searching the merged tree;
     * it throws a timeout if none appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Searches the unmerged tree, so a tag on a child that Compose merges into a parent, such as
     * inside a button, is still found.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Keeps the launched scenario so stop can close it; the all-apps tag shows that sign-in
     * finished and the home screen is up.
     */
    private fun signIn(user: String, password: String) {
        scenario = launchMain()
        compose.signInWith(user, password)
        waitForTag("all-apps")
    }

    private fun openStorage() {
        // Opens the grid of all apps, where the storage entry lives.
        compose.onNodeWithTag("all-apps").performClick()
        // Scrolled into view first, so the tap can't land on the navigation bar beneath the grid.
        compose.onNodeWithTag("suite:storage").performScrollTo().performClick()
    }

    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes, which the home card must show as "3.0 MB" against Milo's
     * 20 GB quota.
     */
    @Test fun homeShowsTheStorageUsedOfTheQuota() {
        milosFile("Videos/clip.mp4", "x".repeat(3 * 1024 * 1024), 1_700_000_000_000)
        signIn("milo", "milo-member-pass")
        waitForTag("home:storage-used")
        // The card's tag can appear before the server's usage arrives, so the exact text is polled
        // for rather than asserted at once.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("3.0 MB of 20 GB").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Typing 30 GB must store 30 × 1024³ = 32,212,254,720 bytes as a pending request together with
     * the reason.
     */
    @Test fun aMemberAsksForMoreStorage() {
        signIn("milo", "milo-member-pass")
        openStorage()
        waitForTag("storage:quota-gb")
        compose.onNodeWithTag("storage:quota-gb").performTextInput("30")
        compose.onNodeWithTag("storage:request-reason").performTextInput("Holiday videos")
        compose.onNodeWithTag("storage:submit-request").performClick()
        // The data folder is fresh, so the file's existence shows that the server stored the
        // request.
        compose.waitUntil(15_000) { requests.isFile }
        val saved = requests.readText()
        assertTrue(saved, saved.contains("\"requestedBytes\":32212254720") && saved.contains("Holiday videos") && saved.contains("\"pending\""))
        // After a successful submit, the screen shows the pending state.
        waitFor(fc(app, "storage_pending"))
    }

    /**
     * Each value is refused in the app: zero, a value above the accepted range, and text that is
     * not a number.
     */
    @Test fun aQuotaOutsideTheAcceptedRangeIsRefusedBeforeSending() {
        signIn("milo", "milo-member-pass")
        openStorage()
        waitForTag("storage:quota-gb")
        compose.onNodeWithTag("storage:request-reason").performTextInput("More")
        for (typed in listOf("0", "5000", "lots")) {
            // Replacement rather than input, so each pass's value does not append to the previous
            // one.
            compose.onNodeWithTag("storage:quota-gb").performTextReplacement(typed)
            compose.onNodeWithTag("storage:submit-request").performClick()
            waitFor(fc(app, "quota_invalid"))
        }
        // No request file was ever written, so none of the three values reached the server.
        assertFalse(requests.exists())
    }

    /**
     * Seeds pending request 7 with Milo's real id and current quota, then reviews it as the admin.
     */
    @Test fun theAdminApprovesARequestWithAQuotaAndAReply() {
        val milo = server.accounts.find("milo")!!
        requests.writeText("""[{"id":7,"userId":${milo.id},"status":"pending","requestedBytes":32212254720,"quotaBytes":${milo.quotaBytes},"reason":"Holiday videos","contact":"","createdAt":"2026-12-01T10:00:00Z","seenAt":""}]""")
        signIn("dana", "dana-admin-pass")
        openStorage()
        waitForTag("storage:request:7")
        waitFor("Holiday videos")
        // The request's card (RequestCard): its new limit, reply and approve.
        val inRequest = { text: String -> hasText(text) and hasAnyAncestor(hasTestTag("storage:request:7")) }
        // The label text alone would also match non-editable nodes; requiring a set-text action
        // picks the field itself.
        compose.onNode(inRequest(fc(app, "storage_quota_gb")) and hasSetTextAction()).performTextReplacement("25")
        compose.onNode(inRequest(fc(app, "storage_reply")) and hasSetTextAction()).performTextInput("Enjoy")
        compose.onNode(inRequest(fc(app, "storage_approve")) and hasClickAction()).performScrollTo().performClick()
        // The file is rewritten by the server, so the check polls its contents until the status
        // changes.
        compose.waitUntil(15_000) { requests.readText().contains("approved") }
        assertTrue(requests.readText().contains("\"reviewNote\":\"Enjoy\""))
        // The admin's 25 GB (25 × 1,073,741,824 = 26,843,545,600 bytes) is applied, not the 30 GB
        // asked for; Milo's account is looked up again to read the new quota.
        assertEquals(25L * 1024 * 1024 * 1024, server.accounts.find("milo")!!.quotaBytes)
    }

    /** Home's storage card opens the clean-up workspace. */
    private fun openWorkspace() {
        // Waits for the card, then scrolls it into view before the tap.
        waitForTag("home:manage-storage")
        compose.onNodeWithTag("home:manage-storage").performScrollTo().performClick()
        waitForTag("storage:workspace")
    }

    /**
     * Writes the file under Milo's home on the server, creating its folders, and sets its
     * modification time so that which copy is older is fixed; the returned File lets a test check
     * later whether it still exists.
     */
    private fun milosFile(path: String, text: String, modified: Long): java.io.File =
        server.accounts.homeDir(server.accounts.find("milo")!!).resolve(path).apply { parentFile.mkdirs(); writeText(text); setLastModified(modified) }

    /** Puts a file into Milo's server trash the way the files area's delete leaves it. */
    private fun trashed(id: Long, path: String, text: String) {
        // Lays the file out as trash/milo/<id>/<bare name> with a meta.json beside it. For
        // "Notes/plan.txt" that is plan.txt, with the path Notes/plan.txt kept for restoring and a
        // size of 7, text.length, which equals the byte count for these ASCII texts.
        val slot = server.dataDir.resolve("trash/milo/$id").apply { mkdirs() }
        slot.resolve(path.substringAfterLast('/')).writeText(text)
        slot.resolve("meta.json").writeText("""{"id":$id,"name":"${path.substringAfterLast('/')}","space":"home","path":"$path","size":${text.length}}""")
    }

    /**
     * Two beach copies have the same bytes; the one dated 1,600,000,000,000 is older and must
     * stay, the Downloads copy must be trashed, and dunes.jpg has no copy.
     */
    @Test fun theCleanUpTrashesExtraCopiesAndKeepsTheOneTheRuleKeeps() {
        val oldest = milosFile("Photos/beach.jpg", "same bytes", 1_600_000_000_000)
        val newer = milosFile("Downloads/beach (1).jpg", "same bytes", 1_700_000_000_000)
        val other = milosFile("Photos/dunes.jpg", "other bytes", 1_650_000_000_000)
        signIn("milo", "milo-member-pass")
        openWorkspace()
        // The first scan lists every file; duplicates then shows only the sets.
        waitFor("dunes.jpg")
        compose.onNodeWithTag("storage:duplicates").performClick()
        waitForTag("duplicates:select-copies")
        // Waiting for dunes.jpg to vanish confirms that the duplicates view has replaced the full
        // listing before copies are selected.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("dunes.jpg").fetchSemanticsNodes().isEmpty() }
        // Invokes the node's click action directly through semantics, with no touch injected.
        compose.onNodeWithTag("duplicates:select-copies").performSemanticsAction(SemanticsActions.OnClick)
        waitForTag("storage:batch-delete")
        compose.onNodeWithTag("storage:batch-delete").performSemanticsAction(SemanticsActions.OnClick)
        waitForTag("storage:review:confirm")
        compose.onNodeWithTag("storage:review:confirm").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { !newer.exists() }
        assertTrue(oldest.exists() && other.exists())
        // The trashed copy must turn up anywhere under Milo's trash folder, whatever slot id it
        // was given.
        assertTrue(server.dataDir.resolve("trash/milo").walkTopDown().any { it.name == "beach (1).jpg" })
    }

    /**
     * Matches any node whose test tag starts with the prefix; untagged nodes read as "", so they
     * match no non-empty prefix, and the prefix doubles as the matcher's description in failure
     * messages.
     */
    private fun tagged(prefix: String) = SemanticsMatcher(prefix) { it.config.getOrNull(SemanticsProperties.TestTag).orEmpty().startsWith(prefix) }

    /** Ticks the workspace row of the file named [name]. */
    private fun tick(name: String) {
        // hasText matches whole text, so a row for "beach (1).jpg" does not count as the row of
        // "beach.jpg"; onNode then requires exactly one such select control.
        compose.onNode(tagged("storage:select:") and hasAnyAncestor(tagged("storage:item:") and hasAnyDescendant(hasText(name))))
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    /** A row's tick adds that file alone to the selection, so the reviewed delete trashes it and nothing else. */
    @Test fun aTickedFileIsTheOneTheReviewTrashes() {
        val ticked = milosFile("Downloads/old.zip", "old bytes", 1_600_000_000_000)
        val other = milosFile("Photos/dunes.jpg", "other bytes", 1_650_000_000_000)
        signIn("milo", "milo-member-pass")
        openWorkspace()
        waitFor("old.zip")
        tick("old.zip")
        waitForTag("storage:batch-delete")
        compose.onNodeWithTag("storage:batch-delete").performSemanticsAction(SemanticsActions.OnClick)
        waitForTag("storage:review:confirm")
        compose.onNodeWithTag("storage:review:confirm").performSemanticsAction(SemanticsActions.OnClick)
        // Only the ticked file disappears; dunes.jpg, never ticked, must remain.
        compose.waitUntil(15_000) { !ticked.exists() }
        assertTrue(other.exists())
    }

    /** A move asks where to in the destination picker; the reviewed plan moves the ticked file into the folder picked there. */
    @Test fun aTickedFileMovesIntoTheFolderThePickerChooses() {
        val report = milosFile("Downloads/report.pdf", "report bytes", 1_600_000_000_000)
        milosFile("Archive/index.txt", "index", 1_650_000_000_000)
        signIn("milo", "milo-member-pass")
        openWorkspace()
        waitFor("report.pdf")
        tick("report.pdf")
        waitForTag("storage:batch-move")
        compose.onNodeWithTag("storage:batch-move").performSemanticsAction(SemanticsActions.OnClick)
        // The picker lists Milo's top-level folders, Archive among them, since it holds index.txt.
        waitForTag("storage:destination:folder:Archive")
        compose.onNodeWithTag("storage:destination:folder:Archive").performClick()
        // Inside Archive, which holds no folder, once its listing has loaded.
        compose.waitUntil(15_000) {
            // Archive has no subfolder, so its own entry disappearing means the picker is inside
            // it, and an enabled choose button means that listing has loaded.
            compose.onAllNodesWithTag("storage:destination:folder:Archive").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasTestTag("storage:destination:choose") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        // Back steps up to the picker's root rather than closing it.
        androidx.test.espresso.Espresso.pressBack()
        // Back left the picker open at its root, so Archive is entered a second time before
        // choosing.
        waitForTag("storage:destination:folder:Archive")
        compose.onNodeWithTag("storage:destination:folder:Archive").performClick()
        compose.waitUntil(15_000) {
            compose.onAllNodesWithTag("storage:destination:folder:Archive").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasTestTag("storage:destination:choose") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithTag("storage:destination:choose").performClick()
        waitForTag("storage:review:confirm")
        compose.onNodeWithTag("storage:review:confirm").performSemanticsAction(SemanticsActions.OnClick)
        val home = server.accounts.homeDir(server.accounts.find("milo")!!)
        // After confirming, the file must exist in Archive and no longer in Downloads.
        compose.waitUntil(15_000) { home.resolve("Archive/report.pdf").isFile }
        assertFalse(report.exists())
    }

    /** Opens the review of deleting the selection and waits until it lists [names] (and only those). */
    private fun reviewListsJust(vararg names: String) {
        waitForTag("storage:batch-delete")
        compose.onNodeWithTag("storage:batch-delete").performSemanticsAction(SemanticsActions.OnClick)
        // Counts a name only when it sits under the review's file list, not in the workspace rows
        // behind it.
        val inReview = { name: String -> compose.onAllNodes(hasText(name) and hasAnyAncestor(hasTestTag("storage:review:files"))).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(15_000) { names.all(inReview) }
        // Only dunes.jpg and beach.jpg are checked as absentees; for
        // reviewListsJust("beach-old.jpg", "beach (1).jpg") both are checked, and whole-text
        // matching keeps "beach.jpg" from matching "beach (1).jpg".
        assertFalse(listOf("dunes.jpg", "beach.jpg").filter { it !in names }.any(inReview))
    }

    /** The live name search narrows the list; "Select filtered results" selects just what it lets through. */
    @Test fun theFilteredResultsAreSelectedAndReviewed() {
        // "report" matches the names of the first two files but not dunes.jpg.
        milosFile("Downloads/report.pdf", "report bytes", 1_600_000_000_000)
        milosFile("Archive/report-2025.pdf", "older report", 1_610_000_000_000)
        milosFile("Photos/dunes.jpg", "other bytes", 1_650_000_000_000)
        signIn("milo", "milo-member-pass")
        openWorkspace()
        waitFor("dunes.jpg")
        compose.onNodeWithTag("storage:search-toggle").performClick()
        waitForTag("storage:search")
        compose.onNodeWithTag("storage:search").performTextInput("report")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("dunes.jpg").fetchSemanticsNodes().isEmpty() }
        // Selection waits until the filter has settled and the button is enabled.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("storage:select-matching") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("storage:select-matching").performSemanticsAction(SemanticsActions.OnClick)
        reviewListsJust("report.pdf", "report-2025.pdf")
    }

    /** Keeping the phone backup's copy selects the copies from elsewhere, and the reviewed delete trashes just those. */
    @Test fun keepingOneSourcesCopiesSelectsTheOthers() {
        // All three files have the same bytes; the Camera Backup copy is to be kept and the other
        // two trashed.
        val kept = milosFile("Camera Backup/beach.jpg", "same bytes", 1_700_000_000_000)
        val moved = milosFile("Old sync/beach-old.jpg", "same bytes", 1_600_000_000_000)
        val downloaded = milosFile("Downloads/beach (1).jpg", "same bytes", 1_650_000_000_000)
        signIn("milo", "milo-member-pass")
        openWorkspace()
        waitFor("beach.jpg")
        compose.onNodeWithTag("storage:duplicates").performClick()
        // The duplicate sets' totals show once the scan is done.
        waitForTag("storage:matching")
        // Polls until the button carries a click action, which shows the scan has finished.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("storage:keep-source") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        // Clicked through their semantics, as the other buttons here.
        compose.onNodeWithTag("storage:keep-source").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        waitForTag("storage:keep-source:backup")
        compose.onNodeWithTag("storage:keep-source:backup").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("storage:select-other-copies") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("storage:select-other-copies").performSemanticsAction(SemanticsActions.OnClick)
        // The banner names the backup source through the fa_storage_keeping_folder format,
        // confirming that the rule took effect before the review opens.
        waitFor(app.getString(R.string.fa_storage_keeping_folder, fc(app, "storage_source_backup")))
        reviewListsJust("beach-old.jpg", "beach (1).jpg")
        // reviewListsJust left the review open, so its confirm button is present here.
        compose.onNodeWithTag("storage:review:confirm").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(15_000) { !moved.exists() && !downloaded.exists() }
        assertTrue(kept.exists())
    }

    /** A row's "select set" selects every copy of its file's duplicate set, through the server. */
    @Test fun aFilesDuplicateSetIsSelected() {
        // Two duplicate sets, beach and sunset; selecting the beach set must leave sunset out.
        milosFile("Photos/beach.jpg", "same bytes", 1_600_000_000_000)
        milosFile("Downloads/beach (1).jpg", "same bytes", 1_700_000_000_000)
        milosFile("Photos/sunset.jpg", "sunset bytes", 1_600_000_000_000)
        milosFile("Downloads/sunset (1).jpg", "sunset bytes", 1_700_000_000_000)
        signIn("milo", "milo-member-pass")
        openWorkspace()
        waitFor("sunset.jpg")
        compose.onNodeWithTag("storage:duplicates").performClick()
        waitForTag("duplicates:select-copies")
        // The "select set" button of the row whose name is exactly beach.jpg, found through that
        // row's storage:item: ancestor.
        val setOfBeach = hasText(fc(app, "storage_select_set")) and hasClickAction() and hasAnyAncestor(tagged("storage:item:") and hasAnyDescendant(hasText("beach.jpg")))
        compose.waitUntil(15_000) { compose.onAllNodes(setOfBeach and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // onNode needs exactly one match, so the button must be unique across the rows.
        compose.onNode(setOfBeach).performSemanticsAction(SemanticsActions.OnClick)
        reviewListsJust("beach.jpg", "beach (1).jpg")
        // Neither sunset copy may appear in the review.
        assertTrue(compose.onAllNodes(hasText("sunset.jpg") and hasAnyAncestor(hasTestTag("storage:review:files"))).fetchSemanticsNodes().isEmpty())
    }

    /**
     * Slot 1001 goes back to its old path, and slot 1002 is purged from the trash without ever
     * being restored.
     */
    @Test fun theServerTrashRestoresAFileToItsPathAndDeletesAnotherForever() {
        trashed(1001, "Notes/plan.txt", "keep me")
        trashed(1002, "old.txt", "drop me")
        signIn("milo", "milo-member-pass")
        openWorkspace()
        compose.onNodeWithTag("storage:trash").performClick()
        waitForTag("storage:resource:trash:1001")
        // The row (FamTrashItemContent): its restore, and its delete forever tagged by the file's name.
        compose.onNode(hasText(fc(app, "restore")) and hasAnyAncestor(hasTestTag("storage:resource:trash:1001"))).performSemanticsAction(SemanticsActions.OnClick)
        val home = server.accounts.homeDir(server.accounts.find("milo")!!)
        compose.waitUntil(15_000) { home.resolve("Notes/plan.txt").isFile }
        // The restored file keeps the bytes it had in the trash.
        assertEquals("keep me", home.resolve("Notes/plan.txt").readText())
        // The row's buttons stay disabled until the restore's request has finished.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("trash:purge:old.txt") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("trash:purge:old.txt").performSemanticsAction(SemanticsActions.OnClick)
        waitForTag("trash:confirm-purge")
        // The confirm tag is found in the unmerged tree, where it sits apart from the dialog's
        // merged button.
        compose.onNodeWithTag("trash:confirm-purge", useUnmergedTree = true).performClick()
        // The whole slot folder, meta.json included, is removed by the purge.
        compose.waitUntil(15_000) { !server.dataDir.resolve("trash/milo/1002").exists() }
        // The purged file was not restored on the way out.
        assertFalse(home.resolve("old.txt").exists())
    }

    @Test fun theFilterEditorNarrowsTheCleanUpToLargeFiles() {
        // 3 × 1024 × 1024 bytes passes a 2 MiB minimum, while list.txt's 4 bytes do not.
        milosFile("Videos/holiday.mp4", "v".repeat(3 * 1024 * 1024), 1_700_000_000_000)
        milosFile("Notes/list.txt", "milk", 1_700_000_000_000)
        signIn("milo", "milo-member-pass")
        openWorkspace()
        waitFor("list.txt")
        compose.onNodeWithTag("storage:filters").performScrollTo().performClick()
        waitForTag("storage:filter-editor")
        // Files of 2 MiB and more.
        compose.onNodeWithTag("storage:filter:min").performTextInput("2")
        compose.onNodeWithTag("storage:filter:apply").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("list.txt").fetchSemanticsNodes().isEmpty() }
        waitFor("holiday.mp4")
    }

    /**
     * Waits for a stand with this id whose text equals the size exactly, as the map renders it.
     */
    private fun stand(id: String, size: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("map:stand:$id") and hasText(size)).fetchSemanticsNodes().isNotEmpty() }

    private fun openMap() {
        signIn("dana", "dana-admin-pass")
        // The admin entry's tag is searched in the unmerged tree, where it sits under the
        // navigation item.
        compose.onNodeWithTag("nav:admin", useUnmergedTree = true).performClick()
        waitForTag("hub:storage")
        compose.onNodeWithTag("hub:storage").performScrollTo().performClick()
    }

    /** The map's header tells when the server measured it; a tile tapped twice opens its folder. */
    @Test fun theStorageMapShowsWhenItWasMeasuredAndItsTilesOpen() {
        // Gives Dana's home a 100,000-byte file, so the people tile has content to open.
        server.dataDir.resolve("spaces/home/dana/Trips").mkdirs()
        server.dataDir.resolve("spaces/home/dana/Trips/rome.jpg").writeBytes(ByteArray(100_000))
        openMap()
        // Matches the measured text up to its first placeholder, in upper case, as a substring, so
        // any measured time shown after it still matches.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(fc(app, "map_measured").substringBefore("{").uppercase(), substring = true)).fetchSemanticsNodes().isNotEmpty() }
        waitForTag("map:tile:people")
        // The first tap selects the tile and the second opens it, shown by the breadcrumb and
        // Dana's own tile.
        compose.onNodeWithTag("map:tile:people").performClick()
        compose.onNodeWithTag("map:tile:people").performClick()
        waitForTag("map:crumb:0")
        waitForTag("map:tile:person:dana")
    }

    @Test fun theAdminsStorageMapShowsTheDataFolderByKindAndByDrive() {
        // 300,000 / 1024 ≈ 292.97, shown as "292 KB"; Dana's 100,000 / 1024 ≈ 97.66 is shown as
        // "97 KB".
        server.dataDir.resolve("spaces/movies/Heat.mkv").writeBytes(ByteArray(300_000))
        server.dataDir.resolve("spaces/home/dana/Trips").mkdirs()
        server.dataDir.resolve("spaces/home/dana/Trips/rome.jpg").writeBytes(ByteArray(100_000))
        openMap()
        // By kind: the movie library and the members' homes, at their real sizes; empty spaces have no stand.
        stand("movies", "292 KB")
        // No file was placed in the family space, so it gets no stand.
        assertTrue(compose.onAllNodesWithTag("map:stand:family", useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        // Selecting the stand first, then opening it, leads into the members' homes.
        compose.onNodeWithTag("map:stand:people").performClick()
        compose.onNodeWithTag("map:open").performClick()
        waitForTag("map:crumb:0")
        stand("person:dana", "97 KB")
        // By drive: the drive that holds the data folder.
        compose.onNodeWithTag("map:mode:map_by_drive").performClick()
        // The drive's stand is tagged with the name of the file store that holds this server's
        // data folder.
        waitForTag("map:stand:drive:" + java.nio.file.Files.getFileStore(server.dataDir.toPath()).name())
    }
}
