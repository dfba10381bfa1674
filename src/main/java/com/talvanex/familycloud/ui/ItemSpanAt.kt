/*
 * Turns a per-element span function into one that takes an index and passes the span scope through
 * unchanged.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlinx.serialization.json.JsonElement

private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, JsonElement) -> GridItemSpan,
    private val items: List<JsonElement>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws from items[index].
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
