/*
 * A no-argument action that opens an item's detail, passing it to the callback under "library".
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private class LibraryItemOpen(
    private val detail: (String, JsonElement) -> Unit,
    private val item: JsonElement,
) : () -> Unit {
    override fun invoke() {
        detail("library", item)
    }
}
