/*
 * Adapts HomeSpace into a lazy-list item: StorageItem builds a FamHomeSpaceItem and invokes it
 * with its receiver. Both mutable states belong to the caller and are shared: storageRevision is
 * read here and storageCategory is written here.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.Me

internal class FamHomeSpaceItem(
    private val vm: AppViewModel,
    private val me: Me,
    private val preview: Boolean,
    private val storageCategory: MutableState<String?>,
    private val storageRevision: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading intValue during composition makes this item recompose whenever storageRevision
        // changes. The negated preview flag goes in as the fourth argument.
        HomeSpace(vm, me, storageRevision.intValue, !preview) {
            // The category that HomeSpace reports is stored in the shared state, where the caller
            // can read it.
            storageCategory.value = it
        }
    }
}

@Composable internal fun LazyItemScope.StorageItem(vm: AppViewModel, me: Me, preview: Boolean, storageCategory: MutableState<String?>, storageRevision: MutableIntState) =
    FamHomeSpaceItem(vm, me, preview, storageCategory, storageRevision)(this)
