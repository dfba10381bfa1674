/*
 * Adapts a span function, which takes the grid scope as receiver, into a (scope, index) function
 * that looks the item up in a fixed list.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpan(
    private val span: LazyGridItemSpanScope.(position: Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        span.invoke(scope, items[index])
}
