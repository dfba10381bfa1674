package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels of the device actions of a cloud file; RowScope suits button content slots.
internal val openWithLabel: @Composable RowScope.() -> Unit = { Text(fc("file_open_with")) }
internal val shareLabel: @Composable RowScope.() -> Unit = { Text(fc("file_share")) }
internal val saveCopyLabel: @Composable RowScope.() -> Unit = { Text(fc("file_save_copy")) }

/** The preparing dialog has no confirm button: it only waits or cancels. */
internal val dialogConfirmLabel: @Composable () -> Unit = {}
