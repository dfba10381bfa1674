package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

/** A single file or directory in a listing. */
@Serializable
data class FileEntry(
    val name: String,
    val isDir: Boolean,
    val size: Long = 0,
    val mtime: Double = 0.0,
    val thumb: String? = null,
    val version: String? = null,
)
