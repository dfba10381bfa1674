/*
 * Adapts a per-element content-type function to take an index; an out-of-range index throws.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private class ItemContentTypeMapperSet3(
    private val contentType: (JsonElement) -> Any?,
    private val items: List<JsonElement>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
