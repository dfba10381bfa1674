/*
 * Adapts a span function over JSON elements to the index-based form a lazy grid calls, passing the
 * grid's span scope through unchanged.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlinx.serialization.json.JsonElement

internal class FamAudioSpanAdapter(
    private val span: (LazyGridItemSpanScope, JsonElement) -> GridItemSpan,
    private val items: List<JsonElement>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        idx: Int
    ): GridItemSpan {
        // An index outside items throws here before span runs.
        return span(scope, items[idx])
    }
}
