/*
 * Draws the storage heading, with the admin title when admin is set, a refresh button that
 * increments the shared revision, and the current error in the danger colour when one is set.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable internal fun LazyItemScope.StorageItem(admin: Boolean, revision: MutableIntState, error: MutableState<String?>) {
    PageHeading(fc(if (admin) "storage_requests" else "storage"))
    // Bumping the revision triggers a reload
    TextButton(onClick = { revision.intValue += 1 }) { Text(fc("refresh")) }
    error.value?.let { Text(it, color = p.danger) }
}
