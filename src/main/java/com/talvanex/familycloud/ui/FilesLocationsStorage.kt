/*
 * Shows a "files_locations" heading followed by a single storage row for internal storage, with
 * padding above and below the heading.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FilesLocationsStorage(private val open: (String) -> Unit) {

  @Composable
  fun invoke(scope: LazyItemScope) {
    Text(
        text = fc("files_locations"),
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        style = FcType.item,
    )

    // The row carries the id "files:internal", yet tapping it opens "device" rather than that id.
    StorageLocationRow(
        fc("files_internal"),
        FcIcons.files,
        "files:internal",
    ) { open("device") }
  }

}
