/*
 * Returns a lazy-list item lambda showing all rows in a shelf titled with the "recent" string;
 * tapping an item opens it as "library".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement

internal fun RecentShelfItem(
    vm: AppViewModel,
    rows: List<JsonElement>,
    open: (String, JsonElement) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    MediaShelf(vm, fc("recent"), rows, remember(open) { { item: JsonElement -> open("library", item) } })
}
