/*
 * Renders a shelf titled with one genre, holding the rows tagged with it, whose items open as
 * "library" on tap.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Matching is exact string equality on primitive entries; other entries never match, and the
 * filter reruns on each recomposition.
 */
internal fun GenreShelfItem(
    vm: AppViewModel,
    genre: String,
    rows: List<JsonElement>,
    open: (String, JsonElement) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    // Rows whose "genres" list contains this genre.
    val items = rows.filter { row -> rows(row, "genres").any { (it as? JsonPrimitive)?.contentOrNull == genre } }
    MediaShelf(vm, genre, items, remember(open) { { item: JsonElement -> open("library", item) } })
}
