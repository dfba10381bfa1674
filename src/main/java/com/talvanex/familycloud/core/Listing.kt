/*
 * Serializable listing of file entries found at a path within a space.
 */
package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

@Serializable
data class Listing(
    val space: String,
    val path: String,
    val entries: List<FileEntry>,
)
