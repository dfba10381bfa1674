package com.talvanex.familycloud

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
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
import org.junit.Test
import org.junit.runner.RunWith

/** Job 26, the timeline's date picker with "load newer", and its tools menu's videos only. */
@RunWith(AndroidJUnit4::class)
class PhotosTimelineTest : PhotosDriver() {
    private fun tap(tag: String) { waitForTag(tag); compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick) }
    /** The picker's cell with [text], in its dialog. */
    private fun pick(text: String) {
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
        server.photo("last-year.jpg", "2023-11-05")
        openPhotos()
        waitForTag("photo:$may")
        tap("photos:dates")
        pick("2024")
        pick(java.time.YearMonth.of(2024, 3).format(java.time.format.DateTimeFormatter.ofPattern("MMM")))
        waitForTag("photo:$march")
        compose.waitUntil(20_000) { gone("photo:$may") }
        // The timeline starts at March; the row above it loads what is newer.
        compose.onNodeWithText(fc(app, "photos_load_newer")).performClick()
        waitForTag("photo:$may")
    }

    @Test fun videosOnlyShowsTheVideoFilesOfTheSpaces() {
        val still = server.photo("still.jpg", "2024-02-01")
        val clip = File(server.dataDir, "spaces/family/Holidays/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048) { it.toByte() }) }
        val video = server.photosOf(server.accounts.find("dana")!!).first { it.file == clip }.id
        openPhotos()
        waitForTag("photo:$still")
        tap("photos:tools")
        // The menu's item, not the navigation's Videos.
        compose.onNode(hasText(fc(app, "videos")) and hasAnyAncestor(isPopup())).performSemanticsAction(SemanticsActions.OnClick)
        waitForTag("photo:$video")
        compose.waitUntil(20_000) { gone("photo:$still") }
    }
}
