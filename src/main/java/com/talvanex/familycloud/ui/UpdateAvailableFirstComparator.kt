package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

// Orders entries whose "state" is "update_available" ahead of all others.
class UpdateAvailableFirstComparator<T : JsonElement> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aUpdateAvailable = a.str("state") == "update_available"
        val bUpdateAvailable = b.str("state") == "update_available"
        // Negated because false sorts before true, putting matches first; equal entries compare as
        // zero.
        return compareValues(!aUpdateAvailable, !bUpdateAvailable)
    }
}
