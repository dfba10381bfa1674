/*
 * Turns an index into a key by applying key to that item. Out-of-range indexes throw.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private class PhotoPersonKeyAt(
    private val key: (JsonElement) -> Any?,
    private val items: List<JsonElement>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
