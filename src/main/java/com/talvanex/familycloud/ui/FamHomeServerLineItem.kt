package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class FamHomeServerLineItem(
    private val vm: AppViewModel,
    private val preview: Boolean,
    private val admin: (String) -> Unit
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The flag is negated: preview passes false, a live screen passes true.
        HomeServerLine(vm, !preview, admin)
    }
}
