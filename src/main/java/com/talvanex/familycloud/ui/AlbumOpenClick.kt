/*
 * Opens an album by passing its JSON "id" field to the callback.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private class AlbumOpenClick(private val onOpen: (String) -> Unit, private val album: JsonElement) : () -> Unit {
    override fun invoke() = onOpen(str(album, "id"))
}
