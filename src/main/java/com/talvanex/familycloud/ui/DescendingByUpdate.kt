/*
 * Sorts JSON elements newest first by their own top-level updatedAt.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal class DescendingByUpdate : Comparator<JsonElement> {
    override fun compare(a: JsonElement, b: JsonElement): Int {
        val right = num(b, "updatedAt")
        val left = num(a, "updatedAt")
        // The arguments are swapped, so larger values come first.
        return compareValues(right, left)
    }
}
