/*
 * A tap action that calls detail with "library" and the stored element.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal class HomeRecentOpenLibrary(private val detail: (String, JsonElement) -> Unit, private val id: JsonElement) : () -> Unit {
    override fun invoke() {
        detail("library", id)
    }
}
