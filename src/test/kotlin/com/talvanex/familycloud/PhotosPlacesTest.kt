/*
 * Checks that a place's cover editor saves the frame dragged over its preview, by reading the
 * cover and frame back from the server's place object after the save.
 */
package com.talvanex.familycloud

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * A place's cover: its own class (a fresh JVM) with Robolectric's native graphics, as the
 * editor draws its frame only over a decoded preview.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosPlacesTest : PhotosDriver() {
    /**
     * Waits for the tag, then sends a real click.
     */
    private fun tap(tag: String) { waitForTag(tag); compose.onNodeWithTag(tag).performClick() }

    @Test fun aPlacesCoverIsCroppedToTheDraggedFrame() {
        val a = server.photo("a.jpg", "2024-01-01")
        val place = server.photos.places.add("Lisbon", listOf(a))
        scenario = launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        tap("nav:photos")
        tap("photos:tab:people")
        tap("photos:place-cover:Lisbon")
        waitForTag("place:crop")
        // Drags from a quarter to three quarters of the crop node's width and height.
        compose.onNodeWithTag("place:crop").performTouchInput { swipe(Offset(width * .25f, height * .25f), Offset(width * .75f, height * .75f)) }
        tap("place:save")
        compose.waitUntil(20_000) { place.cover == a }
        // Each of the four saved values must lie within 0.02 of the drag's fractions, .25, .25,
        // .75 and .75, in that order.
        place.frame.zip(listOf(.25, .25, .75, .75)).forEach { (got, want) -> assertEquals(want, got, .02) }
    }
}
