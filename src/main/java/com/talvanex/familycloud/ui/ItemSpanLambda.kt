/*
 * Turns a per-item span function into the index-based form a lazy grid's span callback takes,
 * looking each index up in items.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanLambda(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int
    ): GridItemSpan {
        // The index must fall within items.
        return span(p1, items[p2])
    }
}
