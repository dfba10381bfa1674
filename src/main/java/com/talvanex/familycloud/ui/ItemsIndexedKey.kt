/*
 * Adapts an (index, item) key function to an index-only one by reading items[index].
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private class ItemsIndexedKey(private val key: (Int, JsonElement) -> Any, private val items: List<JsonElement>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
