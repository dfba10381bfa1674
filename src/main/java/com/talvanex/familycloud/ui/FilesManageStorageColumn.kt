/*
 * Lays out the manage-storage screen as one lazy list. The identity card always appears, and the
 * filter item appears only when hasFiles is true. The cloud flag then picks the rest:
 * inventory-based overview, largest-file, duplicate and trash cards for the cloud, or the device
 * large-file, duplicate and trash cards otherwise. Tool cards share the screen state, and the
 * duplicate counts arrive as nullable state, so a card can show a hint until a count exists.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talvanex.familycloud.core.Me

@Composable
internal fun ColumnScope.FilesManageStorageColumn(
    hasFiles: Boolean,
    cloud: Boolean,
    preferCloud: MutableState<Boolean>,
    identity: Remote,
    me: Me?,
    phone: Pair<Long, Long>?,
    context: Context,
    vm: AppViewModel,
    inventory: Remote,
    screen: MutableState<String?>,
    duplicateCount: MutableState<Int?>,
    revision: MutableIntState,
    deviceLarge: Remote,
    deviceDuplicateCount: MutableState<Int?>
) {
    // Bottom padding is 16 dp plus the current bottom chrome inset, so the last card can scroll
    // clear of that overlay.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("files:manage-list"),
        contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 16.dp + LocalBottomChromeInset.current),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        if (hasFiles) {
            item { StorageFilterItem(cloud, preferCloud).invoke(this) }
        }
        item { FilesManageStorageIdentityCard(cloud, identity, me, phone, context, vm) }
        if (cloud) {
            item { FilesManageCloudOverviewCard(inventory, context, vm, screen) }
            item { with(LargestFilesItem(inventory, context, vm, screen)) { Content() } }
            item { with(DuplicateFilesItem(screen, duplicateCount, context)) { Content() } }
            item { FilesManageCloudTrashCard(screen) }
            // The error detail item exists only while inventory.error is non-null, so a later
            // successful load drops it from the list.
            inventory.error?.let { item { FilesInventoryErrorDetail(inventory, revision) } }
        } else {
            item { FilesManageDeviceLargeFilesCard(deviceLarge, context, vm, screen) }
            item { FilesManageDeviceDuplicatesCard(screen, deviceDuplicateCount, context) }
            item { FilesManageDeviceTrashCard(screen) }
        }
    }
}
