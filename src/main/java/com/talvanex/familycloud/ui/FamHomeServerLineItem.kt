/*
 * Adapts HomeServerLine into a lazy-list item, which callers add through AdminItem.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FamHomeServerLineItem(
    private val vm: AppViewModel,
    private val preview: Boolean,
    private val admin: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The second argument is the negation of preview: false in preview mode, true otherwise.
        HomeServerLine(vm, !preview, admin)
    }
}

@Composable internal fun LazyItemScope.AdminItem(vm: AppViewModel, preview: Boolean, admin: (String) -> Unit) =
    FamHomeServerLineItem(vm, preview, admin)(this)
