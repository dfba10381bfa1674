/*
 * Click action for one item: with a non-empty selection and a toggle, it toggles the item's id;
 * otherwise it passes the item to view.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal class ItemSelectClick(
    private val selected: Set<String>, private val toggle: ((String) -> Unit)?,
    private val view: (JsonElement) -> Unit, private val item: JsonElement,
) : () -> Unit {
    override fun invoke() {
        if (selected.isNotEmpty() && toggle != null) toggle(item.str("id")) else view(item)
    }
}
