/*
 * Drives the duplicates tool end to end against a StubServer, with files written under
 * Robolectric's shadow external storage. start() must run before each test: it starts the server,
 * saves its URL, registers an external dir for the storage root and grants all-files access. The
 * test then places three phone files, signs in, scans and deletes two copies through the UI. A
 * phone copy whose bytes match the cloud's file disappears while the cloud file stays. A copy the
 * cloud lacks disappears too, and leaves one entry in the app's file-trash folder.
 */
package com.talvanex.familycloud

import android.Manifest
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.fc
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The phone's photos compared with the cloud, and what may leave the phone. */
@RunWith(AndroidJUnit4::class)
class PhotosDuplicatesTest {
    /**
     * The empty rule starts no activity; compose finders work only after launchMain has run.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() {
        server = startServer(); saveServer(server.baseUrl)
        // Without a registered external dir, getExternalStorageDirectory gives phone() no usable
        // root to write under.
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }
    @After fun stop() = server.stop()

    private val storage get() = Environment.getExternalStorageDirectory()
    /**
     * Waits up to 30 s for at least one node with the tag, because onNodeWithTag fails unless
     * exactly one node matches.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Fires the node's OnClick action rather than a touch, so the node does not need to be hit on
     * screen.
     */
    private fun tap(tag: String) { waitForTag(tag); compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * Parent folders are created first; writeBytes replaces any existing file, and the File is
     * returned for later existence checks.
     */
    private fun phone(path: String, bytes: ByteArray) = File(storage, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    @Test fun aPhoneCopyTheCloudHoldsLeavesThePhoneAndAnyOtherGoesToItsTrash() {
        server.photo("cat.jpg", "2024-04-04")
        val cloud = File(server.dataDir, "spaces/home/dana/Photos/cat.jpg")
        // Same name and byte-identical content to the cloud's copy.
        val cat = phone("DCIM/Camera/cat.jpg", cloud.readBytes())
        // Two copies of a picture the cloud doesn't have.
        val a = phone("DCIM/a.jpg", byteArrayOf(1, 2, 3))
        // Shares a.jpg's bytes; only a.jpg is deleted, and this file is never checked.
        phone("Pictures/b.jpg", byteArrayOf(1, 2, 3))
        launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        tap("nav:photos")
        tap("photos:tools")
        tap("photos:duplicates")
        tap("duplicates:scan")
        // The delete tags embed this label text, so it is read once and reused for both deletions.
        val onPhone = fc(app, "photo_duplicates_device")

        tap("duplicates:delete:$onPhone:cat.jpg")
        tap("duplicates:delete-confirm")
        compose.waitUntil(20_000) { !cat.exists() }
        // Deleting the phone copy must leave the cloud's file in place.
        assertTrue(cloud.isFile)

        tap("duplicates:delete:$onPhone:a.jpg")
        tap("duplicates:delete-confirm")
        compose.waitUntil(20_000) { !a.exists() }
        // Exactly one entry: a.jpg's. cat.jpg, whose bytes the cloud holds, adds none, so the
        // count is 1 and not 2.
        assertEquals(1, File(app.getExternalFilesDir(null), "file-trash").listFiles()!!.size)
    }
}
