package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.GalleryItem

/** Photos screen state. [viewerIndex] defaults to -1. */
data class PhotosState(
    val items: List<GalleryItem> = emptyList(),
    val nextCursor: String? = null,
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
    val viewerIndex: Int = -1,
)
