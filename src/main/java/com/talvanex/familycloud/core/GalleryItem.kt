package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

/** One gallery entry. */
@Serializable
data class GalleryItem(
    val id: String,
    val kind: String,
    val takenAt: Double? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationS: Double? = null,    // duration in seconds
    val thumb: String,
    val name: String = "",
    val fromCamera: Boolean = false,
)
