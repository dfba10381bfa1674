/*
 * Covers the Photos screen end to end, with a stub server started fresh for each test and stopped
 * after it. Each test seeds server files or albums, signs in as dana through openPhotos, drives
 * the UI by tags and labels, then polls server state or files under its data dir. The wait helpers
 * share a 20 s limit, and waitUntil idles compose before each check so that the last click has
 * taken effect. Tags such as photo:<id>, photos:album:<id> and storage:resource:trash:<name> are
 * built from server ids, which lets each tile be found on its own. The last tests check the rules:
 * a wrong hidden password is refused, the hidden grant expires, and a trash request on a changed
 * file is refused.
 */
package com.talvanex.familycloud

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.stubs.photosOf
import com.talvanex.familycloud.ui.fc
import android.os.Looper
import java.io.File
import java.time.Duration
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
import android.Manifest
import android.content.ContentValues
import android.provider.MediaStore

/** The timeline and viewer, albums, sharing, hidden photos, trash, saving and phone photos. */
@RunWith(AndroidJUnit4::class)
class PhotosTest {
    /**
     * The empty rule starts no activity; each test's openPhotos launches one.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() { server = startServer(); saveServer(server.baseUrl) }
    @After fun stop() = server.stop()

    /**
     * Looked up on every access; !! fails the test at once if there is no account named dana.
     */
    private val dana get() = server.accounts.find("dana")!!
    /**
     * mkdirs runs on every access, so paths under dana's home can be used before any photo lands
     * there.
     */
    private val home get() = File(server.dataDir, "spaces/home/dana").apply { mkdirs() }

    /**
     * Waits for at least one node, because onNodeWithTag fails unless exactly one matches.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    /**
     * A substring match, so the text may sit inside a longer label.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }
    /**
     * Reads the tree once without waiting; it is only meaningful after a positive wait.
     */
    private fun gone(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty()

    /** Signs in as Dana and opens Photos from the navigation bar. */
    private fun openPhotos() = launchMain().also {
        // also returns launchMain's result, which the upload test uses to call pick on it.
        compose.signInWith("dana", "dana-admin-pass")
        waitForTag("nav:photos")
        compose.onNodeWithTag("nav:photos").performClick()
        // photos:screen must show before any test looks for tiles or tabs.
        waitForTag("photos:screen")
    }

    /** Taps by the node's click action: a touch can land on the bar laid over the page while it settles. */
    private fun tap(tag: String) { waitForTag(tag); compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick) }
    /** Long-presses a photo into the selection, again if the press got lost, until [bar]'s button shows. */
    private fun select(id: String, bar: String = "photos:hide-selected") {
        waitForTag("photo:$id")
        fun shown() = compose.onAllNodesWithTag(bar).fetchSemanticsNodes().isNotEmpty()
        // The || stops further presses once the bar's button shows; otherwise each round
        // long-presses, idles and checks again.
        compose.waitUntil(20_000) { shown() || run { compose.onNodeWithTag("photo:$id").performTouchInput { longClick() }; compose.waitForIdle(); shown() } }
    }
    /** The dialog's own button, not the bar button that opened it. */
    private fun confirm(text: String) =
        compose.onNode(hasText(text) and hasClickAction() and !hasTestTag("photos:hide-selected")).performClick()

    @Test fun timelineGroupsByMonthAndOpensTheViewer() {
        val march = server.photo("beach.jpg", "2024-03-10")
        val may = server.photo("garden.jpg", "2024-05-02")
        openPhotos()
        waitForTag("photo:$may")
        // Month headers for both photos' dates.
        waitFor("March 2024"); waitFor("May 2024")
        compose.onNodeWithTag("photo:$march").performClick()
        waitForTag("photo:viewer")
        waitFor("beach.jpg")
        compose.onNodeWithTag("photo:close").performClick()
        waitUntil { gone("photo:viewer") }
    }

