package com.talvanex.familycloud.files

import com.talvanex.familycloud.core.FileEntry

/**
 * id is the Trash folder name, path is relative to Internal storage, and size is in bytes.
 */
internal data class DeviceTrashItem(val id: String, val path: String, val size: Long) {
    /** The trashed file as a listing entry, named by the last part of its path. */
    val entry get() = FileEntry(name = path.substringAfterLast('/'), isDir = false, size = size)
}
