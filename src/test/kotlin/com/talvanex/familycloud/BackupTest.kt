/*
 * Drives camera backup end to end under Robolectric, with the stub server as the cloud, PhoneMedia
 * as the phone's MediaStore filled by photo(), and shadowed connectivity and battery deciding what
 * the backup sees. One test goes through the first-run screens and lets WorkManager's test driver
 * release the queued work. The others call CameraBackup.start or retry directly and run
 * CameraBackupWorker once per runWorker call. They then read the result from the returned Result,
 * the "phase" and "last_error" prefs, the server's tus and verification files, and the backup
 * database. start must install the provider, grant media access and set the network before a test
 * inserts photos, and it empties the originals table because that database outlives each test.
 */
package com.talvanex.familycloud

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.provider.MediaStore
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.contentValuesOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.talvanex.familycloud.data.CameraBackup
import com.talvanex.familycloud.data.CameraBackupDb
import com.talvanex.familycloud.data.CameraBackupWorker
import com.talvanex.familycloud.data.TransferWorker
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.fc
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The first-run walkthrough, camera backup verified by the server, its status and retry. */
@RunWith(AndroidJUnit4::class)
class BackupTest {
    /**
     * The empty rule launches nothing: the walkthrough test starts MainActivity itself, and the
     * worker tests never open a screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer
    /**
     * The worker's status keys (phase, last_error, onboarded-2) are read from here after each run,
     * fetched anew on every access.
     */
    private val prefs get() = CameraBackup.prefs(app)

    /**
     * Runs before each test. The steps that set up the phone's side must finish before any photo()
     * insert, which goes through the provider registered here.
     */
    @Before fun start() {
        server = startServer(); saveServer(server.baseUrl)
        // Registers PhoneMedia under MediaStore's authority, so both photo()'s inserts and the
        // app's MediaStore queries reach this test's in-memory tables.
        Robolectric.setupContentProvider(PhoneMedia::class.java, MediaStore.AUTHORITY)
        // Grants both media read permissions before the test body runs, so photos and videos can
        // be queried from the start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // Every test begins on an unmetered network; the Wi-Fi-only test switches to a metered one
        // itself.
        network(unmetered = true)
        // The backup database is one per process, and Robolectric keeps the process between tests.
        runBlocking { CameraBackupDb.get(app).originals().wipe() }
    }
    /**
     * Stops the stub server after each test, whether it passed or failed.
     */
    @After fun stop() = server.stop()

    /**
     * Matches by substring, so a prefix such as "1 " plus a label still finds a longer line of
     * text.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The wait matches by substring, but the click matches the whole text, so the text must appear
     * exactly as one node.
     */
    private fun click(text: String) { waitFor(text); compose.onNodeWithText(text).performClick() }
    /**
     * Signs in through the sign-in screen, for the test that uses the UI.
     */
    private fun signIn(user: String, password: String) {
        // Delegates to the shared signInWith on the compose rule.
        compose.signInWith(user, password)
    }