    @Test fun removePhotosFromAnAlbumThenDeleteIt() {
        val a = server.photo("a.jpg", "2024-01-01"); val b = server.photo("b.jpg", "2024-01-02")
        // Album Trip for dana, holding a and b in that order.
        val album = server.photos.createAlbum("Trip", dana.id, listOf(a, b))
        openPhotos()
        // A tap on the tab can be lost while the timeline settles; the tab is tapped until the album shows.
        compose.waitUntil(20_000) { tap("photos:tab:albums"); compose.onAllNodesWithTag("photos:album:${album.id}").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("photos:album:${album.id}").performClick()
        select(a, "photos:remove-selected")
        compose.onNodeWithTag("photos:remove-selected").performClick()
        // The bar button and the dialog button share this label; the tag filter picks the
        // dialog's.
        compose.onNode(hasText(fc(app, "photos_remove_selected")) and hasClickAction() and !hasTestTag("photos:remove-selected")).performClick()
        // items must equal the list [b] exactly, and a's tile must leave the album view.
        waitUntil { album.items == listOf(b) && gone("photo:$a") }
        compose.onNodeWithTag("photos:delete-album").performClick()
        compose.onNode(hasText(fc(app, "photos_remove_album")) and hasClickAction() and !hasTestTag("photos:delete-album")).performClick()
        waitUntil { server.photos.albums.isEmpty() }
        // The empty state shows once the last album is gone.
        waitForTag("photos:no-albums")
    }

    @Test fun anAlbumLeftByItsBackButtonTakesNoSelectionToTheNext() {
        val a = server.photo("a.jpg", "2024-01-01"); val b = server.photo("b.jpg", "2024-01-02")
        val trip = server.photos.createAlbum("Trip", dana.id, listOf(a))
        val garden = server.photos.createAlbum("Garden", dana.id, listOf(b))
        openPhotos()
        compose.waitUntil(20_000) { tap("photos:tab:albums"); compose.onAllNodesWithTag("photos:album:${trip.id}").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("photos:album:${trip.id}").performClick()
        select(a, "photos:remove-selected")
        // The back button has no tag, so it is found by label and click action.
        compose.onNode(hasText(fc(app, "back")) and hasClickAction()).performClick()
        waitForTag("photos:album:${garden.id}")
        compose.onNodeWithTag("photos:album:${garden.id}").performClick()
        waitForTag("photo:$b")
        // The remove button shows only while photos are selected, so its absence means the
        // selection from Trip did not carry over.
        assertTrue(gone("photos:remove-selected"))
    }

    @Test fun hideAPhotoThenUnlockAndRestoreIt() {
        val keep = server.photo("keep.jpg", "2024-02-01"); val secret = server.photo("secret.jpg", "2024-02-02")
        openPhotos()
        select(secret)
        compose.onNodeWithTag("photos:hide-selected").performClick()
        confirm(fc(app, "photos_move_hidden"))
        // The server lists secret as hidden for dana, and the timeline drops its tile.
        waitUntil { secret in server.photos.hiddenOf(dana.id) && gone("photo:$secret") }
        compose.onNodeWithTag("photo:$keep").assertExists()
        tap("photos:tab:hidden")
        // Dana's account password unlocks the hidden set.
        compose.onNodeWithTag("photos:hidden-password").performTextInput("dana-admin-pass")
        compose.onNodeWithTag("photos:unlock-hidden").performClick()
        waitForTag("photo:$secret")
        // In the hidden library the selection bar shows restore-hidden rather than hide-selected.
        select(secret, "photos:restore-hidden")
        compose.onNodeWithTag("photos:restore-hidden").performClick()
        compose.onNode(hasText(fc(app, "photos_restore_hidden")) and hasClickAction() and !hasTestTag("photos:restore-hidden")).performClick()
        waitUntil { server.photos.hiddenOf(dana.id).isEmpty() }
    }

    @Test fun viewerSavesIntoMyFilesAndMovesToTheTrash() {
        val id = server.photo("cat.jpg", "2024-04-04")
        openPhotos()
        waitForTag("photo:$id")
        compose.onNodeWithTag("photo:$id").performSemanticsAction(SemanticsActions.OnClick)
        waitForTag("photo:more")
        compose.onNodeWithTag("photo:more").performClick()
        compose.onNodeWithTag("photo:save").performClick()
        // Photos/cat.jpg already exists, so the saved copy lands as "cat (2).jpg".
        waitUntil { File(home, "Photos/cat (2).jpg").isFile }
        compose.onNodeWithTag("photo:more").performClick()
        compose.onNodeWithTag("photo:trash").performClick()
        compose.onNodeWithTag("photo:trash-confirm").performClick()
        // Only the original cat.jpg is checked; the saved copy is left where it is.
        waitUntil { !File(home, "Photos/cat.jpg").exists() && gone("photo:viewer") }
        // single() requires exactly one entry in dana's trash folder; its name keys the trash
        // row's tag.
        val slot = File(server.dataDir, "trash/dana").listFiles()!!.single()
        // The tools menu's trash lists it, and restoring puts it back in Photos.
        tap("photos:tools")
        compose.onNodeWithText(fc(app, "trash")).performClick()
        waitForTag("storage:resource:trash:${slot.name}")
        // The restore button is matched only inside that trash row.
        compose.onNode(hasText(fc(app, "restore")) and hasAnyAncestor(hasTestTag("storage:resource:trash:${slot.name}"))).performSemanticsAction(SemanticsActions.OnClick)
        waitUntil { File(home, "Photos/cat.jpg").isFile }
    }

    @Test fun theViewerSharesThePhotoShown() {
        val id = server.photo("cat.jpg", "2024-04-04")
        forgetFileProviderRoots()
        openPhotos()
        tap("photo:$id")
        waitForTag("photo:viewer")
        compose.onNode(hasText(fc(app, "file_share")) and hasAnyAncestor(hasTestTag("photo:viewer"))).performClick()
        var chooser: android.content.Intent? = null
        // nextStartedActivity returns null until an activity has been started, so the check polls;
        // chooser is assigned inside the lambda.
        waitUntil { chooser = shadowOf(app).nextStartedActivity; chooser != null }
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser!!.action)
        // The class-typed getParcelableExtra form; !! fails the test if the chooser wraps no
        // intent.
        val send = chooser!!.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!
        // The share sheet is handed the photo's original, as fetched into the exports folder.
        assertTrue(send.getParcelableExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.toString().endsWith("/cat.jpg"))
        // The file handed over must be byte-identical to the server's photo.
        assertArrayEquals(File(home, "Photos/cat.jpg").readBytes(), File(app.cacheDir, "exports/cat.jpg").readBytes())
    }

    @Test fun uploadFromThePhotosPageLandsInMyFilesPhotos() {
        // An 8x8 RGB image encoded as JPEG with the JVM's ImageIO, so the bytes form a real image
        // file.
        val bytes = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val main = openPhotos()
        tap("photos:upload")
        main.pick(phoneFile("snap.jpg", bytes))
        // Queued only once the Photos folder is there; a drain let go before that finds nothing.
        waitFor("1 upload started.")
        // The queue is drained only after the started message, since a drain before that finds
        // nothing.
        compose.drainUploads()
        val landed = File(home, "Photos/snap.jpg")
        // The length check waits for the whole file before its bytes are compared.
        waitUntil { landed.isFile && landed.length() == bytes.size.toLong() }
        assertArrayEquals(bytes, landed.readBytes())
    }

    @Test fun shareCopiesOfSelectedPhotosWithAFamilyMember() {
        val a = server.photo("a.jpg", "2024-01-01")
        val milo = server.accounts.find("milo")!!
        openPhotos()
        select(a)
        compose.onNodeWithTag("photos:share-selected").performClick()
        waitFor("Milo Reyes")
        compose.onNode(hasSetTextAction()).performTextInput("For Milo")
        compose.onNodeWithText("Milo Reyes").performClick()
        compose.onNodeWithTag("photos:confirm-sharing").performClick()
        // Polled by the name typed and one item, since the album is made before its copy is in.
        waitUntil { server.photos.albums.any { it.name == "For Milo" && it.items.size == 1 } }
        val album = server.photos.albums.single()
        // Only Milo is a viewer.
        assertEquals(setOf(milo.id), album.viewers)
        // The album holds the copy in the family space, which Milo's timeline reaches too.
        assertTrue(server.photosOf(milo).any { it.id == album.items[0] && it.space == "family" })
    }

    @Test fun manageWhoSharesAnAlbumAndAsWhat() {
        val a = server.photo("a.jpg", "2024-01-01")
        val album = server.photos.createAlbum("Trip", dana.id, listOf(a))
        val milo = server.accounts.find("milo")!!
        openPhotos()
        // A tap on the tab can be lost while the timeline settles; the tab is tapped until the album shows.
        compose.waitUntil(20_000) { tap("photos:tab:albums"); compose.onAllNodesWithTag("photos:album:${album.id}").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("photos:album:${album.id}").performClick()
        waitForTag("photos:manage-sharing")
        compose.onNodeWithTag("photos:manage-sharing").performClick()
        waitFor("Milo Reyes")
        compose.onNodeWithText("Milo Reyes").performClick()
        compose.onNodeWithTag("photos:confirm-sharing").performClick()
        waitUntil { album.viewers == setOf(milo.id) }
    }

    @Test fun phonePhotosShowWhichAreBackedUp() {
        server.photo("sea.jpg", "2024-06-01")
        // Registers PhoneMedia as the provider for the MediaStore authority in this test.
        Robolectric.setupContentProvider(PhoneMedia::class.java, MediaStore.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // The phone holds a copy of sea.jpg and one photo the cloud lacks.
        for ((name, bytes) in listOf("sea.jpg" to File(home, "Photos/sea.jpg").readBytes(), "only-here.jpg" to ByteArray(5000) { it.toByte() })) {
            val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                // The declared size equals the byte count; DATE_MODIFIED is a fixed number of
                // seconds.
                put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.SIZE, bytes.size.toLong()); put(MediaStore.MediaColumns.DATE_MODIFIED, 1_700_000_000L)
            })!!
            // Reads of this uri are served from the in-memory bytes.
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        }
        openPhotos()
        tap("photos:tab:phone")
        waitForTag("phone-photos:grid")
        // Searches the unmerged tree, where the badge is its own node; exactly 1 badge is
        // expected, for sea.jpg.
        waitUntil { compose.onAllNodesWithTag("phone-photos:backed-up", useUnmergedTree = true).fetchSemanticsNodes().size == 1 }
    }

