/*
 * Adapts HomeNew into a lazy-list item. NewItem builds a FamHomeNewItem and calls it with its own
 * LazyItemScope, passing the view model, user, preview flag and detail callback through unchanged.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvanex.familycloud.core.Me
import kotlinx.serialization.json.JsonElement

internal class FamHomeNewItem(
    private val vm: AppViewModel,
    private val me: Me,
    private val preview: Boolean,
    private val detail: (String, JsonElement) -> Unit,
    private val navigate: (Destination) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The trailing lambda fixes the target to Destination.VIDEOS, so from here navigate is
        // only called with that value.
        HomeNew(vm, me, preview, detail) { navigate(Destination.VIDEOS) }
    }
}

@Composable internal fun LazyItemScope.NewItem(vm: AppViewModel, me: Me, preview: Boolean, detail: (String, JsonElement) -> Unit, navigate: (Destination) -> Unit) =
    FamHomeNewItem(vm, me, preview, detail, navigate)(this)
