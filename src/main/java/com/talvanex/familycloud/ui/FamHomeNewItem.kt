package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvanex.familycloud.core.Me
import kotlinx.serialization.json.JsonElement

private class FamHomeNewItem(
    private val vm: AppViewModel,
    private val me: Me,
    private val preview: Boolean,
    private val detail: (String, JsonElement) -> Unit,
    private val navigate: (Destination) -> Unit
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The trailing action always opens Destination.VIDEOS; preview is passed as is, not
        // negated.
        HomeNew(vm, me, preview, detail) { navigate(Destination.VIDEOS) }
    }
}
