/*
 * Shares two photos with Milo while the stub server holds its copier. The test then stops the job
 * from the Albums tab, releases the copier and retries. It ends when the server's single album
 * holds both items. holdCopies is set before the share is confirmed, so the job is still copying
 * when the stop button is used. It is cleared before retry, so the retried copy can finish.
 */
package com.talvanex.familycloud

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.ui.fc
import org.junit.Test
import org.junit.runner.RunWith

/** The share jobs: its own class (a fresh JVM), as the jobs panel polls while a copy runs. */
@RunWith(AndroidJUnit4::class)
class PhotosShareJobTest : PhotosDriver() {
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the photo's tile, then long-presses it to add it to the selection.
     */
    private fun select(id: String) { waitForTag("photo:$id"); compose.onNodeWithTag("photo:$id").performTouchInput { longClick() } }

    @Test fun aShareJobCanBeStoppedAndRetried() {
        val a = server.photo("a.jpg", "2024-01-01"); val b = server.photo("b.jpg", "2024-01-02")
        // The server holds its copier, so the job is still copying when Dana stops it.
        server.photos.holdCopies = true
        scenario = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        waitForTag("nav:photos")
        compose.onNodeWithTag("nav:photos").performClick()
        select(a); select(b)
        compose.onNodeWithTag("photos:share-selected").performClick()
        waitFor("Milo Reyes")
        // The album's name "Both" goes into the only text field; onNode fails if more than one
        // field matches.
        compose.onNode(hasSetTextAction()).performTextInput("Both")
        compose.onNodeWithText("Milo Reyes").performClick()
        compose.onNodeWithTag("photos:confirm-sharing").performClick()
        // The album exists on the server before its copy ends, and the Albums tab is opened only
        // after that.
        compose.waitUntil(20_000) { server.photos.albums.isNotEmpty() }
        compose.onNodeWithTag("photos:tab:albums").performSemanticsAction(SemanticsActions.OnClick)
        waitFor(fc(app, "photos_stop_copy"))
        compose.onNodeWithText(fc(app, "photos_stop_copy")).performSemanticsAction(SemanticsActions.OnClick)
        // The stopped state is matched by its literal text.
        waitFor("Stopped.")
        server.photos.holdCopies = false
        compose.onNodeWithText(fc(app, "retry")).performSemanticsAction(SemanticsActions.OnClick)
        // single() fails if retry made a second album, so the retry must fill the existing album
        // with 2 items.
        compose.waitUntil(20_000) { compose.waitForIdle(); server.photos.albums.single().items.size == 2 }
    }
}
