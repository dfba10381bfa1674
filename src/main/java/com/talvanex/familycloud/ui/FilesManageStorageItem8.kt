/*
 * Shows the device duplicates tool row; tapping it sets screen to device-duplicates.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talvanex.familycloud.R

@Composable
internal fun LazyItemScope.FilesManageDeviceDuplicatesCard(
    screen: MutableState<String?>,
    deviceDuplicateCount: MutableState<Int?>,
    context: Context
) {
    // A null count shows the hint text; otherwise the count both picks the plural form and fills
    // its placeholder, so 1 and 3 can read differently.
    StorageToolRow(
        fc("files_duplicate_files"),
        deviceDuplicateCount.value?.let { context.resources.getQuantityString(R.plurals.fa_files_matching_count, it, it) }
            ?: fc("files_device_duplicate_hint"),
        FcIcons.copy,
        "storage:device-duplicates"
    ) { screen.value = "device-duplicates" }
}
