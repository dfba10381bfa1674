/*
 * Places AdminStorageExplorer in a lazy-list item and hands it the view model, the status value
 * and the browse callback. Each history selection is written into the shared person state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.FamAdminStorageExplorerItem(
    vm: AppViewModel,
    status: Remote,
    browse: (Destination) -> Unit,
    person: MutableState<Long>,
) {
    AdminStorageExplorer(
        vm,
        status.value,
        browse = browse,
        onHistory = { person.value = it },
    )
}
