package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FileEntry
import kotlinx.serialization.Serializable

/**
 * Serializable view of a file entry together with the `space` and `path` it belongs to.
 */
@Serializable
public data class FileView(
    public val entry: FileEntry,
    public val space: String,
    public val path: String,
)
