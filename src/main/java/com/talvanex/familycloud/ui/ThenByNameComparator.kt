/*
 * Applies the base comparator first and breaks only its ties by comparing names in lowercase.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FileEntry

class ThenByNameComparator(private val base: Comparator<FileEntry>) : Comparator<FileEntry> {
    override fun compare(a: FileEntry, b: FileEntry): Int {
        val byBase = base.compare(a, b); if (byBase != 0) return byBase
        // Names differing only in case, such as "Notes" and "notes", return 0.
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
