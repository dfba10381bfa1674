/*
 * Maps a list index to a content type by applying the supplied function to that index's JSON
 * element.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

internal class FamAudioContentTypeAdapter(
    private val contentType: (JsonElement) -> Any?,
    private val items: List<JsonElement>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? {
        // An index outside items throws from the list lookup before contentType runs.
        return contentType(items[idx])
    }
}
