/*
 * Maps a list index to an item key by applying the key function to the element at that index.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal class FamAudioKeyAdapter(
    private val key: (JsonElement) -> Any,
    private val items: List<JsonElement>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any {
        return key(items[idx])
    }
}
