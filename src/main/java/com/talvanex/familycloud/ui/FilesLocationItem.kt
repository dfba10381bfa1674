package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * One row of the locations list, built from a (key, label, destination) triple.
 * The "home" location is tagged `files:cloudbox`, every other one
 * `files:location:<key>`.
 */
class FilesLocationItem(
    private val items: List<Triple<String, String, Destination>>,
    private val open: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items. The third value picks the icon only.
        val (key, label, brand) = items[index]
        // open always gets the raw key, "home" included; only the tag is rewritten. For example,
        // key "docs" yields tag "files:location:docs".
        StorageLocationRow(
            name = fc(label),
            icon = suiteIcon(brand),
            clickTag = "files:${
                if (key == "home") "cloudbox"
                else "location:$key"}",
            onClick = { open(key) },
        )
    }
}
