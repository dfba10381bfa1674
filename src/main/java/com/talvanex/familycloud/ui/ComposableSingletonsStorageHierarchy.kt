/*
 * Holds four RowScope composable lambdas for the storage hierarchy screen, each drawing one Text
 * from an fc key. None captures state, and as vars they can be reassigned.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, non-capturing button labels of the storage hierarchy screen.
object `ComposableSingletons$StorageHierarchyKt` {
    internal var `lambda$1088964085`: @Composable RowScope.() -> Unit = {
Text("\u2190 " + fc("back"))
    }

    internal var `lambda$_1449464326`: @Composable RowScope.() -> Unit = {
Text(fc("storage_hierarchy_root"))
    }

    internal var `lambda$_1353253122`: @Composable RowScope.() -> Unit = {
Text(fc("storage_hierarchy_show_all"))
    }

    internal var `lambda$_7265957`: @Composable RowScope.() -> Unit = {
Text(fc("storage_hierarchy_browse"))
    }
}
