package com.talvanex.familycloud.ui

import kotlin.math.abs
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

private class FamPhotosSortedByDescending : Comparator<JsonElement> {
    /**
     * Arguments are swapped so later times come first, e.g. 300.0 before 120.0; entries with no
     * usable takenAt compare equal to one another.
     */
    override fun compare(first: JsonElement, second: JsonElement): Int =
        compareValues(second.takenAtOrNegativeInfinity(), first.takenAtOrNegativeInfinity())

    // Missing, non-numeric or non-finite "takenAt" values sort last.
    private fun JsonElement.takenAtOrNegativeInfinity(): Double =
        (obj().get("takenAt") as? JsonPrimitive)?.let { takenAt ->
            takenAt.doubleOrNull?.takeIf { result -> abs(result) <= Double.MAX_VALUE }
        } ?: Double.NEGATIVE_INFINITY
}

/** Newest first by takenAt; the sort is stable, so photos taken at the same time keep their order. */
internal fun sortedPhotos(items: List<JsonElement>): List<JsonElement> = items.sortedWith(FamPhotosSortedByDescending())
@JvmName("sortedPhotosOf") internal fun List<JsonElement>.sortedPhotos(): List<JsonElement> = sortedPhotos(this)
