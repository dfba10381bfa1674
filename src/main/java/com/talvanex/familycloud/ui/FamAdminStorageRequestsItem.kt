/*
 * Unlike the rows that navigate through an open callback, this one writes requests directly into
 * the caller's page state when clicked.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.FamAdminStorageRequestsItem(
    page: MutableState<String>,
) {
    AdminDestination(
        title = fc("storage_requests_open"),
        detail = fc("storage_requests"),
        tag = "storage:requests",
        onClick = { page.value = "requests" },
    )
}
