package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

// Maps a list index to the content type of the item at that position.
private class FamTrashItemContentType(
    private val contentType: (JsonElement) -> Any?,
    private val items: List<JsonElement>,
) : (Int) -> Any? {
    /**
     * index must be in range; equal types let rows reuse compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
