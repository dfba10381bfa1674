/*
 * Draws the first row as a grid hero that opens that same row under "library" when tapped.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

private class FamLibraryHeroItem(
    private val vm: AppViewModel,
    private val rows: List<JsonElement>,
    private val open: (String, JsonElement) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        // first() throws NoSuchElementException if rows is empty.
        val f = fc("recent"); MediaHero(vm, rows.first(), f) { open("library", rows.first()) }
    }
}
