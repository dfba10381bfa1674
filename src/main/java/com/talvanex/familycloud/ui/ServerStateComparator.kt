/*
 * Compares JSON server entries by a rank taken from their state, so update candidates sort first.
 */
package com.talvanex.familycloud.ui

import kotlin.comparisons.compareValues
import kotlinx.serialization.json.JsonElement

// Orders by state: "update_available" first, then "unknown", then everything else.
class ServerStateComparator<T> : Comparator<T> {
    /**
     * Two states that both fall into rank 2 compare as 0, so a stable sort keeps their input
     * order; non-JsonElement items throw.
     */
    override fun compare(first: T, second: T): Int = compareValues(
        when ((first as JsonElement).str("state")) {
            "update_available" -> 0
            "unknown" -> 1
            else -> 2
        },
        when ((second as JsonElement).str("state")) {
            "update_available" -> 0
            "unknown" -> 1
            else -> 2
        }
    )
}
