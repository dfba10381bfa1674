/*
 * Adds an admin list row built on AdminDestination that passes the route key downloads to the
 * caller's open callback when clicked.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.FamAdminAddMediaItem(
    open: (String) -> Unit,
) {
    AdminDestination(
        title = fc("add_media"),
        detail = fc("download_search_hint"),
        tag = "admin:downloads",
        onClick = { open("downloads") },
    )
}
