/*
 * Click action that toggles the item's id, and does nothing when no toggle is given.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal class ItemToggleClick(private val toggle: ((String) -> Unit)?, private val item: JsonElement)
    : () -> Unit {
    override fun invoke() {
        toggle?.invoke(item.str("id"))
    }
}
