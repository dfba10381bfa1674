/*
 * Tests the timeline's date picker with its load-newer row, the grid's return to the photo last
 * shown in the viewer, a thumbnail that is made late, and the tools menu's videos-only view. Each
 * test seeds the stub server, then openPhotos assigns scenario and signs in as dana. scenario,
 * compose, server and waitForTag come from PhotosDriver. Waits are bounded per step at 12 to 20 s,
 * and absence is checked with gone only after a positive wait, since gone does not wait.
 */
package com.talvanex.familycloud

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.photosOf
import com.talvanex.familycloud.ui.fc
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The timeline's date picker with "load newer", and its tools menu's videos only. */
@RunWith(AndroidJUnit4::class)
class PhotosTimelineTest : PhotosDriver() {
    /**
     * Fires the OnClick action, so the node does not need to be hit on screen.
     */
    private fun tap(tag: String) { waitForTag(tag); compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick) }
    /** The picker's cell with [text], in its dialog. */
    private fun pick(text: String) {
        // Limited to the dialog's nodes, so a month header in the grid with the same text is not
        // matched.
        val cell = hasText(text) and hasAnyAncestor(isDialog())
        compose.waitUntil(15_000) { compose.onAllNodes(cell).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(cell).performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun gone(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty()

    private fun openPhotos() {
        scenario = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        tap("nav:photos")
        waitForTag("photos:screen")
    }

    @Test fun aMonthPickedInTheDatePickerShowsItsPhotosAndNewerOnesLoadAboveThem() {
        val march = server.photo("march.jpg", "2024-03-10")
        val may = server.photo("may.jpg", "2024-05-02")
        // A photo from 2023 gives the picker a second year.
        server.photo("last-year.jpg", "2023-11-05")
        openPhotos()
        waitForTag("photo:$may")
        tap("photos:dates")
        pick("2024")
        // The three-letter month name comes from the JVM's default locale, for example "Mar" in
        // English.
        pick(java.time.YearMonth.of(2024, 3).format(java.time.format.DateTimeFormatter.ofPattern("MMM")))
        waitForTag("photo:$march")
        // May is newer than the month picked, so its tile leaves the grid.
        compose.waitUntil(20_000) { gone("photo:$may") }
        // The timeline starts at March; the row above it loads what is newer.
        compose.onNodeWithText(fc(app, "photos_load_newer")).performClick()
        waitForTag("photo:$may")
    }

    @Test fun closingTheViewerFarDownTheTimelineBringsTheGridToThatPhoto() {
        // 40 photos dated one day apart, counting back from 2024-06-30, so ids[0] is dated June 30
        // and ids[35] is dated May 26.
        val ids = (0 until 40).map { server.photo("p$it.jpg", java.time.LocalDate.of(2024, 6, 30).minusDays(it.toLong()).toString()) }
        openPhotos()
        tap("photo:${ids[0]}")
        waitForTag("photo:viewer")
        // The 36th tile is not composed while the grid is at the top.
        assertTrue(gone("photo:${ids[35]}"))
        // Swiped through to the 36th photo, then closed.
        compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(hasTestTag("photo:viewer"))).performScrollToIndex(35)
        // The viewer shows p35.jpg's name once the pager has settled there.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("p35.jpg") and hasAnyAncestor(hasTestTag("photo:viewer"))).fetchSemanticsNodes().isNotEmpty() }
        tap("photo:close")
        // The viewer closes and the 36th tile is composed.
        compose.waitUntil(20_000) { gone("photo:viewer") && !gone("photo:${ids[35]}") }
        // The tile must be on screen, not merely composed.
        compose.onNodeWithTag("photo:${ids[35]}").assertIsDisplayed()
    }

    @Test fun aPendingThumbnailShowsOnceTheServerHasMadeIt() {
        val id = server.photo("new.jpg", "2024-04-04")
        // While the id is in makingThumbs, the server has no thumbnail for it.
        server.photos.makingThumbs += id
        openPhotos()
        waitForTag("photo:$id")
        // The tile carries the file name as its description only once its image shows.
        val image = hasTestTag("photo:$id") and hasContentDescription("new.jpg")
        assertTrue(compose.onAllNodes(image).fetchSemanticsNodes().isEmpty())
        server.photos.makingThumbs -= id
        // The poll runs every 3 s; the timeline's idle reload would come only after 15 s.
        compose.waitUntil(12_000) { compose.onAllNodes(image).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun videosOnlyShowsTheVideoFilesOfTheSpaces() {
        val still = server.photo("still.jpg", "2024-02-01")
        // A 2048-byte mp4 in the family space's Holidays folder.
        val clip = File(server.dataDir, "spaces/family/Holidays/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048) { it.toByte() }) }
        // The video's id is found by matching its file among dana's photos.
        val video = server.photosOf(server.accounts.find("dana")!!).first { it.file == clip }.id
        openPhotos()
        waitForTag("photo:$still")
        tap("photos:tools")
        // The menu's item, not the navigation's Videos.
        compose.onNode(hasText(fc(app, "videos")) and hasAnyAncestor(isPopup())).performSemanticsAction(SemanticsActions.OnClick)
        waitForTag("photo:$video")
        // The still photo leaves the grid once only videos are shown.
        compose.waitUntil(20_000) { gone("photo:$still") }
    }
}