    /** A photo taken with the phone's camera: its bytes in a file, its row in the MediaStore. */
    private fun photo(name: String, bytes: ByteArray = Random.nextBytes(5000)): ByteArray {
        // The bytes live in an ordinary file under filesDir, because PhoneMedia stores only rows
        // and not content.
        val file = File(app.filesDir, "phone/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // MediaStore's date columns hold seconds, so the milliseconds clock is divided by 1000.
        val now = System.currentTimeMillis() / 1000
        // The row goes into PhoneMedia's images table. Its relative_path matches the tag
        // backup-album:DCIM/Camera/ that the walkthrough waits for.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValuesOf(
            "_display_name" to name, "_size" to bytes.size.toLong(), "date_added" to now, "date_modified" to now,
            "relative_path" to "DCIM/Camera/", "bucket_display_name" to "Camera",
        ))!!
        // Opening the returned content URI is answered by the shadow resolver, which streams the
        // file written above.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Returned so a test can compare it with what the server stored.
        return bytes
    }

    /**
     * Replaces the capabilities of the active network: it always has internet, and it is unmetered
     * only when asked.
     */
    private fun network(unmetered: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // The worker's Wi-Fi check reads these capabilities. A later call overwrites them for the
        // same network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Lower-case hex of SHA-256, two digits per byte: byte 0x0a gives "0a", and 32 bytes give 64
     * characters. This is the form used in the server's "camera-<hash>.jpg" name.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * The folder in the user's home where the server keeps camera backups.
     */
    private fun cameraFolder(user: String) = File(server.accounts.homeDir(server.accounts.find(user)!!), "Camera Backup")
    /**
     * Counts the .json files in the server's tus folder; the tests read each as one upload the
     * server received, so 0 means nothing was sent.
     */
    private fun uploads() = File(server.dataDir, "tus").listFiles { f -> f.extension == "json" }.orEmpty().size
    /**
     * The text of each verification record the server wrote; tests look for its "state" field.
     */
    private fun verifications() = File(server.dataDir, "backup/verifications").listFiles().orEmpty().map { it.readText() }

    /** The rules below run the worker as WorkManager would, signed in as [user] (milo is account 2). */
    private fun signedIn(user: String, password: String) {
        // Installs the test WorkManager, so that WorkManager.getInstance works and the backup work
        // scheduled by start or retry can be inspected.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Logs in through the same API the transfer worker builds, so the worker run afterwards
        // finds this account signed in.
        TransferWorker.buildApi(app).login(user, password)
    }
    /**
     * Builds a fresh worker and calls doWork directly on this thread, so WorkManager's constraints
     * play no part. Only the worker's own network, charging and account checks decide the Result.
     */
    private fun runWorker(): ListenableWorker.Result = runBlocking { TestListenableWorkerBuilder<CameraBackupWorker>(app).build().doWork() }

    @Test fun walkthroughTurnsBackupOnAndThePhotoIsVerifiedOnTheServer() {
        // The photo exists before the app starts, so the backup has one item to send.
        val bytes = photo("IMG_0001.jpg")
        // walkthrough = true opens the first-run screens after sign-in instead of the home screen.
        launchMain(walkthrough = true)
        signIn("milo", "milo-member-pass")
        // Milo is no admin: welcome, photo backup, review.
        waitFor(fc(app, "setup_title")); click(fc(app, "next"))
        // The camera album is chosen for him; he turns backup on and starts it.
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("backup-album:DCIM/Camera/").fetchSemanticsNodes().isNotEmpty() }
        // The first toggleable node on this page is taken to be the backup switch.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // The save button is scrolled into view before the click, since it can sit below the
        // visible part of the page.
        compose.onNodeWithTag("backup-save").performScrollTo().performClick()
        waitFor(fc(app, "setup_summary"))

        // Wi-Fi only is on by default: the work waits for its network until the system says it's there.
        val wm = WorkManager.getInstance(app)
        // single() also asserts that the walkthrough queued exactly one unique "camera-backup"
        // work.
        val work = wm.getWorkInfosForUniqueWork("camera-backup").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        // The Wi-Fi constraint is released by hand. The worker still checks the shadowed network
        // itself, which start set to unmetered.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // The longer timeout covers the upload plus the server's verification.
        compose.waitUntil(60_000) { wm.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }

        // The server holds the bytes under the content name and confirmed them by their hash.
        assertArrayEquals(bytes, File(cameraFolder("milo"), "camera-${sha256(bytes)}.jpg").readBytes())
        // single() fails if the server wrote more than one verification for the one photo.
        assertTrue(verifications().single().contains("\"state\":\"confirmed\""))
        // The backup page shows the state and the count; the review page then finishes the walkthrough.
        click(fc(app, "cancel"))
        // "1 " plus the verified label matches the count line by substring.
        waitFor(fc(app, "backup_state_ready")); waitFor("1 " + fc(app, "backup_verified"))
        compose.onNodeWithTag("backup-save").performScrollTo().performClick()
        click(fc(app, "setup_finish"))
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("home:greeting").fetchSemanticsNodes().isNotEmpty() }
        // The done flag is stored per account; the key ends in milo's account number 2.
        assertTrue(prefs.getBoolean("onboarded-2", false))
    }

    @Test fun wifiOnlyAndChargingOnlyHoldTheBackupBack() {
        photo("IMG_0002.jpg")
        signedIn("milo", "milo-member-pass")
        // Metered now, while the backup is started with wifi = true below.
        network(unmetered = false)
        CameraBackup.start(app, 2, wifi = true, charging = false, existing = true)
        // The worker itself declines on a metered network: it returns retry, records phase "wifi"
        // and uploads nothing.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals("wifi", prefs.getString("phase", null))

        network(unmetered = true)
        // Restarted with charging also required, this time on an unmetered network.
        CameraBackup.start(app, 2, wifi = true, charging = true, existing = true)
        // The battery reports not charging, so only the charging check can hold the run back.
        shadowOf(app.getSystemService(BatteryManager::class.java)!!).setIsCharging(false)
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals("charging", prefs.getString("phase", null))
        // Neither held run sent anything to the server.
        assertEquals(0, uploads())

        shadowOf(app.getSystemService(BatteryManager::class.java)!!).setIsCharging(true)
        // With both conditions met, the same photo goes through on this run.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(1, uploads())
    }

    @Test fun aVerificationMismatchKeepsThePhoneCopyUnsafeUntilRetryNow() {
        val bytes = photo("IMG_0003.jpg")
        signedIn("milo", "milo-member-pass")
        // Something else of the same size already stands under the photo's name on the server.
        val stored = File(cameraFolder("milo").apply { mkdirs() }, "camera-${sha256(bytes)}.jpg")
        // Zero bytes of the same length. The upload target already holds different content, so the
        // server's hash check cannot confirm it.
        stored.writeBytes(ByteArray(bytes.size))
        CameraBackup.start(app, 2, wifi = true, charging = false, existing = true)
        // A mismatch ends in retry, not failure, with phase "retry" and the verification error
        // text saved for the status screen.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals("retry", prefs.getString("phase", null))
        assertEquals(fc(app, "backup_verification_error"), prefs.getString("last_error", null))
        assertTrue(verifications().single().contains("\"state\":\"mismatch\""))
        // The first value the stats flow emits for account 2.
        val stats = runBlocking { CameraBackupDb.get(app).originals().stats(2).first() }
        // Nothing is counted verified, and the photo stays pending, so the phone copy is not
        // treated as backed up.
        assertEquals(0L to 1L, stats.verified to stats.pending)

        // With the stray file gone, "retry now" sends the photo and the server confirms it.
        stored.delete()
        // retry queues a separate unique work, "camera-backup-now", checked on the next line.
        CameraBackup.retry(app, 2)
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("camera-backup-now").get().isNotEmpty())
        // The worker is run directly again instead of through that queued work.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The server now holds the photo's real bytes under the same name.
        assertArrayEquals(bytes, stored.readBytes())
        assertEquals("ready", prefs.getString("phase", null))
    }

    @Test fun anotherAccountSignedInStopsTheBackup() {
        photo("IMG_0004.jpg")
        // Dana is account 1, so the session the worker finds does not belong to the account the
        // backup was started for.
        signedIn("dana", "dana-admin-pass")
        // Backup was set up by milo (account 2); dana is signed in now.
        CameraBackup.start(app, 2, wifi = true, charging = false, existing = true)
        // failure rather than retry: the work does not come back for an account mismatch.
        assertEquals(ListenableWorker.Result.failure(), runWorker())
        assertEquals("account", prefs.getString("phase", null))
        // Asked for account 1, the waiting reason is "account" too.
        assertEquals("account", CameraBackup.waiting(app, 1))
        assertEquals(0, uploads())
        // Either dana has no camera folder, or it is empty.
        assertFalse(cameraFolder("dana").exists() && cameraFolder("dana").list()!!.isNotEmpty())
    }

    @Test fun photosAlreadyBackedUpAreNotSentAgain() {
        photo("IMG_0005.jpg")
        signedIn("milo", "milo-member-pass")
        CameraBackup.start(app, 2, wifi = true, charging = false, existing = true)
        // The first run sends IMG_0005.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // A second photo is added between runs.
        photo("IMG_0006.jpg")
        // The second run must send only IMG_0006; counts of 2 below (not 3) show IMG_0005 was
        // skipped.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(2, uploads())
        assertEquals(2, verifications().size)
        assertEquals(2, cameraFolder("milo").list()!!.size)
    }
}

