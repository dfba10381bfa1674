package com.talvanex.familycloud.files

/**
 * id is the Trash folder name, path is relative to Internal storage, and size is in bytes.
 */
internal data class DeviceTrashItem(val id: String, val path: String, val size: Long)
