package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The utilities block of the locations list: a "files_utilities" caption
 * followed by the manage-storage and trash rows.
 */
fun LazyListScope.filesLocationsContent(open: (String) -> Unit) {
    // One item holds the caption and both rows, so they are laid out and scroll as a single list
    // entry.
    item {
        Text(
            fc("files_utilities"),
            Modifier.padding(top = 8.dp, bottom = 4.dp),
            style = FcType.item,
        )
        // The click tag and the string passed to open differ, so "manage" and "trash" are what
        // callers must handle.
        StorageLocationRow(fc("files_manage_storage"), FcIcons.sort, "files:manage-storage", onClick = { open("manage") })
        StorageLocationRow(fc("trash_title"), FcIcons.trash, "files:trash", onClick = { open("trash") })
    }
}
