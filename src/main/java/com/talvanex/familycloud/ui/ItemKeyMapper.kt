/*
 * Turns a per-element key function into an index lookup; keys are never null.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private class ItemKeyMapper(
    private val key: (JsonElement) -> Any,
    private val items: List<JsonElement>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
