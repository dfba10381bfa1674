/*
 * Orders entries largest first by comparing b.size against a.size.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FileEntry

class SizeDescendingComparator : Comparator<FileEntry> {
    override fun compare(a: FileEntry, b: FileEntry): Int =
        compareValues(b.size, a.size)
}
