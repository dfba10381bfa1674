/*
 * Exercises the phone-storage side of the app under Robolectric against the stub server. Its
 * environment is a mounted sdcard with all-files access, dana's cloud home as a plain folder in
 * the server's data directory, and shadowed package manager and activity starts. Most tests sign
 * in and open the locations list through openLocations, drive the file screens by test tags, then
 * wait on the screen or the disk and compare bytes on both sides. Intents the app starts are read
 * back one at a time with nextStarted. The last two tests sign in through the UI, build
 * CloudDocumentsProvider from its manifest entry with provider(), and query it through the content
 * resolver.
 */
package com.talvanex.familycloud

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.files.CloudDocumentsProvider
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.fc
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The phone's storage, transfers between it and the cloud, and the documents provider. */
@RunWith(AndroidJUnit4::class)
class DeviceTest {
    /**
     * The empty rule finds whichever activity a test launches: MainActivity, or ShareFilesActivity
     * in the share test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer
    private lateinit var main: ActivityScenario<MainActivity>

    /**
     * Runs before each test: a fresh stub server saved as the app's server, FileProvider's cache
     * reset, and storage mounted with full access.
     */
    @Before fun start() {
        server = startServer(); saveServer(server.baseUrl)
        // FileProvider keeps each authority's roots in a static cache; every test has a new cache folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // The phone's internal storage is mounted, and the user has allowed all-files access.
        ShadowEnvironment.addExternalDir("sdcard")
        // All-files access lets the app list and change anything under the sdcard, not only media.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }
    /**
     * Stops the stub server after each test.
     */
    @After fun stop() = server.stop()

    /**
     * The sdcard directory added in start; tests write the phone's files here.
     */
    private val storage get() = Environment.getExternalStorageDirectory()
    /**
     * Dana's cloud home is this folder in the server's data. It is created on every access, which
     * does nothing when it already exists.
     */
    private val home get() = File(server.dataDir, "spaces/home/dana").apply { mkdirs() }

    /**
     * useUnmergedTree finds tags on children that Compose merges into a clickable parent. Thirty
     * seconds allows for transfers.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Substring match, so formatted messages can be found by their full text even inside longer
     * lines.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * waitForIdle before each check lets pending composition and main-thread work run, so results
     * on disk or in started intents can land between polls.
     */
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); check() }
    /**
     * Waits for the tag to appear, then clicks the one node that carries it.
     */
    private fun click(tag: String) { waitForTag(tag); compose.onNodeWithTag(tag).performClick() }
    /**
     * A long press, used to select an item before copy, cut, share or trash.
     */
    private fun select(tag: String) { waitForTag(tag); compose.onNodeWithTag(tag).performTouchInput { longClick() } }
    /**
     * Reads through the content resolver, so FileProvider and documents-provider URIs both work.
     */
    private fun read(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    /**
     * Polls the shadow application's queue of started activities. Each returned intent is taken
     * off the queue, so two calls return two different starts.
     */
    private fun nextStarted(): Intent { var sent: Intent? = null; waitUntil { sent = shadowOf(app).nextStartedActivity; sent != null }; return sent!! }

    /** Signs in as Dana, opens My Files, then its locations list. */
    private fun openLocations(user: String = "dana", password: String = "dana-admin-pass") {
        // main is kept so a test can close the activity later.
        main = launchMain()
        compose.signInWith(user, password)
        click("nav:files")
        click("files:to-locations")
        waitForTag("files:locations")
    }

    @Test fun phoneStorageAndDownloadsOpenShareAndTrashTheirFiles() {
        // A file in the sdcard's Download folder with known text, to compare with what the viewer
        // and share intents carry.
        val notes = File(storage, "Download/notes.txt").apply { parentFile!!.mkdirs(); writeText("shopping list") }
        // A viewer app for text is installed.
        val viewer = ComponentName("org.example.viewer", "org.example.viewer.View")
        // Registers an activity that accepts ACTION_VIEW for text/plain, so the open has something
        // to resolve to.
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        openLocations()
        click("files:internal")
        waitForTag("device:item:Download")
        click("device:locations")
        click("files:category:downloads")
        click("device:item:notes.txt")
        // The intent the app started when the file was tapped.
        val opened = nextStarted()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Its data URI must be readable and give back the file's text.
        assertEquals("shopping list", read(opened.data!!).decodeToString())

        select("device:item:notes.txt")
        click("device:share")
        // The share goes through a chooser, so the real send intent is the one stored in
        // EXTRA_INTENT.
        val shared = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Exactly one stream URI, for the one selected file.
        assertEquals("shopping list", read(shared.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()).decodeToString())
        click("device:trash")
        // Trashing removes the file from its place on the sdcard.
        waitUntil { !notes.exists() }
        // The phone's trash keeps the file and where it came from, so it can be restored.
        val entry = File(app.getExternalFilesDir(null), "file-trash").listFiles()!!.single()
        // The path is stored relative to the storage root.
        assertEquals("Download/notes.txt", File(entry, "path").readText())
        assertEquals("shopping list", File(entry, "file").readText())
    }

    @Test fun filesCrossBetweenThePhoneAndTheCloud() {
        // (i * 7) truncated to a byte gives a repeating, non-uniform pattern, so a misplaced chunk
        // in a 300 KB transfer would fail the comparison.
        val archive = ByteArray(300_000) { (it * 7).toByte() }
        File(storage, "Download/photos.zip").apply { parentFile!!.mkdirs(); writeBytes(archive) }
        // A 40 KB file already in dana's cloud home, for the move back to the phone.
        File(home, "plan.pdf").writeBytes(ByteArray(40_000) { 5 })
        openLocations()
        click("files:category:downloads")
        select("device:item:photos.zip")
        click("device:copy")
        click("device:locations")
        // Into My Files: a copy from the phone asks first, like any paste from another space.
        click("files:cloudbox")
        click("files:paste")
        // Requiring a click action picks the confirm button rather than any plain text with the
        // same words; onLast takes the last such node.
        compose.onAllNodes(hasText(fc(app, "file_paste_confirm")) and hasClickAction()).onLast().performClick()
        // Polled until the file exists and has every byte, since a partly written file would fail
        // the comparison.
        waitUntil { File(home, "photos.zip").isFile && File(home, "photos.zip").readBytes().contentEquals(archive) }
        // A copy leaves the phone's original untouched.
        assertArrayEquals(archive, File(storage, "Download/photos.zip").readBytes())
        // The clipboard takes new files once the transfer has reported.
        waitFor(app.getString(R.string.fa_file_paste_done, 1))

        // And a move the other way: the phone gets the bytes, the cloud loses the file.
        select("files:item:plan.pdf")
        // Cut, so the paste on the phone below is a move.
        click("files:cut")
        click("files:to-locations")
        click("files:category:downloads")
        click("device:paste")
        // The move has finished once the cloud copy is gone.
        waitUntil { !File(home, "plan.pdf").exists() }
        // The phone receives the same 40 KB of fives.
        assertArrayEquals(ByteArray(40_000) { 5 }, File(storage, "Download/plan.pdf").readBytes())
    }

    /** Cancel stops the transfer where it is, says so, and leaves the file on the clipboard. */
    @Test fun aCancelledTransferStopsAndReports() {
        // A file at the sdcard's top level, so it shows under Internal storage.
        File(storage, "video.mp4").writeBytes(ByteArray(50_000) { 1 })
        openLocations()
        click("files:internal")
        select("device:item:video.mp4")
        click("device:copy")
        click("device:locations")
        click("files:cloudbox")
        // The server answers nothing while the test holds its accounts, so the transfer waits.
        val release = CountDownLatch(1); val held = CountDownLatch(1)
        // The holder thread takes the monitor on server.accounts and keeps it until released. held
        // makes sure the lock is taken before the paste starts.
        val holder = Thread { synchronized(server.accounts) { held.countDown(); release.await() } }.apply { start() }
        // Blocks until the holder owns the lock.
        held.await()
        try {
            click("files:paste")
            compose.onAllNodes(hasText(fc(app, "file_paste_confirm")) and hasClickAction()).onLast().performClick()
            click("files:transfer-cancel")
            // The stopped message formatted with 0 and the cancelled text.
            waitFor(app.getString(R.string.fa_files_transfer_stopped, 0, fc(app, "files_transfer_cancelled")))
        } finally { release.countDown(); holder.join() }
        // The paste button is still offered, so the file is still on the clipboard.
        waitForTag("files:paste")
        // Nothing reached the cloud.
        assertFalse(File(home, "video.mp4").exists())
    }

    @Test fun duplicateCopiesGoToThePhonesTrashByTheChosenRule() {
        val bytes = ByteArray(5000) { 3 }
        val now = System.currentTimeMillis()
        // Each copy gets the same bytes and a modification time age milliseconds in the past.
        fun put(path: String, age: Long) = File(storage, path).apply { parentFile!!.mkdirs(); writeBytes(bytes); setLastModified(now - age) }
        // Ages: a.jpg is the oldest at 3,000,000 ms and the shallowest, DCIM/Camera/a.jpg is the
        // newest at 1,000,000 ms, and Backup/Old/Deep/a.jpg is the deepest at 2,000,000 ms.
        val copies = listOf(put("a.jpg", 3_000_000), put("DCIM/Camera/a.jpg", 1_000_000), put("Backup/Old/Deep/a.jpg", 2_000_000))
        // Same size but different bytes, so b.jpg is no copy of a.jpg.
        File(storage, "b.jpg").writeBytes(ByteArray(5000) { 4 })
        openLocations()
        click("files:manage-storage")
        click("storage:device-duplicates")
        waitForTag("storage:check:a.jpg")
        // Each rule leaves exactly one copy unticked: the one it keeps.
        fun kept(): List<String> = listOf("a.jpg", "DCIM/Camera/a.jpg", "Backup/Old/Deep/a.jpg")
            .filter { compose.onNodeWithTag("storage:check:$it").fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.ToggleableState] == androidx.compose.ui.state.ToggleableState.Off }
        // Opens the rules menu, picks the rule named by key, and lets the ticks settle before
        // kept() reads them.
        fun rule(key: String) { compose.onNodeWithText(fc(app, "files_duplicate_rules")).performClick(); compose.onNodeWithText(fc(app, key)).performClick(); compose.waitForIdle() }
        // The keep-folder rule needs a folder, chosen here as Backup before the plan is accepted.
        rule("files_rule_keep_folder")
        compose.onNodeWithText("Backup").performClick()
        compose.onNodeWithText(fc(app, "files_accept_plan")).performClick()
        // Only the copy inside Backup stays unticked.
        assertEquals(listOf("Backup/Old/Deep/a.jpg"), kept())
        // Shallowest keeps the top-level a.jpg.
        rule("files_rule_shallowest"); assertEquals(listOf("a.jpg"), kept())
        rule("files_rule_deepest"); assertEquals(listOf("Backup/Old/Deep/a.jpg"), kept())
        // Newest keeps the DCIM copy, the one with the most recent modification time.
        rule("files_rule_newest"); assertEquals(listOf("DCIM/Camera/a.jpg"), kept())
        // b.jpg has no twin, so it is not offered at all.
        assertTrue(compose.onAllNodesWithTag("storage:check:b.jpg").fetchSemanticsNodes().isEmpty())

        // The newest rule is still in force, so the two other copies are trashed.
        click("device:review")
        compose.onAllNodes(hasText(fc(app, "trash")) and hasClickAction()).onLast().performClick()
        waitUntil { !copies[0].exists() && !copies[2].exists() }
        // The kept copy is untouched.
        assertArrayEquals(bytes, copies[1].readBytes())
        // One trash entry for each trashed copy.
        assertEquals(2, File(app.getExternalFilesDir(null), "file-trash").listFiles()!!.size)
    }

    @Test fun duplicatesStayWhenTheKeptCopyChangedSinceTheScan() {
        val bytes = ByteArray(5000) { 3 }
        val now = System.currentTimeMillis()
        // The older copy, which the newest rule would trash.
        val old = File(storage, "a.jpg").apply { writeBytes(bytes); setLastModified(now - 2_000_000) }
        // The newer copy, which the newest rule keeps.
        val kept = File(storage, "DCIM/a.jpg").apply { parentFile!!.mkdirs(); writeBytes(bytes); setLastModified(now - 1_000_000) }
        openLocations()
        click("files:manage-storage")
        click("storage:device-duplicates")
        waitForTag("storage:check:a.jpg")
        compose.onNodeWithText(fc(app, "files_duplicate_rules")).performClick()
        // Picks the newest rule, so the scan plans to keep DCIM/a.jpg and trash a.jpg.
        compose.onNodeWithText(fc(app, "files_rule_newest")).performClick()
        // The copy the rule keeps is edited after the scan, so it no longer matches a.jpg.
        kept.writeBytes(ByteArray(5000) { 7 }); kept.setLastModified(now)
        click("device:review")
        compose.onAllNodes(hasText(fc(app, "trash")) and hasClickAction()).onLast().performClick()
        // The app reports that the kept copy has changed.
        waitFor(fc(app, "files_keeper_changed"))
        // a.jpg was not trashed.
        assertArrayEquals(bytes, old.readBytes())
    }

    @Test fun manageStorageCountsTheCloudsLargeFilesAndOpensThem() {
        // A sparse file of 150 MB takes no room here.
        java.io.RandomAccessFile(File(home, "film.mkv"), "rw").use { it.setLength(150L * 1024 * 1024) }
        File(home, "notes.txt").writeText("small")
        openLocations()
        click("files:manage-storage")
        click("storage:cloudbox")
        // Expects the count string formatted with 1 and "150 MB".
        waitFor(app.getString(R.string.fa_files_count_size, 1, "150 MB"))
        click("storage:large-files")
        waitForTag("storage:workspace")
        // The film is listed under large files.
        waitFor("film.mkv")
    }

    /** A share target batch is at most 50 files; a bigger one is refused before anything is read. */
    @Test fun aShareOfMoreThanFiftyFilesIsRefused() {
        // Signs in through the UI first; the share activity is then started with MainActivity
        // closed.
        openLocations()
        main.close()
        // 51 files, one more than the batch limit, each holding a single byte.
        val uris = ArrayList((1..51).map { n ->
            FileProvider.getUriForFile(app, "${app.packageName}.exports", File(app.cacheDir, "exports/p$n.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(n.toByte())) })
        })
        // ACTION_SEND_MULTIPLE with the URIs in EXTRA_STREAM, as another app would share them.
        ActivityScenario.launch<ShareFilesActivity>(Intent(app, ShareFilesActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
        waitFor(fc(app, "share_receive_error"))
        // No save action is offered for the refused batch.
        assertTrue(compose.onAllNodesWithText(fc(app, "share_receive_save")).fetchSemanticsNodes().isEmpty())
    }

    /**
     * The documents provider's authority: the package name plus ".documents".
     */
    private val authority get() = "${app.packageName}.documents"
    /** The provider as the manifest registers it. */
    private fun provider() = Robolectric.buildContentProvider(CloudDocumentsProvider::class.java).create(app.packageManager.resolveContentProvider(authority, 0)!!).get()
    /**
     * Reads one column from the cursor's current position to its end. The callers rewind with
     * moveToPosition(-1) before reading a second column.
     */
    private fun column(c: android.database.Cursor, name: String) = generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(name)) else null }.toList()

    @Test fun theSystemPickerListsAndOpensCloudFiles() {
        File(home, "Taxes").mkdirs()
        File(home, "Taxes/2025.pdf").writeBytes(ByteArray(2048) { 9 })
        openLocations()
        // Built for its effect: the provider exists and is attached before the resolver is
        // queried.
        provider()
        // Pairs each root id with its root document id, rewinding the cursor between the two
        // columns.
        val roots = app.contentResolver.query(DocumentsContract.buildRootsUri(authority), null, null as Bundle?, null)!!.use { c ->
            column(c, DocumentsContract.Root.COLUMN_ROOT_ID).zip(c.apply { moveToPosition(-1) }.let { column(it, DocumentsContract.Root.COLUMN_DOCUMENT_ID) })
        }
        // Dana sees two roots, home first, then family.
        assertEquals(listOf("home", "family"), roots.map { it.first })
        // Maps each child's display name to its document id, so a folder can be walked by name.
        fun children(id: String) = app.contentResolver.query(DocumentsContract.buildChildDocumentsUri(authority, id), null, null as Bundle?, null)!!.use { c ->
            column(c, DocumentsContract.Document.COLUMN_DISPLAY_NAME).zip(c.apply { moveToPosition(-1) }.let { column(it, DocumentsContract.Document.COLUMN_DOCUMENT_ID) }).toMap()
        }
        // The home root's document id gives its children, Taxes among them.
        val taxes = children(roots.first().second).getValue("Taxes")
        val file = children(taxes).getValue("2025.pdf")
        // Reading the document URI returns the file's bytes from the cloud.
        assertArrayEquals(ByteArray(2048) { 9 }, read(DocumentsContract.buildDocumentUri(authority, file)))
    }

    @Test fun thePickerShowsOnlyTheSpacesTheAccountMayUse() {
        // An admin has taken Family away from Milo.
        server.accounts.find("milo")!!.access = listOf("files", "photos")
        // Saved, so the server answers from the changed user list.
        server.accounts.saveUsers()
        openLocations("milo", "milo-member-pass")
        provider()
        val roots = app.contentResolver.query(DocumentsContract.buildRootsUri(authority), null, null as Bundle?, null)!!.use { column(it, DocumentsContract.Root.COLUMN_ROOT_ID) }
        // Only the home root is listed for milo.
        assertEquals(listOf("home"), roots)
    }
}
