/*
 * Admin lazy-list entry built on AdminDestination. Clicking it passes the route key
 * media_management to the caller-supplied open callback, and it does nothing else.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.FamAdminMediaManagementItem(
    open: (String) -> Unit,
) {
    AdminDestination(
        title = fc("media_management"),
        detail = fc("admin_media_hint"),
        tag = "admin:media",
        onClick = { open("media_management") },
    )
}
