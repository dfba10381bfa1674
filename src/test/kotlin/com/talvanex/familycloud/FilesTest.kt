/*
 * Drives the signed-in app against a StubServer through Compose semantics and checks each result
 * in the server's data folder: the user's home folder, the family space and the user's trash.
 * Every test starts with a fresh server, a cleared FileProvider root cache and an empty transfer
 * database, and most reach the files screen through openFiles before acting. Uploads are queued as
 * unique work named transfer-drain, which the test WorkManager holds until drain marks its network
 * constraint met, so drain has to follow each pick that queues one. Name dialogs go through
 * inDialog, which advances the clock by hand.
 */
package com.talvanex.familycloud

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.core.Transfer
import com.talvanex.familycloud.core.TransferRunner
import com.talvanex.familycloud.core.TransferState
import com.talvanex.familycloud.core.TusClient
import com.talvanex.familycloud.data.TransferWorker
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.fc
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Cloud folders, uploads, downloads, file actions, the clipboard and the queue. */
@RunWith(AndroidJUnit4::class)
class FilesTest {
    /**
     * An empty rule attaches to whichever activity a test launches, so the same rule serves both
     * MainActivity and ShareFilesActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer
    /**
     * Set only by openFiles; pick reads it, so tests that pick a file must call openFiles first.
     */
    private lateinit var main: ActivityScenario<MainActivity>

    @Before fun start() {
        // Each test gets its own server, and its address is saved before any activity reads it.
        server = startServer(); saveServer(server.baseUrl)
        // FileProvider keeps each authority's roots in a static cache, and every Robolectric test
        // has a new cache folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // The queue's database is a process-wide singleton too: no test starts with another's rows.
        kotlin.concurrent.thread { com.talvanex.familycloud.data.TransferDb.get(app).clearAllTables() }.join()
    }
    @After fun stop() = server.stop()

