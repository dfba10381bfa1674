/*
 * Boolean change callback that toggles the item's id and ignores the checked value it receives.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private class ItemToggleChange(
    private val toggle: (String) -> Unit,
    private val item: JsonElement,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) = toggle(item.str("id"))
}
