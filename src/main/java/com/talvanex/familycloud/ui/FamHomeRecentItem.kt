package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvanex.familycloud.core.Me
import kotlinx.serialization.json.JsonElement

private class FamHomeRecentItem(
    private val vm: AppViewModel,
    private val me: Me,
    private val style: FamStyle,
    private val preview: Boolean,
    private val detail: (String, JsonElement) -> Unit,
    private val fullPlayer: () -> Unit,
    private val notice: (String) -> Unit
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Unlike the space and server line items, preview passes through as is, not negated.
        HomeRecent(vm, me, style, preview, detail, fullPlayer, notice)
    }
}
