/*
 * Adds an admin list row built on AdminDestination that passes the route key sources to the
 * caller's open callback when clicked.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.FamAdminSourcesItem(
    open: (String) -> Unit,
) {
    AdminDestination(
        title = fc("sources"),
        detail = fc("admin_sources_hint"),
        tag = "admin:sources",
        onClick = { open("sources") },
    )
}
