/*
 * Admin list entry for storage with a fixed hint and "admin:storage"; a tap opens "storage".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.StorageItem(open: (String) -> Unit) = AdminDestination(
    fc("storage"),
    fc("admin_storage_hint"),
    "admin:storage"
) { open("storage") }
