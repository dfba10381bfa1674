package com.talvanex.familycloud.ui

// The files grid's row content type, moved here from FileItemContent.kt to stand with the other copies.
import com.talvanex.familycloud.core.FileEntry

/**
 * Index must lie within `items`; out-of-range indices throw.
 */
class ItemContentType(
    private val contentType: (List<FileEntry>) -> Any?,
    private val items: List<List<FileEntry>>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
