/*
 * When invoked, passes the item's "id" string to the open callback.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal class OpenItemAction(private val open: (String) -> Unit, private val item: JsonElement) : () -> Unit {
    override fun invoke() = open(str(item, "id"))
}
