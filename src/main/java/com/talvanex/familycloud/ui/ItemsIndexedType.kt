/*
 * Gives every grid index a null content type, after looking up items[index].
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

@Suppress("UNUSED_VARIABLE")
private class ItemsIndexedType(private val items: List<JsonElement>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return null
    }
}
