/*
 * Maps an index to the key computed for the element of items at that index.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private class ItemKeyAt(
    private val key: (JsonElement) -> Any,
    private val items: List<JsonElement>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
