package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

/** Keys a lazy-list row by the key of the item at its index. */
class FamAudioAcquireItemKey(
    private val items: List<JsonElement>,
    private val key: (JsonElement) -> Any,
) : (Int) -> Any {
    /**
     * The index must be within items, or an IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
