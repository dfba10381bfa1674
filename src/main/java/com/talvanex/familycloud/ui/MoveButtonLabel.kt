package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * One of the files screen's fixed labels and icons, written once and reused.
 */
@Composable
fun RowScope.MoveButtonLabel()
{
    // Extends RowScope, so it can only be placed inside Row content.
    Text(fc("move"))
}
