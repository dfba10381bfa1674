/*
 * Shows two filter chips that switch between cloud-box and device storage. The chips' selected
 * state is read from cloud, while a click only writes preferCloud. The selection therefore follows
 * a click only when the caller rebuilds this item with a new cloud value.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * cloud sets which chip shows as selected, and preferCloud is the shared state that the chips
 * write to.
 */
internal class StorageFilterItem(
    private val cloud: Boolean,
    private val preferCloud: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clicking either chip sets a fixed value, so a repeated click on the selected chip
            // leaves the state unchanged.
            FilterChip(selected = cloud, onClick = { preferCloud.value = true }, label = { Text(fc("storage_cloud_box")) }, modifier = Modifier.testTag("storage:cloudbox"))
            FilterChip(selected = !cloud, onClick = { preferCloud.value = false }, label = { Text(fc("storage_device")) }, modifier = Modifier.testTag("storage:device"))
        }
    }
}
