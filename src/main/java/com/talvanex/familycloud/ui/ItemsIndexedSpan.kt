/*
 * Adapts a span function that takes scope, index and item into one that takes only scope and
 * index, fetching the item from the list.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlinx.serialization.json.JsonElement

private class ItemsIndexedSpan(
    private val span: LazyGridItemSpanScope.(Int, JsonElement) -> GridItemSpan,
    private val items: List<JsonElement>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
