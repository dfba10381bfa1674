/*
 * Turns a per-item key lambda into an index lookup; index must lie within items.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal class JellyfinItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<JsonElement>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
