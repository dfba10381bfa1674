/*
 * Shows the device large-files tool row, whose subtitle summarises the large device files; tapping
 * it sets screen to device-large.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.talvanex.familycloud.R

import kotlinx.serialization.json.JsonNull

@Composable
internal fun LazyItemScope.FilesManageDeviceLargeFilesCard(
    deviceLarge: Remote,
    context: Context,
    vm: AppViewModel,
    screen: MutableState<String?>
) {
    // A JsonNull value shows the threshold text; otherwise the count and bytes come from the JSON,
    // with bytes formatted by vm.formatSize.
    val detail = if (deviceLarge.value == JsonNull) fc("files_large_threshold")
    else context.getString(
        R.string.fa_files_count_size,
        num(deviceLarge.value, "count").toInt(),
        vm.formatSize(num(deviceLarge.value, "bytes").toLong())
    )
    StorageToolRow(
        fc("files_large_files"),
        detail,
        FcIcons.sort,
        "storage:device-large"
    ) { screen.value = "device-large" }
}
