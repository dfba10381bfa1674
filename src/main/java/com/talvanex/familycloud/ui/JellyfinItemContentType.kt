/*
 * Adapts a per-item contentType lambda to an index-based one by reading items[index] first.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal class JellyfinItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<JsonElement>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
