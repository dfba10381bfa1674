/*
 * Orders entries newest first by comparing b.mtime against a.mtime.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FileEntry

class MtimeDescendingComparator : Comparator<FileEntry> {
    override fun compare(a: FileEntry, b: FileEntry): Int =
        compareValues(b.mtime, a.mtime)
}
