/*
 * Lists each entry in load's full rows, showing its displayName or, when that is blank, its
 * username.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.StorageUsersItem(load: Remote) {
    Panel {
        Text(fc("storage_users_full"), style = FcType.title)
        rows(load.value, "full").forEach { Text(it.str("displayName").ifBlank { it.str("username") }) }
    }
}
