package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Adapts a per-item span function to the index-based form the lazy grid asks for.
 */
private class ItemSpanLookup(
    /** Computes the span of an item. */
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    /** The items being looked up. */
    private val items: List<Any>,
) : LazyGridItemSpanScope.(index: Int) -> GridItemSpan {
    /**
     * An index outside items throws rather than yielding a default span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = scope.span(items[index])
}