    // ---- rules ----

    @Test fun hiddenPhotosRefuseAWrongPasswordAndLockWhenTheGrantRunsOut() {
        val secret = server.photo("secret.jpg", "2024-02-02")
        // Hidden directly on the server, so the test starts with a locked hidden set.
        server.photos.hiddenOf(dana.id) += secret
        // Unlock grants last 3 s.
        server.photos.grantMs = 3_000
        openPhotos()
        tap("photos:tab:hidden")
        compose.onNodeWithTag("photos:hidden-password").performTextInput("not-the-password")
        compose.onNodeWithTag("photos:unlock-hidden").performClick()
        // A wrong password leaves the library locked and shows this text.
        waitFor("That password is not right.")
        compose.onNodeWithTag("photos:hidden-password").performTextInput("dana-admin-pass")
        compose.onNodeWithTag("photos:unlock-hidden").performClick()
        waitForTag("photo:$secret")
        // The grant's end locks the set again, in the app and on the server: the server's clock is
        // real, the app's timer runs on the main looper's.
        Thread.sleep(3_100)
        // Advances the paused main looper by 4 s, past the app's 3 s timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // The library leaves and the password field returns.
        waitUntil { gone("photos:hidden-library") && compose.onAllNodesWithTag("photos:hidden-password").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun trashingAPhotoThatChangedSinceItWasShownIsRefused() {
        val id = server.photo("dog.jpg", "2024-04-04")
        openPhotos()
        waitForTag("photo:$id")
        compose.onNodeWithTag("photo:$id").performClick()
        waitForTag("photo:more")
        // Someone edits the file on the server after the app read its version.
        File(home, "Photos/dog.jpg").appendBytes(byteArrayOf(0))
        compose.onNodeWithTag("photo:more").performClick()
        compose.onNodeWithTag("photo:trash").performClick()
        compose.onNodeWithTag("photo:trash-confirm").performClick()
        // The refusal shows as a partial-trash message.
        waitFor(fc(app, "photos_trash_partial"))
        assertTrue(File(home, "Photos/dog.jpg").isFile)
        // No trash folder is made for dana at all.
        assertFalse(File(server.dataDir, "trash/dana").exists())
    }
}
