/*
 * Sorts directories before files by comparing b.isDir against a.isDir.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FileEntry

class DirFirstComparator : Comparator<FileEntry> {
    override fun compare(a: FileEntry, b: FileEntry): Int =
        compareValues(b.isDir, a.isDir)
}
