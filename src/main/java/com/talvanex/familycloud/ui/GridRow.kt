package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.GalleryItem

/** A merged-grid row: a month header or a single tile. */
internal sealed interface GridRow {
    data class Header(val month: String, val count: Int) : GridRow
    /**
     * Each tile is its own row, so headers and tiles share one list.
     */
    data class Tile(val item: GalleryItem, val index: Int, val lead: Boolean) : GridRow
}