/**
 * The phone's MediaStore as the backup queries it: an images and a video table with MediaStore's
 * column names, filled by the test (the items' bytes are registered with the resolver).
 */
class PhoneMedia : ContentProvider() {
    /**
     * An in-memory database created in onCreate, so each new provider instance starts with empty
     * tables.
     */
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path gives SQLite's in-memory database; its rows last only as long as this
        // provider object.
        db = SQLiteDatabase.create(null)
        // Both tables share one schema. The defaults make rows from photo(), which sets none of
        // these columns, read as generation 1, not pending and not trashed.
        for (table in listOf("images", "video")) db.execSQL(
            "CREATE TABLE $table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, _size INTEGER, " +
                "date_added INTEGER, date_modified INTEGER, generation_modified INTEGER DEFAULT 1, relative_path TEXT, " +
                "bucket_id TEXT, bucket_display_name TEXT, is_pending INTEGER DEFAULT 0, is_trashed INTEGER DEFAULT 0, " +
                "datetaken INTEGER)",
        )
        // True tells the framework the provider started.
        return true
    }

    // content://media/external/images/media[/id]
    private fun table(uri: Uri) = uri.pathSegments[1]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot bind
        // with the id clause. A fourth segment is an id, e.g. …/images/media/7 gives "_id=7";
        // toLong throws on anything non-numeric.
        val where = listOfNotNull(selection?.let { "($it)" }, uri.pathSegments.getOrNull(3)?.let { "_id=${it.toLong()}" })
        // With neither a selection nor an id the WHERE is null, and the whole table is returned.
        return db.query(table(uri), projection, where.joinToString(" AND ").ifEmpty { null }, args, null, null, sort)
    }

    /**
     * The new row id is appended to the insert URI, e.g. row 1 gives …/images/media/1, the URI
     * photo() registers a stream for. SQLite returns -1 for a failed insert, which would be
     * appended as is.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    /**
     * Every item reports image/jpeg, video rows included.
     */
    override fun getType(uri: Uri): String = "image/jpeg"
    /**
     * Updates and deletes change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
