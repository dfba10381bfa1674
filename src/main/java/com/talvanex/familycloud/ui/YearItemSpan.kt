/*
 * Adapts a per-item span lambda to the grid's index form: items[p2] is looked up, then span is
 * applied with p1 as receiver.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class YearItemSpan(
    private val span: (LazyGridItemSpanScope.(Any?) -> GridItemSpan),
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(
        p1,
        items[p2],
    )
}
