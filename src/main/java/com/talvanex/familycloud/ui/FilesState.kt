/*
 * Holds the shown space and folder path, its entries, and loading and error status; a new state
 * starts loading.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.FileEntry

data class FilesState(
    val space: String = "home",
    val path: String = "",
    val entries: List<FileEntry> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