    /**
     * The signed-in user's home space on the server; every access recreates the folder, so tests
     * can write into it before the app lists it.
     */
    private val home get() = File(server.dataDir, "spaces/home/dana").apply { mkdirs() }
    /**
     * Unlike home, this getter creates nothing, so exists() checks on it stay meaningful.
     */
    private val family get() = File(server.dataDir, "spaces/family")

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Uses the unmerged tree because row tags can sit inside nodes whose semantics are merged into
     * a parent.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Settles the UI before each check, so a check that reads files the app writes in the
     * background sees the latest state.
     */
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }

    /** Signs in as Dana and opens a files destination from the navigation bar. */
    private fun openFiles(key: String = "files") {
        main = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        waitForTag("nav:files")
        go(key)
    }

    /**
     * The refresh button's tag serves as the mark of a loaded files screen after any navigation.
     */
    private fun go(key: String) {
        compose.onNodeWithTag("nav:$key").performClick()
        waitForTag("files:refresh")
    }

    /**
     * Waits until a row for that entry is composed; it asserts nothing further, and a missing row
     * fails through the wait's timeout.
     */
    private fun row(name: String) { waitForTag("files:item:$name") }

    @Test fun browseFoldersWithBreadcrumbsHistoryAndSearch() {
        File(home, "Trips/Rome").mkdirs()
        File(home, "Trips/Rome/plan.txt").writeText("day one")
        File(home, "notes.txt").writeText("x")
        openFiles()
        row("notes.txt")
        compose.onNodeWithTag("files:item:Trips").performClick()
        row("Rome")
        compose.onNodeWithTag("files:item:Rome").performClick()
        row("plan.txt")
        // The crumb tag with an empty path suffix is the space's root, so this jumps from
        // Trips/Rome straight back to the top.
        compose.onNodeWithTag("files:crumb:").performClick()
        row("notes.txt")
        // Back follows browsing history rather than the path, so from the root it returns to Rome,
        // the last folder open before the crumb jump.
        compose.onNodeWithTag("files:back").performClick()
        row("plan.txt")
        // A file added on the server shows after a refresh; the search narrows the folder.
        File(home, "Trips/Rome/tickets.pdf").writeBytes(ByteArray(10))
        compose.onNodeWithTag("files:refresh").performClick()
        row("tickets.pdf")
        compose.onNodeWithText(fc(app, "search")).performTextInput("tick")
        // Waits for plan.txt to disappear, since the query tick matches only tickets.pdf.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("files:item:plan.txt").fetchSemanticsNodes().isEmpty() }
    }

    private fun pick(uri: android.net.Uri) = main.pick(uri)

    /** Lets each newly queued drain run: the test WorkManager waits for its network constraint. */
    private val drained = mutableSetOf<java.util.UUID>()
    private fun drain() {
        val wm = androidx.work.WorkManager.getInstance(app)
        // Only work still ENQUEUED and not yet released counts; finished or running work is
        // skipped.
        fun fresh() = wm.getWorkInfosForUniqueWork("transfer-drain").get().filter { it.state == androidx.work.WorkInfo.State.ENQUEUED && it.id !in drained }
        waitUntil { fresh().isNotEmpty() }
        fresh().forEach { drained += it.id; androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
    }

    @Test fun uploadFromThePhoneLandsWithItsBytes() {
        // A non-repeating byte pattern over 300,000 bytes, so bytes landing out of order or a
        // truncated upload fails the array comparison.
        val bytes = ByteArray(300_000) { (it * 31 + it / 7).toByte() }
        openFiles()
        compose.onNodeWithTag("files:upload").performClick()
        pick(phoneFile("holiday.bin", bytes))
        drain()
        waitUntil { File(home, "holiday.bin").isFile }
        assertArrayEquals(bytes, File(home, "holiday.bin").readBytes())
        compose.onNodeWithTag("files:refresh").performClick()
        row("holiday.bin")
    }

    /**
     * The name dialogs hold a text field whose animation never lets Compose go idle under
     * Robolectric, so while one is up the clock moves by hand, half a second after each step.
     */
    private fun inDialog(vararg steps: () -> Unit) {
        // Automatic advancing is switched off for the steps and switched back on in finally, so
        // later waits, which rely on an idling clock, still work after a step throws.
        compose.mainClock.autoAdvance = false
        try { steps.forEach { it(); compose.mainClock.advanceTimeBy(500) } } finally { compose.mainClock.autoAdvance = true }
    }
    private fun tag(t: String) = compose.onNodeWithTag(t)

    /** Opens an entry's sheet from its actions button and picks [action] in it. */
    private fun act(name: String, action: String) {
        actions(name)
        compose.waitUntil(10_000) { compose.onAllNodesWithText(fc(app, action)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun newFolderRenameMoveAndTrashChangeTheServer() {
        File(home, "a.txt").writeText("A"); File(home, "b.txt").writeText("B"); File(home, "c.txt").writeText("C")
        openFiles()
        row("a.txt")
        inDialog({ tag("files:new-folder").performClick() }, { tag("files:dialog-field").performTextInput("Box") }, { tag("files:dialog-ok").performClick() })
        row("Box")
        assertTrue(File(home, "Box").isDirectory)
        act("a.txt", "files_rename")
        inDialog({ compose.onNodeWithText(fc(app, "files_rename")).performClick() }, { tag("files:dialog-field").performTextReplacement("alpha.txt") }, { tag("files:dialog-ok").performClick() })
        row("alpha.txt")
        assertEquals("A", File(home, "alpha.txt").readText())
        act("b.txt", "files_move")
        inDialog({ compose.onNodeWithText(fc(app, "files_move")).performClick() }, { tag("files:dialog-field").performTextInput("Box") }, { tag("files:dialog-ok").performClick() })
        // A move gives the file a new parent, so the check needs both the new path present and the
        // old one gone.
        waitUntil { File(home, "Box/b.txt").isFile && !File(home, "b.txt").exists() }
        act("c.txt", "files_move_to_trash")
        compose.onNodeWithText(fc(app, "files_move_to_trash")).performClick()
        // The trash action asks for confirmation first; without this click the file stays put.
        tag("files:dialog-ok").performClick()
        waitUntil { !File(home, "c.txt").exists() }
        // The server trash keeps it.
        assertTrue(File(server.dataDir, "trash/dana").walk().any { it.name == "c.txt" && it.readText() == "C" })
    }

    /**
     * Matches the actions button inside that entry's row, since every row carries a button with
     * the same content description.
     */
    private fun actions(name: String) =
        compose.onNode(hasContentDescription(fc(app, "actions")) and hasAnyAncestor(hasTestTag("files:item:$name"))).performClick()

    @Test fun downloadHandsTheDownloadManagerTheFileWithTheSession() {
        File(home, "report.pdf").writeBytes(ByteArray(5000) { it.toByte() })
        openFiles()
        row("report.pdf")
        actions("report.pdf")
        waitForTag("files:download")
        compose.onNodeWithTag("files:download").performClick()
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        waitUntil { dm.requestCount == 1 }
        // Scans request IDs from 0 up to the count and takes the first one that exists, so the
        // check does not depend on whether IDs start at 0 or 1.
        val request = shadowOf((0L..dm.requestCount).firstNotNullOf { dm.getRequest(it) })
        // What the download manager would fetch with that request is the file's bytes.
        val get = java.net.URL(request.uri.toString()).openConnection()
        // Copies the request's headers, which carry the session, so the fetch succeeds only if the
        // app attached them.
        request.requestHeaders.forEach { get.setRequestProperty(it.first, it.second) }
        assertArrayEquals(File(home, "report.pdf").readBytes(), get.getInputStream().use { it.readBytes() })
    }

    @Test fun shareHandsAnotherAppTheServersBytes() {
        File(home, "minutes.txt").writeText("minutes of the meeting")
        openFiles()
        row("minutes.txt")
        actions("minutes.txt")
        waitForTag("file:share")
        compose.onNodeWithTag("file:share").performClick()
        var sent: Intent? = null
        // The activity started first is a chooser: its EXTRA_INTENT holds the actual send intent
        // carrying the stream URI.
        waitUntil { sent = shadowOf(app).nextStartedActivity; sent != null }
        val uri = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // Reading through the content resolver goes through the FileProvider, which is why start
        // clears its root cache.
        assertEquals("minutes of the meeting", app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
    }

    @Test fun aFailedUploadIsRetriedFromTheQueue() {
        File(home, "Inbox").mkdirs()
        openFiles()
        compose.onNodeWithTag("files:item:Inbox").performClick()
        waitFor(fc(app, "empty_private"))
        // The folder goes away on the server before the upload starts, so the upload fails.
        File(home, "Inbox").delete()
        compose.onNodeWithTag("files:upload").performClick()
        pick(phoneFile("scan.pdf", ByteArray(2000) { 7 }))
        drain()
        compose.onNodeWithTag("files:transfers").performClick()
        waitFor(fc(app, "retry"))
        File(home, "Inbox").mkdirs()
        // The retry queues new drain work, and drain releases it; the ID released for the failed
        // attempt is in drained, so it is skipped.
        compose.onNodeWithText(fc(app, "retry")).performClick()
        drain()
        waitUntil { File(home, "Inbox/scan.pdf").length() == 2000L }
    }

    @Test fun cancelFromTheQueueStopsTheDrainBeforeItSends() {
        openFiles()
        compose.onNodeWithTag("files:upload").performClick()
        pick(phoneFile("late.bin", ByteArray(1000)))
        val wm = androidx.work.WorkManager.getInstance(app)
        waitUntil { wm.getWorkInfosForUniqueWork("transfer-drain").get().isNotEmpty() }
        compose.onNodeWithTag("files:transfers").performClick()
        waitFor("late.bin")
        compose.onNodeWithTag("transfers:cancel").performClick()
        // The cancel has to cancel the queued drain work, not only remove the row.
        waitUntil { wm.getWorkInfosForUniqueWork("transfer-drain").get().all { it.state == androidx.work.WorkInfo.State.CANCELLED } }
        // Then the network is there: a drain still queued would run now and send the file.
        val driver = androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(app)!!
        wm.getWorkInfosForUniqueWork("transfer-drain").get().forEach { driver.setAllConstraintsMet(it.id) }
        waitUntil { wm.getWorkInfosForUniqueWork("transfer-drain").get().all { it.state.isFinished } }
        // After its constraints are met the work stays CANCELLED, and with no file on the server,
        // nothing was sent.
        assertTrue(wm.getWorkInfosForUniqueWork("transfer-drain").get().all { it.state == androidx.work.WorkInfo.State.CANCELLED })
        assertFalse(File(home, "late.bin").exists())
    }

    /** The details sheet reads the folder from the server, which measures what it holds. */
    @Test fun detailsOfAFolderShowWhatTheServerMeasured() {
        File(home, "Trips/Rome").mkdirs()
        File(home, "Trips/a.bin").writeBytes(ByteArray(1500)); File(home, "Trips/Rome/b.bin").writeBytes(ByteArray(2500))
        openFiles()
        row("Trips")
        act("Trips", "file_details")
        compose.onNodeWithTag("files:open-details").performClick()
        // Sizes are 1,500 and 2,500 bytes, 4,000 in all; 4,000 / 1,024 is about 3.906, which is
        // shown as 3.9 KB.
        compose.waitUntil(20_000) { compose.onAllNodes(hasTestTag("files:details-size") and hasText("3.9 KB")).fetchSemanticsNodes().isNotEmpty() }
        // Counts go through the subfolder: a.bin and Rome/b.bin make two files, and Rome is the
        // one folder.
        compose.onNode(hasTestTag("files:details-counts") and hasText("2 files · 1 folders")).assertExists()
        compose.onNodeWithText(fc(app, "file_measured")).assertExists()
    }

    /** An upload stopped after its first chunk goes on from the offset the server reports. */
    @Test fun anInterruptedUploadResumesFromTheServersOffset() {
        // Drives the API directly with an in-memory session store, so no UI or WorkManager is
        // involved.
        val api = com.talvanex.familycloud.core.FamilyCloudApi(server.baseUrl, object : com.talvanex.familycloud.core.SessionStore {
            var token: String? = null
            override fun read() = token
            override fun write(token: String?) { this.token = token }
        })
        api.login("dana", "dana-admin-pass")
        val bytes = ByteArray(100_000) { (it % 251).toByte() }
        // With 40,000-byte chunks, 100,000 bytes take three chunks, so stopping early leaves the
        // upload part-way.
        val runner = TransferRunner(api, TusClient(api, chunkSize = 40_000))
        var chunks = 0
        val start = Transfer(1, "big.bin", "home", "", bytes.size.toLong())
        // The predicate is true on its first two calls and false from the third; the assertion
        // below expects exactly one chunk, 40,000 bytes, confirmed.
        val stopped = runner.run(start, { bytes.inputStream() }, shouldContinue = { chunks++ < 2 })
        assertEquals(40_000L, stopped.bytesConfirmed)
        // A partial upload is not yet a file in the space.
        assertFalse(File(home, "big.bin").exists())
        // A stale local count is not trusted: the server's offset decides where to go on.
        val done = runner.run(stopped.copy(bytesConfirmed = 0), { bytes.inputStream() })
        assertEquals(TransferState.DONE, done.state)
        assertArrayEquals(bytes, File(home, "big.bin").readBytes())
    }

    /** The share target: a file sent from another app goes to the chosen space through the queue. */
    @Test fun aFileSharedFromAnotherAppIsSavedToFamily() {
        openFiles()
        // Closes the main activity so that the empty compose rule finds only the share activity's
        // content.
        main.close()
        val uri = phoneFile("receipt.pdf", ByteArray(3000) { 3 })
        // An ACTION_SEND with EXTRA_STREAM, the same shape another app's share would deliver.
        ActivityScenario.launch<ShareFilesActivity>(Intent(app, ShareFilesActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri))
        waitFor(fc(app, "share_receive_save"))
        compose.onNodeWithText(fc(app, "family")).performClick()
        // Saving waits for the Family listing.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(fc(app, "share_receive_save")) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(fc(app, "share_receive_save")).performClick()
        waitFor(fc(app, "share_receive_done"))
        // Saving only queues the upload, so the file reaches the family space only after the drain
        // runs.
        drain()
        waitUntil { File(family, "receipt.pdf").length() == 3000L }
    }

    @Test fun copyIntoFamilyAsksBeforeSharing() {
        File(home, "recipe.txt").writeText("soup")
        openFiles()
        row("recipe.txt")
        // A long click starts selection with this entry selected, which makes the copy action
        // available.
        compose.onNodeWithTag("files:item:recipe.txt").performTouchInput { longClick() }
        compose.onNodeWithTag("files:copy").performClick()
        go("family")
        compose.onNodeWithTag("files:paste").performClick()
        // Nothing is shared until the confirmation.
        assertFalse(File(family, "recipe.txt").exists())
        // Several nodes can carry the confirm text; the filter keeps clickable ones and takes the
        // last, which is the confirm button.
        compose.onAllNodes(hasText(fc(app, "file_paste_confirm")) and hasClickAction()).onLast().performClick()
        waitUntil { File(family, "recipe.txt").isFile }
        assertEquals("soup", File(family, "recipe.txt").readText())
        // A copy leaves the source in place.
        assertEquals("soup", File(home, "recipe.txt").readText())
    }

    @Test fun pasteOfAChangedFileIsRefusedAndChangesNothing() {
        File(home, "list.txt").writeText("eggs")
        openFiles()
        row("list.txt")
        compose.onNodeWithTag("files:item:list.txt").performTouchInput { longClick() }
        compose.onNodeWithTag("files:copy").performClick()
        // Someone changes the file after it was chosen.
        File(home, "list.txt").writeText("eggs, milk")
        go("family")
        compose.onNodeWithTag("files:paste").performClick()
        compose.onAllNodes(hasText(fc(app, "file_paste_confirm")) and hasClickAction()).onLast().performClick()
        // Matches a substring of the error shown for a stale selection.
        waitFor("snapshot changed")
        assertFalse(File(family, "list.txt").exists())
    }
}
