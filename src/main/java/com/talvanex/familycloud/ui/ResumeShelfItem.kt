/*
 * Returns a lazy-list item lambda showing the resumable rows in a shelf titled with the "continue"
 * string; tapping an item opens it as "library".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement

internal fun ResumeShelfItem(
    vm: AppViewModel,
    resumable: List<JsonElement>,
    open: (String, JsonElement) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    MediaShelf(vm, fc("continue"), resumable, remember(open) { { item: JsonElement -> open("library", item) } })
}
