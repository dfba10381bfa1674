package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

// Maps a list index to the key of the item at that position.
private class FamTrashItemKey(
    private val key: (JsonElement) -> Any,
    private val items: List<JsonElement>,
) : (Int) -> Any {
    /**
     * index must be in range; Compose requires keys unique across items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
