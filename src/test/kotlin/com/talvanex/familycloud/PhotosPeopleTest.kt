/*
 * Exercises the People tab against the stub server's people list. Each test seeds photos and
 * people on the server, drives the UI by tags, then polls the server's objects until the app's
 * change lands. scenario, compose, server and waitForTag come from PhotosDriver, and every test
 * assigns scenario from launchMain before signing in. The checks read mutable server state
 * (hidden, mainPhotoId, photos, all), so they are made inside compose.waitUntil rather than once
 * after a click.
 */
package com.talvanex.familycloud

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.ui.fc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** People: its own class (a fresh JVM), as these hung after the other photo tests. */
@RunWith(AndroidJUnit4::class)
class PhotosPeopleTest : PhotosDriver() {
    /**
     * The substring match lets a label with extra text around it still count.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * waitForIdle before each check lets pending recomposition and posted work run, so a change
     * started by the last click is seen.
     */
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }
    /**
     * Reads the tree once without waiting, so callers first wait for something that must show.
     */
    private fun gone(tag: String) = compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty()

    /** Signs in as Dana and opens Photos' People tab. */
    private fun openPeople() {
        scenario = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        waitForTag("nav:photos")
        compose.onNodeWithTag("nav:photos").performClick()
        waitForTag("photos:tab:people")
        compose.onNodeWithTag("photos:tab:people").performClick()
    }

    @Test fun openAPersonsPhotosHideThemAndPickTheirMainPhoto() {
        val a = server.photo("a.jpg", "2024-01-01"); val b = server.photo("b.jpg", "2024-01-02"); val c = server.photo("c.jpg", "2024-01-03")
        val person = server.photos.people.add("Leo", listOf(a, b))
        openPeople()
        waitForTag("photos:person:${person.id}")
        compose.onNodeWithTag("photos:person:${person.id}").performClick()
        // Both of Leo's photos must be shown before c's absence says anything.
        waitForTag("photo:$b"); waitForTag("photo:$a")
        // c belongs to no person, so it shows only if the grid is not limited to Leo.
        assertTrue(gone("photo:$c"))
        compose.onNodeWithTag("photos:show-person:${person.id}").performClick()
        // Leo starts visible, so one click on this toggle must set hidden on the server.
        waitUntil { person.hidden }
        compose.onNodeWithTag("photos:choose-main-photo").performClick()
        waitForTag("photo:$b")
        compose.onNodeWithTag("photo:$b").performClick()
        compose.onNodeWithTag("photos:save-main-photo").performClick()
        // b becomes the main photo, chosen among Leo's photos in the picker.
        waitUntil { person.mainPhotoId == b }
    }

    @Test fun theViewerMakesThePhotoShownTheMainPhotoOfSomeoneInIt() {
        val a = server.photo("a.jpg", "2024-01-01"); val b = server.photo("b.jpg", "2024-01-02")
        val person = server.photos.people.add("Leo", listOf(a, b))
        scenario = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        waitForTag("nav:photos")
        compose.onNodeWithTag("nav:photos").performClick()
        waitForTag("photo:$a")
        compose.onNodeWithTag("photo:$a").performClick()
        waitForTag("photo:more")
        compose.onNodeWithTag("photo:more").performClick()
        compose.onNodeWithTag("photo:main-photo").performClick()
        // The save button's tag carries the person's id; Leo is the only person in photo a.
        waitForTag("photos:viewer-main-photo-save:${person.id}")
        compose.onNodeWithTag("photos:viewer-main-photo-save:${person.id}").performClick()
        // The main photo becomes a, the photo open in the viewer, not b.
        waitUntil { person.mainPhotoId == a }
    }

    @Test fun peoplePastTheFirstHundredLoadFromTheFootersLoadMore() {
        val a = server.photo("a.jpg", "2024-01-01")
        // 0..100 is inclusive, so this adds 101 people named P000 to P100, all in photo a;
        // everyone[100] is the 101st.
        val everyone = (0..100).map { server.photos.people.add("P%03d".format(it), listOf(a)) }
        openPeople()
        waitFor(fc(app, "load_more"))
        // Before Load more is clicked, the 101st person is not composed.
        assertTrue(gone("photos:person:${everyone[100].id}"))
        compose.onNodeWithText(fc(app, "load_more")).performClick()
        // The 101st, at the end of the row of faces.
        val faces = hasScrollToKeyAction() and hasAnyAncestor(hasScrollToKeyAction())
        // performScrollToKey throws while the key is not yet in the row; runCatching turns each
        // failure into another poll.
        compose.waitUntil(20_000) { runCatching { compose.onNode(faces).performScrollToKey(everyone[100].id) }.isSuccess }
        waitForTag("photos:person:${everyone[100].id}")
    }

    @Test fun mergingPeopleReportsThoseThatCouldNotBeMerged() {
        val a = server.photo("a.jpg", "2024-01-01"); val b = server.photo("b.jpg", "2024-01-02"); val c = server.photo("c.jpg", "2024-01-03")
        val keeper = server.photos.people.add("Ana", listOf(a))
        val same = server.photos.people.add("Ana too", listOf(b))
        val gone = server.photos.people.add("Bo", listOf(c))
        openPeople()
        waitForTag("photos:organize-people")
        compose.onNodeWithTag("photos:organize-people").performClick()
        waitForTag("photos:organize-edit:${keeper.id}")
        compose.onNodeWithTag("photos:organize-edit:${keeper.id}").performClick()
        compose.onNodeWithTag("photos:merge-candidate:${same.id}").performClick()
        compose.onNodeWithTag("photos:merge-candidate:${gone.id}").performClick()
        // Someone else removes Bo after the list was read: Ana too still merges, Bo is reported.
        synchronized(server.photos.people) { server.photos.people.all.remove(gone) }
        compose.onNodeWithTag("photos:confirm-people-merge").performClick()
        waitForTag("photos:merge-error")
        waitFor(fc(app, "photos_merge_partial"))
        // keeper gains b from "Ana too"; c is not added because Bo was gone by then.
        assertEquals(setOf(a, b), keeper.photos)
        // "Ana too" is merged away and Bo was removed, so only keeper is left.
        assertEquals(listOf(keeper), server.photos.people.all)
    }
}
