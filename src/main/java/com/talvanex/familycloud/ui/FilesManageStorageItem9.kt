/*
 * Shows the device trash tool row with an empty subtitle; tapping it sets screen to device-trash.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.FilesManageDeviceTrashCard(screen: MutableState<String?>) {
    StorageToolRow(
        fc("trash_title"),
        "",
        FcIcons.trash,
        "storage:device-trash"
    ) { screen.value = "device-trash" }
}
