/*
 * Shows BusyOrError for the status, and its lambda adds one to the shared revision counter, so
 * anything keyed on revision sees a new value.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

@Composable
internal fun LazyItemScope.FamAdminStorageStatusItem(
    status: Remote,
    revision: MutableIntState,
) {
    BusyOrError(status) { revision.intValue += 1 }
}
