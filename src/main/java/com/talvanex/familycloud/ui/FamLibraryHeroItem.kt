/*
 * Renders the first row as a hero that opens it as "library" on tap; an empty rows list makes
 * first() throw.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement

internal fun FamLibraryHeroItem(
    vm: AppViewModel,
    rows: List<JsonElement>,
    open: (String, JsonElement) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    MediaHero(vm, rows.first(), fc("recent"), remember(open, rows) { { open("library", rows.first()) } })
}
