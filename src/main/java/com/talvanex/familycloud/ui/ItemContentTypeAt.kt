/*
 * Adapts a per-element content-type function into a lookup by index into items.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private class ItemContentTypeAt(
    private val contentType: (JsonElement) -> Any?,
    private val items: List<JsonElement>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
