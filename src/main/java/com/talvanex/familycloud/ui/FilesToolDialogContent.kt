/*
 * Lays out a files tool as a full-size column: a padded header row with a back icon button that
 * calls close, the title beside it, and then the caller's content below. FilesToolDialogContent is
 * FilesToolPage with the back button tagged "files:dialog-back".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun FilesToolDialogContent(
    title: String,
    close: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) = FilesToolPage(title, close, "files:dialog-back", content)

/** A files tool shown as a page: its back button (tagged [backTag]), its title, then [content]. */
@Composable
internal fun FilesToolPage(title: String, close: () -> Unit, backTag: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The test tag lets UI tests find the back button, and fc("back") gives the icon its
            // content description.
            IconButton(close, Modifier.testTag(backTag)) { Icon(FcIcons.back, fc("back")) }
            Text(title, style = FcType.title)
        }
        // Content runs in the column's scope, so it stacks below the header row.
        content()
    }
}
