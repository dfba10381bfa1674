/*
 * Sorts JSON elements newest first by the updatedAt inside each element's state object.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal class DescendingByStateUpdate : Comparator<JsonElement> {
    override fun compare(a: JsonElement, b: JsonElement): Int {
        // Throws if either element has no state key.
        val right = num(obj(b)["state"]!!, "updatedAt")
        val left = num(obj(a)["state"]!!, "updatedAt")
        return compareValues(right, left)
    }
}
