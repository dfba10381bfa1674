package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

/** One page of gallery items; nextCursor, if set, leads to the next page. */
@Serializable
data class GalleryPage(
    val items: List<GalleryItem>,
    val nextCursor: String? = null,
)
