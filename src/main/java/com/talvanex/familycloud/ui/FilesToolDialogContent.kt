package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Delegates to FilesToolPage, passing the fixed tag "files:dialog-back".
 */
@Composable
internal fun FilesToolDialogContent(
    title: String,
    close: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = FilesToolPage(title, close, "files:dialog-back", content)
